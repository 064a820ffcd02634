/*
 * Loads the saved scenarios from the server through Retrofit, shows them in the list, filters them
 * by name through the toolbar search field, and hands each chosen scenario to the host activity as
 * a Bundle. onAttach and onViewCreated copy the pane mode and the selection listener from the
 * host, which must be a RelaunchScenarios. onViewCreated then either shows a list restored from
 * saved state or starts a request whose response feeds populateList or an error screen.
 * scenarioList holds the full list and scenarioSearchList the current matches, and the search flag
 * tells createItemBundle which of the two list positions refer to.
 */
package com.selnevia.coderednext.fragments.existingScenarios;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.adapters.ScenarioListAdapter;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.Scenario;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The list where scenarios that have already been created are shown.
 */
public class ScenarioListFragment extends ListFragment implements OnScenarioSelectedListener {

    private SearchView searchView;
    /**
     * Holds the host activity only when it implements the interface; while it stays null,
     * selections are not passed on.
     */
    private OnScenarioSelectedListener mOnScenarioSelectedListener;
    /**
     * Decides whether the title is blanked, whether the search field starts expanded, whether the
     * search item waits for loading, and whether the first item is clicked automatically.
     */
    private boolean mTwoPane;
    private View progressBarView;
    private View createdScenariosView;
    private RelativeLayout noScenariosRelativeLayout;
    private TextView noScenariosTextView;
    /**
     * Key used by onSaveInstanceState to store scenarioList and by onViewCreated to read it back.
     */
    private final String SCENARIO_LIST = "SCENARIO_LIST";
    private ListView listView;
    /**
     * True while a non-empty query is in effect, so list positions index scenarioSearchList rather
     * than scenarioList.
     */
    private boolean search = false;
    /**
     * Set after a request is enqueued and cleared when it answers; onViewCreated starts no second
     * request while it is true.
     */
    private boolean loading = false;
    public ArrayList<Scenario> scenarioList;
    /**
     * Kept so onDetach and onDestroy can cancel a request that has not answered yet.
     */
    private Call<ArrayList<Scenario>> getScenariosCallback;
    public ArrayList<Scenario> savedInstanceList;
    public ArrayList<Scenario> scenarioSearchList;
    /**
     * Becomes true in showProgress(false); onPrepareOptionsMenu uses it in two-pane mode to keep
     * search hidden until loading ends.
     */
    private boolean showSearch = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            if (context instanceof OnScenarioSelectedListener) {
                mOnScenarioSelectedListener = (OnScenarioSelectedListener) context;
            }
            // The cast has no instanceof check, so the host must be a RelaunchScenarios.
            mTwoPane = ((RelaunchScenarios)context).mTwoPane;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_created_scenarios, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment restored with its activity was attached before the activity read its layout,
        // so the flag is copied again now that it is set.
        mTwoPane = ((RelaunchScenarios) getActivity()).mTwoPane;
        view.getRootView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));

        ActionBar actionBar = ((RelaunchScenarios) getActivity()).getSupportActionBar();

        listView = getListView();
        noScenariosRelativeLayout = view.findViewById(R.id.noScenariosRelLayout);
        noScenariosTextView = view.findViewById(R.id.noScenariosTV);

        // A list saved by onSaveInstanceState is reused, so a recreated fragment skips the network
        // request.
        if (savedInstanceState != null && savedInstanceState.get(SCENARIO_LIST) != null) {
            savedInstanceList = (ArrayList<Scenario>) savedInstanceState.get(SCENARIO_LIST);
        }

        TextView title = view.findViewById(R.id.title);
        if (mTwoPane)
        {
            title.setText("");
        }

        // A fetch starts only when none is pending and nothing was restored; a pending request
        // with no saved list leaves the screen for its response to fill.
        if (!loading && savedInstanceList == null)
        {
            showProgress(true, getActivity());
            // Single-pane mode hides the action bar while loading; showProgress(false) shows it
            // again.
            if (!mTwoPane)
            {
                if(actionBar != null)
                    actionBar.hide();
            }

            // Without an okClient the builder is started and the fetch runs 1000 ms later instead
            // of at once.
            if (!okClientExist())
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getScenarios();
                    }
                }, 1000);

            else
                getScenarios();
        }
        else
        {
            if (savedInstanceList != null)
            {
                scenarioList = savedInstanceList;
                ScenarioListAdapter adapter = new ScenarioListAdapter(getActivity(), scenarioList);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks if okClient exists, creating the Retrofit interface if it doesn't.
     *
     * @return boolean
     */
    private boolean okClientExist()
    {
        // Returns false after starting the build, so the caller knows the client was missing at
        // the time of the check.
        if (CodeNext.getInstance().okClient == null)
        {
            RetroFitAdapter.getRetroInterface(false, this.getActivity());
            return false;

        }
        return true;
    }

    /**
     * Sends a getScenario request using the API Interface.
     */
    private void getScenarios() {

        // The response arrives later in onResponse or onFailure; this method only enqueues it.
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        getScenariosCallback = apiService.scenarios();
        getScenariosCallback.enqueue(new Callback<ArrayList<Scenario>>() {
            @Override
            public void onResponse(Call<ArrayList<Scenario>> call, Response<ArrayList<Scenario>> response) {


                int statusCode  = response.code();
                // Only 200 fills the list; each other code stops the progress view and shows its
                // own error, and 404 shows the empty-list message instead.
                if(statusCode == 200) {
                    populateList(response.body());
                }else if(statusCode == 500){
                    ErrorManager.show500Error(getActivity(), false,true, null);
                    showProgress(false, getActivity());

                }else if(statusCode == 404){
                    //No Scenario Exist.
                    updateActionBar();
                    showProgress(false, getActivity());
                    listView.setVisibility(View.GONE);
                    noScenariosRelativeLayout.setVisibility(View.VISIBLE);
                    noScenariosTextView.setText(getString(R.string.no_scenarios_found));
                }else if(statusCode == 599){
                    ErrorManager.showInternetError(getActivity(), null);
                    showProgress(false, getActivity());

                }
                else if(statusCode == 401){
                     //Shows access denied or login expired
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) !=null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {

                        // A 401 is shown as access denied only when the error body carries that
                        // exact text; any other 401 is treated as an expired login.
                        ErrorManager.showAccessDenied(getActivity(), null);
                    } else {
                        ErrorManager.showLoginExpired(getActivity());
                    }
                    showProgress(false, getActivity());

                }
                else if(statusCode == 408){
                    ErrorManager.showTimeoutError(getActivity(), true, null);
                    showProgress(false, getActivity());
                }
                else {
                    ErrorManager.show500Error(getActivity(), false,true, null);
                    showProgress(false, getActivity());
                }

                // Reached for every status code, so a new fetch is allowed after any answer.
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<Scenario>> call, Throwable t) {
                // Cancelled in onDetach: the fragment has left its activity.
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(getActivity(), false,true, null);
                showProgress(false, getActivity());

                loading = false;
            }
        });

        // Set once the request is in flight; the callbacks above clear it.
        loading = true;
    }



    /**
     * Adds the list of scenarios to the save instance bundle to prevent from re making the REST requests.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved, so an empty or missing list leads to a new request after
        // recreation.
        if (scenarioList != null && scenarioList.size() > 0) {
            outState.putSerializable(SCENARIO_LIST, scenarioList);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancels pending responses on a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled call reaches onFailure, which returns early on isCanceled.
        if (getScenariosCallback != null) {
            getScenariosCallback.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getScenariosCallback != null) {
            getScenariosCallback.cancel();
        }
    }


    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        // The bundle is built before the check marks change; both use the same position.
        onScenarioSelected(createItemBundle(position));
        setScenarioChecked(position);
    }

    private void setScenarioChecked(int position)
    {
        // Clears every mark in the full list, then marks the item at the position in whatever the
        // adapter is showing; a match from the search list is the same Scenario object as in
        // scenarioList.
        for (int i=0; i<scenarioList.size(); i++)
            scenarioList.get(i).setChecked(false);
        Scenario selectedScenario = (Scenario) listView.getItemAtPosition(position);
        selectedScenario.setChecked(true);
        ((ScenarioListAdapter)getListAdapter()).notifyDataSetChanged();
    }


    /**
     * Creates a bundle containing scenario information that will be passed to ScenarioDetailsFragment
     *
     * @param position - an int representing the position of the selected scenario.
     *
     * @return bundle
     */
    private Bundle createItemBundle(int position) {
        Bundle bundle = new Bundle();
        Scenario scenario;
        // The position must lie within the list that matches the search flag, or get throws
        // IndexOutOfBoundsException.
        if(search){
            scenario = scenarioSearchList.get(position);
        } else {
            scenario = scenarioList.get(position);
        }
        // The details screen reads the scenario back under the key "Scenario".
        bundle.putSerializable("Scenario", scenario);
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_scenario, menu);
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search_scenarios);
        searchView = (SearchView) MenuItemCompat.getActionView(item);

        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // In two-pane mode the search field is shown open rather than as an icon.
        if (mTwoPane) {
            searchView.setIconifiedByDefault(false);
        }
        searchView.setQueryHint(getString(R.string.scenario_name));
        setSearchViewMaxLength(searchView);

        // Starts empty each time the menu is built; the listeners below replace it with each new
        // result list.
        scenarioSearchList = new ArrayList<>();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                scenarioSearchList.clear();
                listView.setVisibility(View.VISIBLE);
                noScenariosRelativeLayout.setVisibility(View.GONE);

                // An empty submit only ends the search and drops focus; it does not reload the
                // full list the way an emptied text change does.
                if (query.equals("")) {
                    search = false;
                    searchView.clearFocus();


                } else {
                    search = true;

                    scenarioSearchList = getSearchResults(scenarioList, query);
                    // Passing true lets a submitted search open its first match in two-pane mode.
                    isScenarioSearchListEmpty(scenarioSearchList, query, true);

                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                scenarioSearchList.clear();
                listView.setVisibility(View.VISIBLE);
                noScenariosRelativeLayout.setVisibility(View.GONE);

                // Clearing the text puts the full list back into the adapter, creating one if none
                // exists yet.
                if(newText.length() <= 0) {
                    search = false;
                    if (getListAdapter() == null) {
                        setListAdapter(new ScenarioListAdapter(getActivity(), scenarioList));
                    } else {
                        ((ScenarioListAdapter) getListAdapter()).setItems(scenarioList);
                    }
                    ((ScenarioListAdapter) getListAdapter()).notifyDataSetChanged();
                }else{
                    search = true;
                    scenarioSearchList = getSearchResults(scenarioList, newText);
                    // Typing filters the list but never selects a match.
                    isScenarioSearchListEmpty(scenarioSearchList, newText, false);
                }

                return true;
            }
        });

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mTwoPane) {
            MenuItem searchItem = menu.findItem(R.id.action_search_scenarios);
            // Hides the search item in two-pane mode until the list has finished loading.
            searchItem.setEnabled(showSearch).setVisible(showSearch);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_scenarios:
                // Search and control-center items are handled here; any other item goes to the
                // superclass.
                getActivity().onSearchRequested();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setSearchViewMaxLength(SearchView searchView) {
        if (searchView.findViewById(R.id.search_plate) != null) {
            // Limits the search text to 90 characters, and only when the search plate view is
            // found.
            int maxLength = 90;
            TextView searchTextView = searchView.findViewById(R.id.search_src_text);
            if (searchTextView != null) {
                searchTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        }
    }

    private ArrayList<Scenario> getSearchResults(ArrayList<Scenario> allScenarios, String query){
        ArrayList<Scenario> searchArrayList = new ArrayList<>();
        for (int i = 0; i < allScenarios.size(); i++) {
            // Case-insensitive substring test: the name "Fire Drill" lowercases to "fire drill",
            // which contains the query "drill", so it is kept.
            if (allScenarios.get(i).scenarioName.toLowerCase(Locale.getDefault()).contains(query.toLowerCase())) {
                searchArrayList.add(allScenarios.get(i));
            }
        }
        return searchArrayList;
    }

    private void isScenarioSearchListEmpty(List<Scenario> searchArrayList, String query, boolean submit) {

        if (searchArrayList.isEmpty()) {
            listView.setVisibility(View.GONE);
            noScenariosRelativeLayout.setVisibility(View.VISIBLE);
            // The no-match text is the string resource followed by the query and a full stop.
            noScenariosTextView.setText(getString(R.string.no_scenarios_found_match) + query + ".");
        }
        else
        {
            // An existing adapter is refilled instead of replaced, so the list keeps the same
            // adapter instance.
            if (listView.getAdapter() == null) {
                setListAdapter(new ScenarioListAdapter(getActivity(), searchArrayList));
            } else {
                ((ScenarioListAdapter) getListAdapter()).setItems(searchArrayList);
            }

            ((ScenarioListAdapter) getListAdapter()).notifyDataSetChanged();

            // Clicking position 0 runs onListItemClick, which sends the first match to the details
            // pane and marks it checked.
            if(submit && mTwoPane){
                //perform click of list view item
                listView.performItemClick(getListAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
            }
        }
    }

    /**
     * Passes the bundle of the selected scenario on to the host activity.
     *
     * @param bundle - bundle holding the selected scenario.
     */
    @Override
    public void onScenarioSelected(Bundle bundle) {
        // Hands the bundle to the host, which decides the container for the details fragment.
        if (mOnScenarioSelectedListener != null) {
            mOnScenarioSelectedListener.onScenarioSelected(bundle);
        }
    }

    /**
     * Hides the search view if there is no list of scenarios, otherwise shows it.
     */
    public void updateActionBar()
    {

        // Hides the search view while no list has been loaded.
        if(scenarioList == null)
        {
            searchView.setVisibility(View.GONE);
        }
        else
        {
            searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows either the loading symbol or the list of scenarios.
     *
     * @param show - a boolean that displays a loading symbol if true and displays a list of scenarios if false.
     * @param context - context in which the method is called.
     */
    public void showProgress(final boolean show, Context context) {

        // Skips all view changes only when the fragment is both detached and being removed.
        if(!this.isDetached() || !this.isRemoving()) {

            if(!show )
            {
                // The context must be an AppCompatActivity, and it must hold both views looked up
                // below.
                AppCompatActivity appCompatActivity = (AppCompatActivity)context;
                if(appCompatActivity.getSupportActionBar() != null) {
                    appCompatActivity.getSupportActionBar().show();
                }
                showSearch = true;
            }

            Activity activity = (Activity) context;
            // The views are looked up from the activity on each call rather than cached when the
            // view is created.
            progressBarView = activity.findViewById(R.id.scenario_status);
            createdScenariosView = activity.findViewById(android.R.id.list);
            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            createdScenariosView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void populateList(ArrayList<Scenario> scenarios){

            // Only the full list is stored here; scenarioSearchList is untouched until the next
            // query.
            if(!this.isDetached() || !this.isRemoving()) {
                scenarioList = scenarios;
                ScenarioListAdapter adapter = new ScenarioListAdapter(getActivity(), scenarios);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
                showProgress(false, getActivity());
                // In two-pane mode the first scenario is clicked at once, so the details pane is
                // filled right after loading.
                if (mTwoPane) {
                    //perform click on list view item
                    listView.performItemClick(getListAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
                }
            }

    }

}
