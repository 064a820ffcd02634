/*
 * Shows a paged list of launches, choosing a row type for each position. getItemViewType reports
 * ITEM for a real launch and 0 for a null entry, and onCreateViewHolder inflates item_launch or
 * the footer layout to match. onBindViewHolder then fills whichever holder it gets. The list is
 * shared with the caller, so the count and the types follow whatever the list holds at the moment
 * the RecyclerView asks.
 */
package com.selnevia.coderednext.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Launch;

import java.util.List;

/**
 * Lists launches: ID, scenario name and date. A null entry in the list is drawn as a loading
 * footer.
 */
public class AdapterLaunches extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Launch> launchList;

    /**
     * View type for a launch row. Any other type, 0 from getItemViewType, inflates the footer.
     */
    private final int ITEM = 1;

    /**
     * The list is held by reference. The caller adds pages and the null footer entry and notifies
     * this adapter.
     */
    public AdapterLaunches(List<Launch> launchList) {
        this.launchList = launchList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Only ITEM gets a launch row; every other view type falls to the footer.
        if (viewType == ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_launch, parent, false);
            viewHolder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // a null entry marks the loading footer
        return this.launchList.get(position) != null ? ITEM : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The holder class picks the branch rather than the position. This matches getItemViewType
        // because each holder was created for that type.
        if (viewHolder instanceof ViewHolder) {
            Launch launch = this.launchList.get(position);
            ViewHolder holder = (ViewHolder) viewHolder;
            // The label string and the launch ID are joined, so the ID appears right after the
            // label text.
            holder.launchIDTextView.setText(holder.itemView.getContext().getString(R.string.launch_id_colon) + launch.launchID);
            holder.launchNameTextView.setText(launch.scenarioName);
            // getLaunchDate cannot format a missing date
            holder.launchDateTextView.setText(launch.launchDate != null ? launch.getLaunchDate() : "");
        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The null footer entry counts as a row, so 20 launches plus the footer report 21.
        return this.launchList.size();
    }

    /**
     * Private, so only this adapter creates or fills launch rows.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView launchIDTextView;
        public TextView launchNameTextView;
        public TextView launchDateTextView;

        public ViewHolder(View v) {
            super(v);
            launchIDTextView = v.findViewById(R.id.launchIDTextView);
            launchNameTextView = v.findViewById(R.id.launchNameTextView);
            launchDateTextView = v.findViewById(R.id.launchDateTextView);
        }
    }

    /**
     * Holder for the null-entry footer. Its bar is set indeterminate on bind.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }
}
