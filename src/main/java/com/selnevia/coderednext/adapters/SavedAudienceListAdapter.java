/*
 * Shows saved audiences as rows, each with a name and an icon styled by that Audience's checked
 * flag. Rows are inflated once and their views cached in a ViewHolder tag for reuse. The adapter
 * adds no click handling of its own; it only reads the flag, so rows change style only when
 * getView runs again. setItems swaps the backing list without notifying the list view.
 */
package com.selnevia.coderednext.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Audience;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for the saved audience list
 */

public class SavedAudienceListAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    private List<Audience> items = new ArrayList<Audience>();
    private Context context;

    public SavedAudienceListAdapter(Context context, List<Audience> items) {
        super();

        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list rather than a copy, so callers can read or change each item's checked
     * flag directly.
     */
    public List<Audience> getItems() {
        return items;
    }

    /**
     * Only replaces the reference. The list view keeps showing the old rows until
     * notifyDataSetChanged is called.
     */
    public void setItems(List<Audience> items) {
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Audience audience = items.get(position);
        ViewHolder hold;

        // A null convertView means no recycled row is available. Otherwise the cached holder in
        // the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_audience, null);
            hold = new ViewHolder();
            hold.audienceName = convertView.findViewById(R.id.audience_name);
            hold.audienceImageView = convertView.findViewById(R.id.audience_image);
            convertView.setTag(hold);
        } else {
            hold = (ViewHolder) convertView.getTag();
        }

        /**
         * This validation is to check if the current item is checked or not and
         * by doing so, here it displays the background color depending on the
         * status.
         */
        if (audience.isChecked()) {
            // Checked rows get a light grey background, a bold name and a green icon. The else
            // branch resets all three, so a recycled row drops any earlier selection style.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
            hold.audienceName.setTypeface(null, Typeface.BOLD);
            hold.audienceImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.savedaudience_green, context.getTheme()));
        } else {
            convertView.setBackgroundResource(android.R.color.white);
            hold.audienceName.setTypeface(null, Typeface.NORMAL);
            hold.audienceImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.savedaudience_grey, context.getTheme()));
        }
        // The text comes from the public audienceName field and is set on every bind, including
        // for recycled rows.
        hold.audienceName.setText(audience.audienceName);
        return convertView;
    }

    public static class ViewHolder {
        TextView audienceName;
        ImageView audienceImageView;
    }

}
