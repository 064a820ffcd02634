package com.selnevia.coderednext.buildNewScenario;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.adapters.AdapterContactGroupInAud;
import com.selnevia.coderednext.adapters.ItemDecoration;
import com.selnevia.coderednext.objects.ContactGroup;

import java.util.ArrayList;

/**
 * Lists the contact groups of a saved audience, passed in as a serialized ArrayList under
 * "ContactGroup".
 */
public class SavedAudienceContactGroups extends AppCompatActivity
{

    private ArrayList<ContactGroup> contactGroupArrayList;
    private boolean mTwoPane;

    /**
     * Reads the contact groups from the intent extras, then sets up the
     * RecyclerView with a LayoutManager, a divider decoration and an adapter
     * for that data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extras are read before the view is built because the adapter created below needs
        // contactGroupArrayList to be set already.
        getIntentExtras();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_audience_contact_group_list);

        RecyclerView recyclerView = findViewById(R.id.contactgroupList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                SavedAudienceContactGroups.this);
        // The list scrolls vertically.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new ItemDecoration(this, R.drawable.divider));

        AdapterContactGroupInAud adapter = new AdapterContactGroupInAud(contactGroupArrayList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {

        // Handle presses on the action bar items.
        if (menuItem.getItemId() == android.R.id.home)
        {
            // Up closes this screen and returns to the one that opened it.
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void getIntentExtras()
    {
        Bundle bu = getIntent().getExtras();

        contactGroupArrayList = (ArrayList<ContactGroup>) bu.getSerializable("ContactGroup");
        // If this is false it's a phone, if true it's a tablet
        mTwoPane = bu.getBoolean("Tablet");
    }


}
