/*
 * Shows the user's saved audiences from the server in a list, filters them by name and hands the
 * chosen audience, stored inside the build scenario, to the host activity. On the first view
 * creation it shows a progress view and fetches the list through a Retrofit call, waiting one
 * second first if the shared HTTP client is missing; populateList then installs an adapter. After
 * recreation, a saved list is restored from the instance state instead of being fetched.
 * audienceList holds the full list and audienceSearchList the filtered one, and the search flag
 * decides which of them a clicked position indexes. In two-pane mode the first row is clicked
 * automatically after loading.
 */
package com.selnevia.coderednext.fragments.existingAudience;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.selnevia.coderednext.adapters.SavedAudienceListAdapter;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.CallbackManager;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.BuildScenario;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the selection listener itself so that row clicks go through onAudienceSelected, which
 * forwards to the host when the host also implements it.
 */
public class SavedAudienceListFragment extends ListFragment implements OnAudienceSelectedListener{

    /**
     * True when the host layout has a detail container; copied from the host, which must be
     * SavedAudiences for the casts here to succeed.
     */
    private boolean mTwoPane;
    private OnAudienceSelectedListener mOnAudienceSelectedListener;
    private SearchView searchView;
    private ListView listView;
    private RelativeLayout noAudiencesRelativeLayout;
    private TextView noAudienceTextView;
    private BuildScenario buildScenario;
    /**
     * Full audience list from the server or from saved state; null until one of them arrives.
     */
    private ArrayList<Audience> audienceList;
    /**
     * Non-null only when the instance state carried a list, which then replaces the network fetch.
     */
    private ArrayList<Audience> savedInstanceAudienceList;
    /**
     * Filtered results for the current query; created in onCreateOptionsMenu, where the search
     * callbacks that use it are also registered.
     */
    private ArrayList<Audience> audienceSearchList;
    private CallbackManager callbackManager = new CallbackManager();
    /**
     * Kept so onDetach can cancel a request that is still in flight.
     */
    private Call<ArrayList<Audience>> audiencesCall;
    /**
     * Runs the delayed first fetch on the looper of the thread that created the fragment; onDetach
     * clears anything still posted.
     */
    private Handler handler = new Handler();
    /**
     * Bundle key under which the full list is saved and restored.
     */
    private String AUDIENCE_LIST = "AUDIENCE_LIST";
    /**
     * True while a non-empty query is active; createItemBundle uses it to pick the filtered list
     * over the full list.
     */
    private boolean search = false;
    /**
     * Controls the search item in two-pane mode; becomes true once a list is shown.
     */
    private boolean showSearch = false;

    /**
     * Set when a request is enqueued and cleared in both callbacks, so view creation does not
     * start a second fetch while one is pending.
     */
    private boolean loading = false;

    /**
     * Looked up again from the activity layout on each showProgress call.
     */
    private View progressBarView;
    private View savedAudienceView;

    /**
     * Takes the host as the selection listener when it implements the interface. The cast to
     * SavedAudiences runs for any non-null context, so the fragment only works inside that
     * activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (activity != null){
            if (activity instanceof OnAudienceSelectedListener){
                mOnAudienceSelectedListener = (OnAudienceSelectedListener) activity;
            }
            mTwoPane = ((SavedAudiences)activity).mTwoPane;
        }
    }

    /**
     * Enabling the options menu is what makes onCreateOptionsMenu build the search view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_saved_audience_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read again: a fragment brought back after a rotation attaches before the host sets it.
        mTwoPane = ((SavedAudiences) getActivity()).mTwoPane;
        view.getRootView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
        // Sets buildScenario, which createItemBundle later fills with the chosen audience.
        getBuildScenarioObject(savedInstanceState);
        ActionBar actionBar = ((SavedAudiences) getActivity()).getSupportActionBar();
        noAudiencesRelativeLayout = view.findViewById(R.id.noAudiencesRelativeLayout);
        noAudienceTextView = view.findViewById(R.id.noAudiencesTextView);
        TextView titleTextView = view.findViewById(R.id.title);

        listView = getListView();
        // The title text is emptied in two-pane mode.
        if (mTwoPane){
            titleTextView.setText("");
        }


        // A list is present here only if it was non-empty when saved, so an empty result is
        // fetched again after recreation.
        if (savedInstanceState != null && savedInstanceState.get(AUDIENCE_LIST) != null){
            savedInstanceAudienceList = (ArrayList) savedInstanceState.get(AUDIENCE_LIST);
        }

        // Fetches only when nothing is loading and no list was restored; otherwise the restored
        // list is shown and search is enabled right away.
        if ((!loading && savedInstanceAudienceList == null)) {
            showProgress(true, getActivity());
            // In single-pane mode the action bar stays hidden until showProgress(false) shows it
            // again.
            if (!mTwoPane && actionBar != null) {
                actionBar.hide();
            }

            if (!okClientExist()) {
                // Give the HTTP client time to be created before requesting
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAudiences();
                    }
                }, 1000);
            } else {
                getAudiences();
            }

        }else{
            if (savedInstanceAudienceList != null){
                audienceList = savedInstanceAudienceList;
                showSearch = true;
                SavedAudienceListAdapter adapter = new SavedAudienceListAdapter(getActivity(), audienceList);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when CodeNext already holds the HTTP client. Otherwise it calls
     * RetroFitAdapter.getRetroInterface and returns false, so the caller waits before fetching.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, getActivity());
            return false;
        }
        return true;
    }

    /**
     * Sets loading before enqueueing, and each callback clears it after showing either the list or
     * an error.
     */
    private void getAudiences(){
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        loading = true;

        audiencesCall = apiInterface.audience();
        audiencesCall.enqueue(new Callback<ArrayList<Audience>>() {
            @Override
            public void onResponse(Call<ArrayList<Audience>> call, Response<ArrayList<Audience>> response) {
                Log.d("Audience:", "status:" + response.toString());
                int statusCode = response.code();
                // A successful body fills the list. Any other status opens an error screen, and
                // codes not listed below are handled like 500.
                if (response.isSuccessful()) {
                    populateList(response.body());
                }else {

                    if (statusCode == 500) {
                        ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                    } else if (statusCode == 404) {
                        ErrorManager.showNoSavedError(getActivity(), buildScenario, getResources().getString(R.string.error_no_saved_audiences));
                    } else if (statusCode == 599) {
                        ErrorManager.showInternetError(getActivity(), buildScenario);
                    } else if (statusCode == 401) {

                        // A 401 whose error text contains the API-access message shows access
                        // denied; any other 401 is treated as an expired login.
                        if (response.errorBody() != null && response.errorBody().byteStream() != null
                                && ErrorManager.errorText(response.errorBody()) != null &&
                                ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                            ErrorManager.showAccessDenied(getActivity(), buildScenario);
                        }else{
                            ErrorManager.showLoginExpired(getActivity());
                        }

                    } else if (statusCode == 408) {
                        ErrorManager.showTimeoutError(getActivity(), true, buildScenario);
                    } else {
                        ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                    }
                }
                // Cleared only after the list or the error screen is shown.
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<Audience>> call, Throwable t) {
                // Log error here since request failed
                call.cancel();
                Log.d("Audience:", String.valueOf(t.getMessage()));
                // Any transport failure, such as no response at all, is shown with the same screen
                // as a server error.
                ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                loading = false;
            }
        });
    }

    /**
     * Replaces the full list, installs a new adapter over it and hides the progress view, which
     * also shows the action bar and enables search. In two-pane mode it then clicks row 0 so the
     * detail pane opens on the first audience.
     */
    public void populateList(ArrayList<Audience> audiences){

        if (this.isDetached() && this.isRemoving()){
            return;
        }

        audienceList = audiences;

        SavedAudienceListAdapter adapter = new SavedAudienceListAdapter(getActivity(), audienceList);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        showProgress(false, getActivity());

        //Two panel
        if (mTwoPane)
            listView.performItemClick(getListAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
    }

    /**
     * Saves the list only when it is non-empty; a null or empty list leaves no key, so the next
     * view creation fetches again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (audienceList != null && audienceList.size() > 0){
            outState.putSerializable(AUDIENCE_LIST, audienceList);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // The pending request and its delayed start end with the fragment.
        handler.removeCallbacksAndMessages(null);
        if (audiencesCall != null) {
            audiencesCall.cancel();
        }
        super.onDetach();
    }

    /**
     * Forwards the chosen audience to the host first, then marks that row as the only checked one.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        onAudienceSelected(createItemBundle(position));

        //set new audience selected and deselect others.
        setAudienceChecked(position);
    }

    /**
     * Unchecks every audience in the full list, then checks the item the list view reports at the
     * position, and refreshes the adapter so the marks redraw.
     */
    private void setAudienceChecked(int position) {
        for (int i = 0; i< audienceList.size(); i++){
            audienceList.get(i).setChecked(false);
        }

        Audience selectedAudience = (Audience) listView.getItemAtPosition(position);
        selectedAudience.setChecked(true);
        ((SavedAudienceListAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Writes the clicked audience into the shared build scenario and wraps the scenario under
     * "Scenario". During a search the position indexes the filtered list. For example, if a query
     * matches the full list's entries 3 and 7, position 1 selects entry 7.
     */
    private Bundle createItemBundle(int position){
        Bundle args = new Bundle();

        if (search) {
            buildScenario.savedAudience = audienceSearchList.get(position);
        }else{
            buildScenario.savedAudience = audienceList.get(position);
        }

        args.putSerializable("Scenario", buildScenario);
        return args;
    }

    /**
     * Called by the host when a started activity returns a scenario; later clicks write into this
     * one.
     */
    public void setBuildScenario(BuildScenario buildScenario) {
        this.buildScenario = buildScenario;
    }

    /**
     * Builds the search view and its listeners; the filtered list is created here, so the filter
     * callbacks depend on this having run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_message, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_messages));

        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // In two-pane mode the search field is shown expanded instead of as an icon.
        if (mTwoPane){
            searchView.setIconifiedByDefault(false);
        }

        searchView.setQueryHint(getString(R.string.audience_name));

        setSearchViewMaxLength(searchView);
        audienceSearchList = new ArrayList<>();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // An empty submit only ends the search mode. A non-empty submit filters the list and,
            // in two-pane mode, opens the first match.
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both callbacks first undo the visibility change that an earlier empty result may
                // have made.
                audienceSearchList.clear();
                listView.setVisibility(View.VISIBLE);
                noAudiencesRelativeLayout.setVisibility(View.GONE);
                if (query.equals("")) {
                    search = false;
                    searchView.clearFocus();

                } else {
                    search = true;
                    audienceSearchList = getSearchResults(audienceList, query);
                    isSearchListEmpty(audienceSearchList, query, true);
                    searchView.clearFocus();
                }
                // Returning true marks the submit as handled, so SearchView does not take its own
                // default action.
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                audienceSearchList.clear();
                listView.setVisibility(View.VISIBLE);
                noAudiencesRelativeLayout.setVisibility(View.GONE);

                // Filters on every keystroke. Empty text switches the adapter back to the full
                // list, creating the adapter if none exists yet.
                if (query.length() > 0) {
                    search = true;
                    audienceSearchList = getSearchResults(audienceList, query);
                    isSearchListEmpty(audienceSearchList, query, false);
                } else {
                    search = false;
                    if (getListAdapter() == null) {
                        setListAdapter(new SavedAudienceListAdapter(getActivity(), audienceList));
                    }else{
                        ((SavedAudienceListAdapter) getListAdapter()).setItems(audienceList);
                    }
                    ((SavedAudienceListAdapter) getListAdapter()).notifyDataSetChanged();
                }
                // Returning false leaves SearchView's default handling of text changes in place.
                return false;
            }
        });
        // Gives the search view the searchable configuration of the host activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    /**
     * In two-pane mode the search item is enabled and visible only after a list is shown; in
     * single-pane mode it stays as inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mTwoPane) {
            menu.findItem(R.id.action_search_messages).setEnabled(showSearch).setVisible(showSearch);
        }
    }

    /**
     * The search item opens the activity's search and the control-center item goes through
     * ErrorManager; both return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.action_search_messages):
                getActivity().onSearchRequested();
                break;
            case (R.id.action_control_center):
                ErrorManager.gotoControlCenter(getActivity());
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Caps the query field at 30 * 3 = 90 characters, but only when both the search plate and the
     * text view are found.
     */
    private void setSearchViewMaxLength(SearchView searchView) {
        if (searchView.findViewById(R.id.search_plate) != null) {
            TextView searchTextView = searchView.findViewById(R.id.search_src_text);

            if (searchTextView != null) {
                searchTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30 * 3)});
            }
        }
    }

    /**
     * Case-insensitive substring match on audience names that keeps the list order. For example,
     * the query "Nor" matches both "North Zone" and "Minor", because both lowercase to text
     * containing "nor". Both sides are lowercased with the default locale.
     */
    private ArrayList<Audience> getSearchResults(ArrayList<Audience> audienceList, String query){
        ArrayList<Audience> searchResultList = new ArrayList<>();

        for (int i = 0; i < audienceList.size(); i++)
            if (audienceList.get(i).audienceName.toLowerCase(Locale.getDefault()).contains(query.toLowerCase()))
                searchResultList.add(audienceList.get(i));

        return searchResultList;
    }

    /**
     * With no matches it hides the list and shows a message naming the query. Otherwise it shows
     * the matches in the adapter and, on a submit in two-pane mode, clicks the first one.
     */
    private void isSearchListEmpty(List<Audience> searchResults, String query, boolean isSubmit){
        if (searchResults.isEmpty()){
            listView.setVisibility(View.GONE);
            noAudiencesRelativeLayout.setVisibility(View.VISIBLE);
            noAudienceTextView.setText(getString(R.string.no_messages_found_match) + query + ".");
        }else {
            if (listView.getAdapter() == null) {
                setListAdapter(new SavedAudienceListAdapter(getActivity(), audienceSearchList));
            }else{
                ((SavedAudienceListAdapter) getListAdapter()).setItems(searchResults);
            }

            ((SavedAudienceListAdapter) getListAdapter()).notifyDataSetChanged();

            //Two panel
            if (isSubmit && mTwoPane)
                listView.performItemClick(getListAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
        }
    }

    /**
     * Does nothing when onAttach found no listener on the host.
     */
    @Override
    public void onAudienceSelected(Bundle args) {
        if(mOnAudienceSelectedListener != null) {
            mOnAudienceSelectedListener.onAudienceSelected(args);
        }
    }

    /**
     * Prefers a scenario saved under "BuildScenario" in the state and falls back to the "Scenario"
     * extra of the launching intent, so that intent must carry extras.
     */
    private void getBuildScenarioObject(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
            if (buildScenario == null) buildScenario = (BuildScenario) getActivity().getIntent().getExtras().getSerializable("Scenario");
        }
        else
            buildScenario = (BuildScenario) getActivity().getIntent().getExtras().getSerializable("Scenario");
    }

    /**
     * Cross-fades the progress view and the list over the platform's short animation time, and
     * sets the final visibility of each view when its fade ends. Hiding the progress also shows
     * the action bar and enables search. The context must be an AppCompatActivity.
     */
    public void showProgress(final boolean show, Context context) {
        if (this.isDetached() && this.isRemoving()){
            return;
        }

        if (!show) {
            AppCompatActivity activity = (AppCompatActivity)(context);

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().show();
            }
            showSearch = true;
        }

        Activity activity = (Activity) context;
        progressBarView = activity.findViewById(R.id.audience_status);
        savedAudienceView = activity.findViewById(android.R.id.list);

        // HONEYCOMB_MR2 is API level 13; on older devices the visibility is switched without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Made visible before the fade so that a fade-in can be seen; after a fade-out the end
            // listener hides it.
            progressBarView.setVisibility(View.VISIBLE);
            progressBarView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            savedAudienceView.setVisibility(View.VISIBLE);
            savedAudienceView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    savedAudienceView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            savedAudienceView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


}
