/*
 * Lists launches from the API ten at a time and lets the user search them, chosen by the "Title"
 * extra: by name with paged results, or by a numeric launch ID that returns one launch. Scrolling
 * to the end asks getLaunchesList or search for the next page. Each answer passes through
 * populateList or populateSearchList, which append rows, advance the skip offset and mark the list
 * full. The loading flag stops the scroll listener from asking again while a page is pending, and
 * a null entry at the end of the active list serves as the loading footer. Tapping a row opens
 * MainStatistics with that Launch.
 */
package com.selnevia.coderednext.statistics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.adapters.AdapterLaunches;
import com.selnevia.coderednext.adapters.ItemDecoration;
import com.selnevia.coderednext.adapters.RecyclerItemClickListener;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Launch;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaunchResults extends AppCompatActivity {

    private SearchView searchView;
    /**
     * Set in onCreateOptionsMenu; the first successful browse page expands it, so the search box
     * opens on its own.
     */
    MenuItem searchItem;

    /**
     * Handles of the latest browse, launch-ID and name-search requests, kept only so
     * cancelCallbacks can stop them.
     */
    private Call<ArrayList<Launch>> launchListCallback;
    private Call<Launch> launchIDCallback;
    private Call<ArrayList<Launch>> searchLaunchListCallback;
    /**
     * Rows of the browse list and of the current search; a null entry is the footer row shown
     * while the next page loads. The search list is set to null on each submit and rebuilt in
     * populateSearchList.
     */
    private ArrayList<Launch> launchList = new ArrayList<>();
    private ArrayList<Launch> searchLaunchList = new ArrayList<>();
    /**
     * The browse adapter is built once and rebuilt when a search is left. The search adapter is
     * dropped on each submit and created again with the first page of results.
     */
    private AdapterLaunches adapter;
    private AdapterLaunches searchAdapter;
    /**
     * Offsets sent as the paging skip, each raised by 10 after a page is added. A value below 10
     * means the first page is still pending, which picks the full-screen spinner over the footer,
     * and turns a 404 into "no results" rather than "end of list".
     */
    private int skip = 0;
    private int searchSkip = 0;
    private RecyclerView mRecyclerView;
    /**
     * Picks which list, adapter and request the scroll listener, click listener and footer work
     * on.
     */
    private boolean searchMode = false;
    /**
     * Once true, scrolling to the end of that list no longer asks for another page.
     */
    public boolean fullList = false;
    public boolean searchFullList = false;
    /**
     * Stops the footer removal from deleting a real row when no footer was added.
     */
    private boolean footerAdded = false;
    /**
     * Compared case-insensitively with the search_name and search_date strings to choose the sort
     * order, the by-date request, the search kind and the keyboard type.
     */
    private String title;
    private APIInterface apiInterface;
    private String searchQuery;
    /**
     * While true, the scroll listener asks for no page; request callbacks clear it when an answer
     * or a failure arrives.
     */
    private boolean loading = false;
    /**
     * Filled only when the title is the date search; otherwise they stay null.
     */
    private String startDate, endDate;
    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_by_launch_id);
        // One API interface serves the browse, date, name and launch-ID requests.
        apiInterface = APIClient.getClient().create(APIInterface.class);
        getBundleArgs(getIntent().getExtras());
        actionBar = getSupportActionBar();
        mRecyclerView = findViewById(R.id.launchList);
        // Vertical so the end-of-list check below can compare item positions.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new ItemDecoration(this, R.drawable.divider));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The end is reached when the first visible position plus the visible count covers
                // every item, e.g. a first visible position of 4 with 6 rows on screen out of 10
                // items gives 4 + 6 = 10, which asks for the next page.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                if (!loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    if (searchMode) {
                        if (!searchFullList) {
                            loading = true;
                            // The footer row goes in before the request so a spinner shows at the
                            // bottom while the page loads.
                            showFooterProgress(true);
                            search(searchQuery);
                        }
                    } else {
                        if (!fullList) {
                            loading = true;
                            showFooterProgress(true);
                            // Without the shared HTTP client the request is posted one second
                            // later, after okClientExist has called
                            // RetroFitAdapter.getRetroInterface.
                            if (!okClientExist()) {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getLaunchesList();
                                    }
                                }, 1000);
                            } else {
                                getLaunchesList();
                            }

                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Launch launch;
                        if (searchMode) {
                            // The position indexes whichever list is showing, so the mode must
                            // match the adapter set on the view.
                            launch = searchLaunchList.get(position);
                        } else {
                            launch = launchList.get(position);
                        }
                        // The null footer row of a page still loading opens nothing.
                        if (launch == null) {
                            return;
                        }
                        Intent intent = new Intent(LaunchResults.this, MainStatistics.class);
                        Bundle args = new Bundle();
                        args.putSerializable("Launch", launch);
                        intent.putExtras(args);
                        startActivity(intent);
                    }

                }));
        // The first page uses the full-screen spinner, with the action bar hidden until
        // showProgress(false) shows it again.
        if (!loading) {
            showProgress(true);
            actionBar.hide();
            loading = true;
            if (!okClientExist()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLaunchesList();
                    }
                }, 1000);
            } else {
                getLaunchesList();
            }
        }
    }


    /**
     * Returns false when CodeNext holds no okClient, after calling
     * RetroFitAdapter.getRetroInterface. Callers then wait one second before they send their
     * request.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else {
            return true;
        }
    }

    private void getBundleArgs(Bundle args) {
        // With no extras, title stays null, and the screen browses by launch ID descending with a
        // numeric search.
        if (args != null) {
            title = args.getString("Title");
            if (title != null && title.equalsIgnoreCase(getString(R.string.search_date))) {
                startDate = args.getString("StartDate");
                endDate = args.getString("EndDate");
            }
        }
    }

    /**
     * Sets loading here too, because the delayed runnables call this without going through the
     * scroll listener's check.
     */
    private void getLaunchesList() {
        loading = true;
        // Default order is newest launch ID first; the name-search screen sorts by name ascending
        // instead.
        String sort = "launchid desc";
        if (title != null && title.equalsIgnoreCase(getString(R.string.search_name))) {
            sort = "name asc";
        }
        if (title != null && title.equalsIgnoreCase(getString(R.string.search_date))) {
            // Same page size and offset as the plain list, plus the start and end dates from the
            // extras.
            launchListCallback = apiInterface.launchListByDate(skip, 10, sort, getStartDate(), getEndDate());
        } else {
            launchListCallback = apiInterface.launchList(skip, 10, sort);
        }
        launchListCallback.enqueue(new Callback<ArrayList<Launch>>() {
            @Override
            public void onResponse(Call<ArrayList<Launch>> call, Response<ArrayList<Launch>> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // Only the first page, with skip still 0, expands the search box.
                    if (skip < 10) {
                        MenuItemCompat.expandActionView(searchItem);
                    }
                    populateList(response.body(), false);
                } else if (statusCode == 401) {
                    // A 401 whose error text contains the API-access message means the account
                    // lacks the feature; any other 401 is treated as an expired login.
                    if ((response.errorBody() != null) && (response.errorBody().byteStream() != null) && (ErrorManager.errorText(response.errorBody()) != null)
                            && (ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature."))) {
                        ErrorManager.showAccessDenied(LaunchResults.this, new BuildScenario());
                    } else {
                        ErrorManager.showLoginExpired(LaunchResults.this);
                    }
                } else if (statusCode == 404) {
                    // A 404 after the first page means the server has no more rows, so the footer
                    // goes and paging stops; on the first page it means there are no launches at
                    // all.
                    if (skip >= 10) {
                        showFooterProgress(false);
                        setFullList(true);
                    } else {
                        ErrorManager.showNoLaunchesError(LaunchResults.this);
                    }
                } else if (statusCode == 599) {
                    ErrorManager.showInternetError(LaunchResults.this, new BuildScenario());
                } else if (statusCode == 500) {
                    ErrorManager.show500Error(LaunchResults.this, false, true, null);
                } else if (statusCode == 408) {
                    ErrorManager.showTimeoutError(LaunchResults.this, true, new BuildScenario());
                } else {
                    ErrorManager.show500Error(LaunchResults.this, false, true, null);
                }
                // Cleared after every status so the next scroll to the end can ask again.
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<Launch>> call, Throwable t) {
                // A cancelled call, such as one stopped by cancelCallbacks, returns without an
                // error dialog and without clearing the loading flag.
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(LaunchResults.this, false, true, null);
                loading = false;
            }
        });

    }

    public void showFooterProgress(final boolean show) {
        // Appends a null row to whichever list is active and tells its adapter, which needs that
        // adapter to already exist.
        if (show) {
            footerAdded = true;
            if (searchMode) {
                searchLaunchList.add(null);
                searchAdapter.notifyItemInserted(searchLaunchList.size() - 1);
            } else {
                launchList.add(null);
                adapter.notifyItemInserted(launchList.size() - 1);
            }
        } else {
            if (footerAdded) {
                footerAdded = false;
                if (searchMode) {
                    // The size read after removal is the old last index, e.g. 11 entries with the
                    // footer at 10 become 10, so notifyItemRemoved(10) names the removed row.
                    searchLaunchList.remove(searchLaunchList.size() - 1);
                    searchAdapter.notifyItemRemoved(searchLaunchList.size());
                } else {
                    launchList.remove(launchList.size() - 1);
                    adapter.notifyItemRemoved(launchList.size());
                }
            }
        }
    }

    public void showProgress(final boolean show) {
        // Hiding the spinner also brings back the action bar that onCreate hid for the first load.
        if(!show){
            if(getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }

        if (searchMode) {
            TextView progressText = findViewById(R.id.progressText);
            progressText.setText(getString(R.string.searching));
        }

        final View progressBarView = findViewById(R.id.search_stats_status);
        final View recyclerView = findViewById(R.id.launchList);

        // Cross-fades the spinner and the list. Both views are made visible first so the alpha
        // change can be seen, and each end listener then sets the final visibility: the spinner
        // gone and the list shown when show is false, the reverse when true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressBarView.setVisibility(View.VISIBLE);
            progressBarView.animate().setDuration(duration).alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.animate().setDuration(duration).alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void setFullList(boolean fullList) {
        this.fullList = fullList;
    }

    public void setSearchFullList(boolean searchFullList) {
        this.searchFullList = searchFullList;
    }

    public void populateSearchList(ArrayList<Launch> launches) {
        // searchLaunchList is null right after a submit, so the first search page builds a new
        // list here.
        if (searchLaunchList == null) {
            searchLaunchList = new ArrayList<>();
        }
        // Later pages remove the footer, and their end is found by a 404. The first page hides the
        // full-screen spinner, and fewer than 10 results mark the search complete; a launch-ID
        // result always holds one launch, so it never pages.
        if (searchSkip >= 10) {
            showFooterProgress(false);
        } else {
            showProgress(false);
            if (launches.size() < 10) {
                setSearchFullList(true);
            }
        }
        searchLaunchList.addAll(launches);
        // The adapter is created with the first page and attached to the view, which swaps the
        // browse list out.
        if (searchAdapter == null) {
            searchAdapter = new AdapterLaunches(searchLaunchList);
            mRecyclerView.setAdapter(searchAdapter);
        }
        searchAdapter.notifyDataSetChanged();
        searchSkip += 10;
    }

    /**
     * Called with cancelledSearch true and an empty list to show the browse list again after a
     * search. That call rebuilds the adapter on the existing rows, leaves skip unchanged and does
     * not mark the list full.
     */
    public void populateList(ArrayList<Launch> launches, boolean cancelledSearch) {
        if (launchList == null) {
            launchList = new ArrayList<>();
        }
        if (skip >= 10) {
            showFooterProgress(false);
        } else {
            showProgress(false);
            if ((launches.size() < 10) && (!cancelledSearch)) {
                setFullList(true);
            }
        }
        launchList.addAll(launches);
        if ((adapter == null) || (cancelledSearch)) {
            adapter = new AdapterLaunches(launchList);
            mRecyclerView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        if (!cancelledSearch) {
            skip += 10;
        }
    }

    /**
     * Stops any pending browse, name-search or launch-ID request: before finishing the activity,
     * and when a search is submitted or cleared.
     */
    private void cancelCallbacks() {
        if (launchListCallback != null) {
            launchListCallback.cancel();
        }
        if (searchLaunchListCallback != null) {
            searchLaunchListCallback.cancel();
        }
        if (launchIDCallback != null) {
            launchIDCallback.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        cancelCallbacks();
        LaunchResults.this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.advanced_message, menu);
        final SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.action_search_messages);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Every screen but the name search takes a launch ID, so only digits are offered.
        if (title == null || !(title.equalsIgnoreCase(getString(R.string.search_name)))) {
            searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (title != null && title.equalsIgnoreCase(getString(R.string.search_name))) {
            searchView.setQueryHint(this.getString(R.string.search_name));
        } else {
            searchView.setQueryHint(this.getString(R.string.search_launch_id));
        }

        setSearchViewMaxLength(searchView);

        // The collapse handler acts only while the first page of a search is showing the
        // full-screen spinner. It cancels that request and goes back to the browse list with
        // paging reopened.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ((SearchView) MenuItemCompat.getActionView(item)).onActionViewExpanded();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                final View progressBarView = findViewById(R.id.search_stats_status);
                if(searchMode && progressBarView.isShown()){
                    if(searchLaunchListCallback != null){
                        searchLaunchListCallback.cancel();
                    }
                    showProgress(false);
                    searchMode = false;
                    loading = false;
                    mRecyclerView.setAdapter(adapter);
                    populateList(new ArrayList<Launch>(), true);
                    setSearchFullList(false);
                }

                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // A page of either list still loading is cancelled and its footer removed, so its
                // late answer cannot land in the new search.
                cancelCallbacks();
                showFooterProgress(false);
                if (searchLaunchList != null) {
                    searchLaunchList.clear();
                }
                searchAdapter = null;
                searchLaunchList = null;
                searchSkip = 0;
                if (!query.equalsIgnoreCase("")) {
                    // An empty query leaves search mode off and sends no request.
                    searchMode = true;
                } else {
                    searchMode = false;
                }
                if (!query.equalsIgnoreCase("")) {
                    searchQuery = query;
                    showProgress(true);
                    setSearchFullList(false);
                    search(query);
                }
                searchView.clearFocus();
                // Returning false lets the SearchView carry out its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the box, by the user or by the setQuery("", true) calls on a 404,
                // returns to the browse list without reloading it.
                if (newText.equalsIgnoreCase("")) {
                    // A search page still loading is cancelled with its footer or spinner, so it
                    // neither lands in nor hides a row of the browse list.
                    if (searchMode) {
                        cancelCallbacks();
                        showFooterProgress(false);
                        showProgress(false);
                        loading = false;
                    }
                    searchMode = false;
                    mRecyclerView.setAdapter(adapter);
                    populateList(new ArrayList<Launch>(), true);
                    setSearchFullList(false);
                }
                return false;
            }
        });

        // Links the SearchView to this activity's searchable configuration through the
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }


    /**
     * A name-search screen pages through filteredLaunchList; every other screen looks up a single
     * launch by the typed ID.
     */
    private void search(final String query) {
        if (title != null && title.equalsIgnoreCase(getString(R.string.search_name))) {
            if (!okClientExist()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFilteredList(query);
                    }
                }, 1000);
            } else {
                getFilteredList(query);
            }
        } else {
            if (!okClientExist()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFilteredLaunchIdList(query);
                    }
                }, 1000);
            } else {
                getFilteredLaunchIdList(query);
            }
        }
    }


    private void getFilteredLaunchIdList(String query) {

        launchIDCallback = apiInterface.filterLaunchID(query);

        launchIDCallback.enqueue(new Callback<Launch>() {
            @Override
            public void onResponse(Call<Launch> call, Response<Launch> response) {

                int statusCode = response.code();
                // A found launch is wrapped in a one-element list so the paged search path can
                // show it.
                if (statusCode == 200 && response.body() != null) {
                    ArrayList<Launch> filteredLaunches = new ArrayList<>();
                    filteredLaunches.add(response.body());
                    populateSearchList(filteredLaunches);
                } else if (statusCode == 401) {
                    if ((response.errorBody() != null) && (response.errorBody().byteStream() != null) && (ErrorManager.errorText(response.errorBody()) != null)
                            && (ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature."))) {
                        ErrorManager.showAccessDenied(LaunchResults.this, new BuildScenario());
                    } else {
                        ErrorManager.showLoginExpired(LaunchResults.this);
                    }
                } else if (statusCode == 404) {
                    // No launch has that ID: the message is shown, the spinner hidden and the box
                    // cleared, which returns to the browse list.
                    ErrorManager.showCustomError(LaunchResults.this, false, getString(R.string.error_no_search_results));
                    showProgress(false);
                    searchView.setQuery("", true);
                } else if (statusCode == 599) {
                    ErrorManager.showInternetError(LaunchResults.this, new BuildScenario());
                } else if (statusCode == 500) {
                    ErrorManager.show500Error(LaunchResults.this, false, true, null);
                } else if (statusCode == 408) {
                    ErrorManager.showTimeoutError(LaunchResults.this, true, new BuildScenario());
                } else {
                    ErrorManager.show500Error(LaunchResults.this, false, true, null);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<Launch> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(LaunchResults.this, false, true, null);
                loading = false;
            }
        });
        loading = true;
    }

    private void getFilteredList(String query) {
        // Uses searchSkip as the offset with pages of 10, so each scroll to the end of the results
        // asks for the next ten.
        searchLaunchListCallback = apiInterface.filteredLaunchList(searchSkip, 10, query);
        searchLaunchListCallback.enqueue(new Callback<ArrayList<Launch>>() {
            @Override
            public void onResponse(Call<ArrayList<Launch>> call, Response<ArrayList<Launch>> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    populateSearchList(response.body());
                } else if (statusCode == 401) {
                    if ((response.errorBody() != null) && (response.errorBody().byteStream() != null) && (ErrorManager.errorText(response.errorBody()) != null)
                            && (ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature."))) {
                        ErrorManager.showAccessDenied(LaunchResults.this, new BuildScenario());
                    } else {
                        ErrorManager.showLoginExpired(LaunchResults.this);
                    }
                } else if (statusCode == 404) {
                    // As with browsing, a 404 after the first page ends paging; a 404 on the first
                    // page reports no results and clears the box.
                    if (searchSkip >= 10) {
                        showFooterProgress(false);
                        setSearchFullList(true);
                    } else {
                        ErrorManager.showCustomError(LaunchResults.this, false, getString(R.string.error_no_search_results));
                        showProgress(false);
                        searchView.setQuery("", true);
                    }
                } else if (statusCode == 599) {
                    ErrorManager.showInternetError(LaunchResults.this, new BuildScenario());
                } else if (statusCode == 500) {
                    ErrorManager.show500Error(LaunchResults.this, false, true, null);
                } else if (statusCode == 408) {
                    ErrorManager.showTimeoutError(LaunchResults.this, true, new BuildScenario());
                } else {
                    ErrorManager.show500Error(LaunchResults.this, false, true, null);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<Launch>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(LaunchResults.this, false, true, null);
                loading = false;
            }
        });
        loading = true;
    }

    //A helper method to help limit characters typed in the Search Edit Text
    private void setSearchViewMaxLength(SearchView searchView) {
        // The ids are the AppCompat SearchView's own parts; if either is absent, the text box
        // keeps its default limit.
        if (searchView.findViewById(R.id.search_plate) != null) {
            TextView tv = searchView.findViewById(R.id.search_src_text);
            if (tv != null) {
                // Replaces any filters on the text box with a single 90-character limit.
                int maxLength = 90; //A high number for search length
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                tv.setFilters(FilterArray);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cancels requests before finishing so no pending answer reaches the closing
                // screen.
                cancelCallbacks();
                LaunchResults.this.finish();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(LaunchResults.this);
                break;
        }
        // The parent still runs for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancelled calls reach onFailure, see isCanceled and return without showing a dialog.
        cancelCallbacks();
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            LaunchResults.this.finish();
        super.onDestroy();
    }

    /**
     * Null unless the screen was opened as the date search with a StartDate extra.
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * Null unless the screen was opened as the date search with an EndDate extra.
     */
    public String getEndDate() {
        return endDate;
    }


}
