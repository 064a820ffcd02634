/*
 * Binds each ContactGroup of a list to an item_contact_group row, showing the group name beside a
 * fixed grey group icon. The adapter only reads the list it is given.
 */
package com.selnevia.coderednext.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.ContactGroup;

import java.util.List;

/**
 * Read-only list of the contact groups in an audience.
 */
public class AdapterContactGroupInAud extends RecyclerView.Adapter<AdapterContactGroupInAud.ViewHolder> {

    /**
     * Held by reference and may be null. getItemCount reports 0 then, so binding is only asked for
     * positions that exist.
     */
    private List<ContactGroup> groups;

    public AdapterContactGroupInAud(List<ContactGroup> groups) {
        this.groups = groups;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the RecyclerView's layout params apply to
        // the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.contactGroupNameTv.setText(groups.get(position).getGroupName());
        // Every row gets the same icon, so a recycled row needs no reset for its item.
        holder.contactGroupImageView.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.contactgroups_grey));
    }

    /**
     * A missing list shows as empty.
     */
    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    /**
     * Looks up both views once for each inflated row. The name goes into the view with id
     * contact_name.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactGroupNameTv;
        ImageView contactGroupImageView;

        public ViewHolder(View v) {
            super(v);
            contactGroupNameTv = v.findViewById(R.id.contact_name);
            contactGroupImageView = v.findViewById(R.id.contact_group_image);
        }
    }
}
