/*
 * Lists saved message templates, each as a name and an icon whose style depends on that Messages
 * item's checked flag. Rows are inflated once and their views cached in a ViewHolder tag, so
 * recycled rows are only restyled. The adapter only reads the flag and handles no clicks. setItems
 * swaps the backing list without notifying, and getItems exposes the live list.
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

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for listing the saved message templates
 */

public class SavedMessageListAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    private List<Messages> items = new ArrayList<Messages>();
    public Context context;
    public Messages[] messages;

    public SavedMessageListAdapter(Context context, List<Messages> items) {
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
     * Returns the same list object the adapter reads, not a copy.
     */
    public List<Messages> getItems() {
        return items;
    }

    /**
     * Only replaces the reference. Call notifyDataSetChanged afterwards for the list to redraw.
     */
    public void setItems(List<Messages> items) {
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This local shadows the messages array field, so inside getView the name refers to the
        // current item only.
        final Messages messages = items.get(position);
        ViewHolder hold;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_message, null);
            hold = new ViewHolder();
            hold.messageName = convertView.findViewById(R.id.message_name);
            hold.messageImageView = convertView.findViewById(R.id.message_image);
            convertView.setTag(hold);
        } else {
            hold = (ViewHolder) convertView.getTag();
        }

        /**
         * This validation is to check if the current item is checked or not and
         * by doing so, here it displays the background color depending on the
         * status.
         */
        if (messages.isChecked()) {
            // Checked rows get light grey, bold text and a green icon. The else branch resets
            // every one of these, so a reused row cannot keep a previous selection look.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
            hold.messageName.setTypeface(null, Typeface.BOLD);
            hold.messageImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.message_green));
        } else {
            convertView.setBackgroundResource(android.R.color.white);
            hold.messageName.setTypeface(null, Typeface.NORMAL);
            hold.messageImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.message_grey));
        }
        // The name comes from getMName and is set on each bind.
        hold.messageName.setText(messages.getMName());
        return convertView;
    }

    public static class ViewHolder {
        TextView messageName;
        ImageView messageImageView;
    }

}
