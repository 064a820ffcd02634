/*
 * Supplies saved scenarios to a list view, one item_list_scenario row each with a name and an
 * icon. getView reuses a passed-in row through the ViewHolder stored in its tag. It styles the row
 * from the scenario's isChecked flag, giving a checked scenario a grey background, a bold name and
 * a green icon. The list is held by reference and can be swapped through setItems.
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
import com.selnevia.coderednext.objects.Scenario;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for the saved scenario list
 */

public class ScenarioListAdapter extends BaseAdapter {

    /**
     * Static, so each constructor call replaces the inflater for every instance of this adapter.
     */
    private static LayoutInflater inflater = null;
    /**
     * The empty default is always replaced by the list passed to the constructor.
     */
    private List<Scenario> items = new ArrayList<Scenario>();
    private Context context;

    public ScenarioListAdapter(Context context, List<Scenario> items) {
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

    public List<Scenario> getItems() {
        return items;
    }

    /**
     * Only the reference is swapped; the caller calls notifyDataSetChanged.
     */
    public void setItems(List<Scenario> items) {
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Scenario scenario = items.get(position);
        ViewHolder hold;

        if (convertView == null) {
            // Inflated without a parent, so the root element's layout attributes are not turned
            // into layout params when the row is created.
            convertView = inflater.inflate(R.layout.item_list_scenario, null);
            hold = new ViewHolder();
            hold.scenarioName = convertView.findViewById(R.id.scenario_name);
            hold.scenarioImageView = convertView.findViewById(R.id.scenario_image);
            // The holder is stored on the row, so a recycled row skips the findViewById lookups.
            convertView.setTag(hold);
        } else {
            // A convertView is taken to be a row made by this adapter that carries a ViewHolder
            // tag.
            hold = (ViewHolder) convertView.getTag();
        }

        // Both branches set the background, typeface and icon, so a recycled row never keeps
        // another item's selection look.
        if (scenario.isChecked()) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
            hold.scenarioName.setTypeface(null, Typeface.BOLD);
            hold.scenarioImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.scenario_green, context.getTheme()));
        } else {
            convertView.setBackgroundResource(android.R.color.white);
            hold.scenarioName.setTypeface(null, Typeface.NORMAL);
            hold.scenarioImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.scenario_grey, context.getTheme()));
        }
        // The text is set on every call, because a recycled row still shows the previous
        // scenario's name.
        hold.scenarioName.setText(scenario.scenarioName);
        return convertView;
    }

    /**
     * A plain field holder. Instances are only created in getView.
     */
    public static class ViewHolder {
        TextView scenarioName;
        ImageView scenarioImageView;
    }

}
