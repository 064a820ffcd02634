/*
 * Binds a list of geocoding results to item_map_search rows, one label per row. The list belongs
 * to the caller, which may refill it and then notify this adapter.
 */
package com.selnevia.coderednext.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.esri.arcgisruntime.tasks.geocode.GeocodeResult;
import com.selnevia.coderednext.R;

import java.util.List;

/**
 * Lists the address search results of the map by their label. Taps are handled by the caller's
 * RecyclerItemClickListener.
 */
public class MapSearchAdapter extends RecyclerView.Adapter<MapSearchAdapter.ViewHolder> {

    /**
     * Must not be null, since getItemCount and binding use it directly.
     */
    private List<GeocodeResult> results;

    public MapSearchAdapter(List<GeocodeResult> results) {
        this.results = results;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the label is shown; the other fields of the result are not used here.
        holder.searchResultTextView.setText(results.get(position).getLabel());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView searchResultTextView;

        public ViewHolder(View v) {
            super(v);
            searchResultTextView = v.findViewById(R.id.search_result_text);
        }
    }
}
