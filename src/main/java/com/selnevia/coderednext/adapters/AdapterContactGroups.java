/*
 * Backs a list of contact groups that the user selects by tapping rows. Each row is inflated once,
 * and its child views are cached in a ViewHolder stored as the view's tag, so recycled rows skip
 * the lookups. The checked flag lives on each ContactGroup. The row's click listener flips that
 * flag and restyles the row at once, and getView restyles from the same flag on every bind, so a
 * selection survives scrolling and recycling. The list given to the constructor is kept by
 * reference, so changes the caller makes appear on the next redraw.
 */
package com.selnevia.coderednext.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for the selectable contact group list
 */
public class AdapterContactGroups extends BaseAdapter {

    private static LayoutInflater inflater = null;
    private List<ContactGroup> items = new ArrayList<ContactGroup>();
    private Context context;
    public ContactGroup[] contactGroup;

    public AdapterContactGroups(Context context, List<ContactGroup> items) {
        super();

        this.context = context;
        inflater = LayoutInflater.from(context);
        // getCount, getItem and getView all read this list, so it must not be null.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the row's place in the list rather than
        // the group itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // The click listener below captures this group. Each bind sets a new listener, so a
        // recycled row never toggles the group it showed before.
        final ContactGroup contactGroup = items.get(position);
        ViewHolder hold;

        // A null convertView means no row is available for reuse. Otherwise the holder saved in
        // the tag is reused, which avoids calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_group, null);
            hold = new ViewHolder();
            hold.contactGroupRelativeLayout = convertView.findViewById(R.id.contact_layout);
            hold.contactGroupNameTv = convertView.findViewById(R.id.contact_name);
            hold.contactGroupImageView = convertView.findViewById(R.id.contact_group_image);
            convertView.setTag(hold);
        } else {
            hold = (ViewHolder) convertView.getTag();
        }

        hold.contactGroupNameTv.setText(contactGroup.getGroupName());
        final ViewHolder finalHold = hold;
        hold.contactGroupRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a checked group clears it and restores the white background, black
                // normal text and grey icon. Tapping an unchecked group sets a light grey
                // background, bold text and a green icon. The row is restyled here directly
                // because nothing tells the adapter to redraw.
                if (contactGroup.isItemChecked()) {
                    finalHold.contactGroupRelativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    finalHold.contactGroupNameTv.setTextColor(Color.parseColor("#000000"));
                    finalHold.contactGroupNameTv.setTypeface(null, Typeface.NORMAL);
                    finalHold.contactGroupImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.contactgroups_grey, context.getTheme()));
                    contactGroup.setItemChecked(false);
                    // false indicates that the item is no longer selected
                } else {
                    finalHold.contactGroupRelativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
                    finalHold.contactGroupNameTv.setTypeface(null, Typeface.BOLD);
                    finalHold.contactGroupImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.contactgroups_green));
                    contactGroup.setItemChecked(true);
                    // true indicates that the item is selected
                }
            }
        });

        // The style is applied from the stored flag on every bind. Both branches set the
        // background, typeface and icon because a recycled row may still carry the other state's
        // style.
        if (contactGroup.isItemChecked()) {
            hold.contactGroupRelativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
            hold.contactGroupNameTv.setTypeface(null, Typeface.BOLD);
            hold.contactGroupImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.contactgroups_green, context.getTheme()));

        } else {
            hold.contactGroupRelativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            hold.contactGroupNameTv.setTextColor(Color.parseColor("#000000"));
            hold.contactGroupNameTv.setTypeface(null, Typeface.NORMAL);
            hold.contactGroupImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.contactgroups_grey, context.getTheme()));

        }

        return convertView;
    }

    /**
     * Holds one row's child views. It is created once per inflated row and kept as that row's tag.
     */
    public static class ViewHolder {
        RelativeLayout contactGroupRelativeLayout;
        TextView contactGroupNameTv;
        ImageView contactGroupImageView;
    }

}
