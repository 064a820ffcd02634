/*
 * Feeds a RecyclerView with per-contact results in one of two row layouts chosen at construction.
 * Voice rows show a call disposition, and text/email rows show a status. A null list entry stands
 * for a loading footer: getItemViewType maps it to type 0, onCreateViewHolder builds a
 * ProgressViewHolder for it, and onBindViewHolder only sets that footer's progress bar to
 * indeterminate. Non-null entries get type ITEM and a ViewHolder whose resultTextView points at
 * whichever result view the chosen layout has. Raw status strings and two-letter disposition codes
 * are turned into localized strings through the context.
 */
package com.selnevia.coderednext.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.StatContact;

import java.util.ArrayList;

public class StatisticsContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;

    private ArrayList<StatContact> statContactList;

    /**
     * When true, rows use the voice layout and show disposition text. The value is fixed for the
     * life of the adapter.
     */
    private boolean phoneContacts;

    /**
     * View type for real contact rows. The footer uses type 0.
     */
    private final int ITEM = 1;


    public StatisticsContactsAdapter(Context context, ArrayList<StatContact> statContactList, boolean phoneContacts) {
        this.context = context;
        this.statContactList = statContactList;
        this.phoneContacts = phoneContacts;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Any view type other than ITEM gets the footer layout.
        if (viewType == ITEM) {
            if (phoneContacts) {
                // Passing false for attachToRoot lets RecyclerView add the view itself while the
                // parent's layout params still apply.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_contact_statistics, parent, false);
                TextView nameTextView = view.findViewById(R.id.nameTextView);
                TextView dispositionTextView = view.findViewById(R.id.dispositionTextView);
                viewHolder = new ViewHolder(view, nameTextView, dispositionTextView);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_email_contact_statistics, parent, false);
                TextView nameTextView = view.findViewById(R.id.nameTextView);
                TextView statusTextView = view.findViewById(R.id.statusTextView);
                // The text/email layout's status view goes into the holder's resultTextView
                // slot, so binding uses that one field for both layouts.
                viewHolder = new ViewHolder(view, nameTextView, statusTextView);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // a null entry marks the loading footer
        return this.statContactList.get(position) != null ? ITEM : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The instanceof test keeps footer positions, whose entry is null, away from the contact
        // getters below.
        if (viewHolder instanceof ViewHolder) {
            // A voice contact not called yet has no disposition and shows its status instead.
            if (phoneContacts && this.statContactList.get(position).getDisposition() != null) {
                // The name is first name, a space, then last name. String concatenation prints a
                // null part as "null", so "Ann" with no last name shows "Ann null".
                String contactName = this.statContactList.get(position).getFirstName() + " " + this.statContactList.get(position).getLastName();
                ((ViewHolder) viewHolder).nameTextView.setText(contactName);
                ((ViewHolder) viewHolder).resultTextView.setText(convertDisposition(this.statContactList.get(position).getDisposition()));
            } else {
                // Text/email rows, and voice rows without a disposition, land here. For example,
                // status "Delivered" becomes the status label, then ": ", then the delivered
                // string.
                String contactName = this.statContactList.get(position).getFirstName() + " " + this.statContactList.get(position).getLastName();
                ((ViewHolder) viewHolder).nameTextView.setText(contactName);
                ((ViewHolder) viewHolder).resultTextView.setText(context.getString(R.string.status) + ": " + convertStatus(this.statContactList.get(position).getStatus()));
            }
        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The footer entry is counted, so it occupies a real position at the end of the list.
        return this.statContactList.size();
    }

    /**
     * Lowercases the status and matches it against fixed words, so "SENT" and "sent" both give the
     * sent string. The status must be non-null because toLowerCase is called on it. Any value that
     * is not listed, such as "awaiting  provider" with two spaces, returns the unknown string.
     */
    public String convertStatus(String status) {


        switch (status.toLowerCase()) {
            case "queued":
                return context.getString(R.string.queued);
            case "sent":
                return context.getString(R.string.sent);
            case "failed":
                return context.getString(R.string.failed);
            case "delivered":
                return context.getString(R.string.delivered);
            case "undelivered":
                return context.getString(R.string.undelivered);
            case "scheduled":
                return context.getString(R.string.scheduled);
            case "pending":
                return context.getString(R.string.pending);
            case "deferred":
                return context.getString(R.string.deferred);
            case "bounced":
                return context.getString(R.string.bounced);
            case "rejected":
                return context.getString(R.string.rejected);
            case "awaiting provider":
                return context.getString(R.string.awaiting_provider);
            default:
                return context.getString(R.string.unknown);
        }


    }


    /**
     * Compares two-letter codes ignoring case, so "dl" and "DL" both map to live connect. Codes
     * not listed here get the same operator intercept text as "OI". onBindViewHolder calls this
     * only after checking that the disposition is not null.
     */
    public String convertDisposition(String disposition) {
        if (disposition.equalsIgnoreCase("DL")) {
            return context.getString(R.string.live_connect);
        } else if (disposition.equalsIgnoreCase("DA")) {
            return context.getString(R.string.answering_machine);
        } else if (disposition.equalsIgnoreCase("FX")) {
            return context.getString(R.string.fax);
        } else if (disposition.equalsIgnoreCase("OI")) {
            return context.getString(R.string.operator_intercept);
        } else if (disposition.equalsIgnoreCase("NR")) {
            return context.getString(R.string.no_ring);
        } else if (disposition.equalsIgnoreCase("BY")) {
            return context.getString(R.string.busy);
        } else if (disposition.equalsIgnoreCase("TO")) {
            return context.getString(R.string.time_out);
        } else {
            return context.getString(R.string.operator_intercept);
        }
    }

    /**
     * Inner, not static, class. resultTextView holds the disposition view in the voice layout and
     * the status view in the text/email layout.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView resultTextView;

        public ViewHolder(View v, TextView nameTextView, TextView resultTextView) {
            super(v);
            this.nameTextView = nameTextView;
            this.resultTextView = resultTextView;
        }
    }

    /**
     * Declared static because it uses no adapter state. It finds the progress bar in the footer
     * layout once, when the holder is created.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }
}
