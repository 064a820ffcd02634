/*
 * Lets the user pick contact groups and attach them to a server-side audience for the
 * BuildScenario being assembled. On start it either fetches the groups directly or first creates
 * an audience, whose success callback then fetches them. The list can be filtered through a
 * SearchView, and checked flags live on the ContactGroup objects themselves, so filtered and full
 * lists share one selection. Continue gathers the checked groups into checkedItemsList and posts
 * them one at a time, then opens MessageControlCenter; when that returns, the audience's groups
 * are deleted and the list is cleared. Before each request sequence the code checks for a shared
 * HTTP client and waits one second if it had to ask for one, and back, home and onDestroy hand the
 * scenario back with result code 1.
 */
package com.selnevia.coderednext.buildNewScenario;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.adapters.AdapterContactGroups;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.ContactGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactGroupsActivity extends AppCompatActivity implements View.OnClickListener {
    private SearchView searchView;
    private ListView contactGroupListView;
    private TextView noContactGroupsTextView, progressTextView;
    private RelativeLayout noContactGroupsRelativeLayout;
    /**
     * contactGroupSearchArrayList holds the current filter results and is replaced on each
     * non-empty query; checkedItemsList is filled by addCheckedItems on each Continue and cleared
     * only in onActivityResult, so it can still hold entries from an earlier press.
     */
    private List<ContactGroup> contactGroupSearchArrayList, checkedItemsList = new ArrayList<>();
    /**
     * Assigned only when a search has results; setupContactGroupList uses its own local adapter,
     * so this field may be null or point at an older filtered list.
     */
    private AdapterContactGroups adapter;
    /**
     * Null until a 200 response stores the server list; updateActionBar reads this null check to
     * decide whether search is shown.
     */
    private ArrayList<ContactGroup> contactGroupsArrayList = null;
    private View contactGroupProgressView, contactGroupLoadedView;
    /**
     * Captured once when the activity object is built, so the audience name carries that instant
     * rather than the moment createAudience runs.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
    private BuildScenario buildScenario;
    /**
     * Position in checkedItemsList of the group currently being posted; reset to 0 on each upload
     * and advanced by addGroupCallback.
     */
    int addGroupIndex;
    private APIInterface apiInterface;
    /**
     * The pending calls are kept in fields so back, home and onDestroy can cancel whichever are
     * still in flight.
     */
    private Call<ArrayList<ContactGroup>> getContactGroupsCallback;
    private Call<ResponseBody> deleteContactGroupsInAudienceCallback;
    private Call<ResponseBody> addContactGroupToAudienceCallback;
    private Call<Audience> createAudienceCallback;
    Callback<Boolean> addGroupCallback;

    /**
     * Hides the action bar, wires the three buttons, loads the scenario and builds the API
     * interface, then starts the first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.light_grey)));

        setContentView(R.layout.activity_advanced_contact_groups);

        setRootBackground();

        contactGroupListView = findViewById(R.id.contact_groups_list);
        noContactGroupsRelativeLayout = findViewById(R.id.noContactGroupsRelativeLayout);
        noContactGroupsTextView = findViewById(R.id.noContactGroupsTV);
        progressTextView = findViewById(R.id.contact_group_status_message);
        contactGroupLoadedView = findViewById(R.id.contact_group_list_linearLayout);

        Button btDeselect, btSelect, btContinue;

        btDeselect = findViewById(R.id.deselectBt);
        btSelect = findViewById(R.id.selectBt);
        btContinue = findViewById(R.id.continueButton);

        btDeselect.setOnClickListener(this);
        btSelect.setOnClickListener(this);
        btContinue.setOnClickListener(this);

        // Must run before the flag check below, which reads buildScenario.
        getBuildScenario(savedInstanceState);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        // With either flag set, groups are fetched at once behind the progress view; otherwise an
        // audience is created first, and its success path fetches the groups.
        if(buildScenario.isMappingChecked() || buildScenario.allCallChecked){
            showProgress(true, this);
            // A false result means okClientExist has only just requested the client, so the
            // request is posted 1000 ms later on this thread's Handler instead of running now.
            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getContactGroups();
                    }
                },1000);
            } else {
                getContactGroups();
            }
        } else {
            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createAudience();
                    }
                },1000);
            } else {
                createAudience();
            }
        }
    }

    /**
     * Returns true when CodeNext already holds an okClient. Otherwise it calls
     * RetroFitAdapter.getRetroInterface(false, this) and returns false, and each caller delays its
     * request by one second. The check reads CodeNext, not the apiInterface built from APIClient.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else
            return true;
    }

    /**
     * Builds the name from R.string.mobile_audience_name followed by the captured time in the
     * MM/dd/yyyy HH:mm:ss pattern of the default locale. A success stores the returned Audience in
     * buildScenario, whose audienceID the add and delete calls later use, and then fetches the
     * groups.
     */
    private void createAudience() {

        final String audienceName = getString(R.string.mobile_audience_name) + dateFormat.format(calendar.getTime());

        createAudienceCallback = apiInterface.createAudience(audienceName);
        createAudienceCallback.enqueue(new Callback<Audience>() {
            @Override
            public void onResponse(Call<Audience> call, Response<Audience> response) {
                int statusCode = response.code();
                // Only a 201 with a body counts as created; a 200 or an empty body goes to the
                // error branch.
                if (response.isSuccessful() && response.body() != null && statusCode == 201) {
                    buildScenario.audience = response.body();
                    if (!okClientExist()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getContactGroups();
                            }
                        },1000);
                    } else {
                        getContactGroups();
                    }
                } else {
                    handleCreateAudienceError(statusCode, response.errorBody());
                    showProgress(false, ContactGroupsActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Audience> call, Throwable t) {
                // Transport failures show the generic 500 dialog with false as its first flag and
                // bring the list view back.
                call.cancel();
                ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
                showProgress(false, ContactGroupsActivity.this);
            }
        });
    }

    /**
     * Maps the status code to an ErrorManager dialog. A 500 whose error text contains "constraint"
     * passes true as the first flag, 599 shows the connectivity dialog, and a 401 whose text names
     * the missing API feature shows access denied instead of login expired. Codes not listed fall
     * back to the generic 500 dialog.
     */
    private void handleCreateAudienceError(int statusCode, ResponseBody errorBody) {
        if (statusCode == 500) {
            if (errorBody != null && errorBody.byteStream() != null && ErrorManager.errorText(errorBody) != null && ErrorManager.errorText(errorBody).contains("constraint")) {
                ErrorManager.show500Error(ContactGroupsActivity.this, true, true, buildScenario);
            } else {
                ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
            }
        } else if (statusCode == 400) {
            ErrorManager.show400Error(ContactGroupsActivity.this, true, buildScenario);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(ContactGroupsActivity.this, true, buildScenario);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(ContactGroupsActivity.this, buildScenario);
        } else if (statusCode == 401) {
            if (errorBody != null && errorBody.byteStream() != null && ErrorManager.errorText(errorBody) != null && ErrorManager.errorText(errorBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this, buildScenario);
            } else {
                ErrorManager.showLoginExpired(ContactGroupsActivity.this);
            }
        } else {
            ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
        }
    }

    /**
     * A 200 stores the list, builds the full-list adapter and shows the action bar. The progress
     * view is hidden after every response, so the error handler's own showProgress(false) calls
     * just repeat it.
     */
    private void getContactGroups() {
        getContactGroupsCallback = apiInterface.contactGroups();
        getContactGroupsCallback.enqueue(new Callback<ArrayList<ContactGroup>>() {
            @Override
            public void onResponse(Call<ArrayList<ContactGroup>> call, Response<ArrayList<ContactGroup>> response) {
                int statusCode = response.code();

                if (response.isSuccessful() && statusCode == 200) {
                    contactGroupsArrayList = response.body();
                    setContactGroupsArrayList(contactGroupsArrayList);
                    setupContactGroupList(ContactGroupsActivity.this, contactGroupsArrayList);
                    showActionBar();
                } else {
                    handleErrorGetContactGroups(statusCode, response.errorBody());
                }
                showProgress(false, ContactGroupsActivity.this);
            }

            @Override
            public void onFailure(Call<ArrayList<ContactGroup>> call, Throwable t) {
                call.cancel();
                // Unlike a failed audience creation, a failed fetch passes true as the first flag.
                ErrorManager.show500Error(ContactGroupsActivity.this, true, true, buildScenario);
                showProgress(false, ContactGroupsActivity.this);
            }
        });
    }


    /**
     * A 404 is treated as having no groups: the empty layout is shown, search stays hidden while
     * the list is still null, and the bar is shown. The 401 login-expired branch also updates and
     * shows the bar, while access denied does not.
     */
    private void handleErrorGetContactGroups(int statusCode, ResponseBody errorBody) {
        if (statusCode == 500) {
            ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
            showProgress(false, ContactGroupsActivity.this);
        } else if (statusCode == 404) {
            showNoContactsLayout();
            updateActionBar();
            showActionBar();
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(ContactGroupsActivity.this, buildScenario);
            showProgress(false, ContactGroupsActivity.this);
        } else if (statusCode == 401) {
            if (errorBody != null && errorBody.byteStream() != null && ErrorManager.errorText(errorBody) != null && ErrorManager.errorText(errorBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this, buildScenario);
            } else {
                ErrorManager.showLoginExpired(ContactGroupsActivity.this);
                updateActionBar();
                showActionBar();
            }
            showProgress(false, ContactGroupsActivity.this);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(ContactGroupsActivity.this, true, buildScenario);
            showProgress(false, ContactGroupsActivity.this);
        } else {
            ErrorManager.show500Error(ContactGroupsActivity.this,true, true, buildScenario);
            showProgress(false, ContactGroupsActivity.this);
        }
    }

    /**
     * Saved state under "BuildScenario" wins, as written by onSaveInstanceState; otherwise the
     * launching intent's "Scenario" extra is read, so a first launch needs an intent with extras.
     */
    private void getBuildScenario(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        if (buildScenario == null) {
            buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
        }
    }

    /**
     * Paints the window's root view blue, reaching it through the progress view because
     * getRootView returns the top of the hierarchy from any view.
     */
    private void setRootBackground() {
        View animatedProgress = findViewById(R.id.contactGroup_status);
        View rootView = animatedProgress.getRootView();
        rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
    }

    /**
     * Swaps the progress view and the list container, looking both up through the given context's
     * Activity. With animation, the progress view is made visible and faded to 1 or 0, while the
     * list container is set GONE at once and faded to the opposite alpha; each end listener
     * applies the final visibility. For example, show=false fades the progress view to 0 and then
     * hides it, while the list fades to 1 and is made VISIBLE.
     */
    public void showProgress(final boolean show, final Context context) {
        Activity activity = ((Activity) context);
        contactGroupProgressView = activity.findViewById(R.id.contactGroup_status);
        contactGroupLoadedView = activity.findViewById(R.id.contact_group_list_linearLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

            contactGroupProgressView.setVisibility(View.VISIBLE);
            contactGroupProgressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            contactGroupProgressView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);

                        }
                    });

            contactGroupLoadedView.setVisibility(View.GONE);
            contactGroupLoadedView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            contactGroupLoadedView.setVisibility(show ? View.GONE
                                    : View.VISIBLE);

                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            contactGroupProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            contactGroupLoadedView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Cancels each call still pending, then sets result code 1 with the scenario under
     * "BuildScenario" so the caller gets any audience created here.
     */
    @Override
    protected void onDestroy() {
        if (getContactGroupsCallback != null) {
            getContactGroupsCallback.cancel();
        }
        if (deleteContactGroupsInAudienceCallback != null) {
            deleteContactGroupsInAudienceCallback.cancel();
        }
        if (addContactGroupToAudienceCallback != null) {
            addContactGroupToAudienceCallback.cancel();
        }
        if (createAudienceCallback != null) {
            createAudienceCallback.cancel();
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        setResult(1, intent);
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            this.finish();
        super.onDestroy();
    }

    /**
     * Search is visible only once a list has loaded. searchView is assigned only in
     * onCreateOptionsMenu, so that must have run before this.
     */
    public void updateActionBar() {
        if (contactGroupsArrayList == null) {
            searchView.setVisibility(View.GONE);
        } else {
            searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the menu and sets up the SearchView with a hint, a 90-character cap and the two
     * query listeners. Both listeners follow the same steps; submit also drops focus from the
     * search field.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.advanced_contact_groups_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search_contact);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // A fresh result list each time the menu is built.
        contactGroupSearchArrayList = new ArrayList<>();
        searchView.setQueryHint(getString(R.string.contact_groups));

        setSearchViewMaxLength(searchView);

        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with its full-screen
        // editor in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Cleared first so that on an empty query the later setListItemsChecked loop has
                // nothing to mark. The two visibility calls undo any earlier no-match message.
                contactGroupSearchArrayList.clear();

                contactGroupLoadedView.setVisibility(View.VISIBLE);
                noContactGroupsRelativeLayout.setVisibility(View.GONE);

                // An empty query rebuilds the full-list adapter and leaves the adapter field at
                // its old search adapter.
                if (newText.isEmpty()) {
                    searchView.clearFocus();
                    setContactGroupsArrayList(contactGroupsArrayList);
                    setupContactGroupList(ContactGroupsActivity.this, contactGroupsArrayList);
                } else {
                    // A non-empty query filters the full list and either shows the no-match
                    // message or installs a new adapter for the results.
                    contactGroupSearchArrayList = getSearchResults(contactGroupsArrayList, newText);
                    isContactGroupSearchListEmpty(contactGroupSearchArrayList, newText);
                    searchView.clearFocus();
                }

                // Marks rows by their position in the filtered list, using each group's own
                // checked flag.
                setListItemsChecked(contactGroupSearchArrayList);
                // The adapter field is null until some search has had results, so the
                // NullPointerException is swallowed.
                try {
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException ignored) {
                }
                return true;
            }

            // Runs on every keystroke with the same steps as submit, but keeps focus in the search
            // field.
            @Override
            public boolean onQueryTextChange(String newText) {
                contactGroupSearchArrayList.clear();

                contactGroupLoadedView.setVisibility(View.VISIBLE);
                noContactGroupsRelativeLayout.setVisibility(View.GONE);

                if (newText.isEmpty()) {
                    setContactGroupsArrayList(contactGroupsArrayList);
                    setupContactGroupList(ContactGroupsActivity.this, contactGroupsArrayList);
                } else {
                    contactGroupSearchArrayList = getSearchResults(contactGroupsArrayList, newText);
                    isContactGroupSearchListEmpty(contactGroupSearchArrayList, newText);
                }

                setListItemsChecked(contactGroupSearchArrayList);
                try {
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException ignored) {
                }

                return true;
            }
        });

        // Links the SearchView to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Limits the query to 90 characters, but only when the AppCompat search plate is found inside
     * the view.
     */
    private void setSearchViewMaxLength(SearchView searchView) {
        if (searchView.findViewById(R.id.search_plate) != null) {
            TextView searchText = searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(90)});
            }
        }
    }

    /**
     * Walks every row of the list as currently shown, full or filtered. Checked groups are
     * appended and unchecked ones removed, with remove matching through ContactGroup.equals. Rows
     * hidden by a filter are not visited, so their entries stay as they were, and a group already
     * in the list from an earlier press is appended again.
     */
    protected void addCheckedItems(ListView contactGroupListViewShowing) {
        for (int i = 0; i < contactGroupListViewShowing.getCount(); i++) {
            if (((ContactGroup) contactGroupListViewShowing.getItemAtPosition(i)).isItemChecked()) {
                checkedItemsList.add(((ContactGroup) contactGroupListViewShowing.getItemAtPosition(i)));
            } else {
                checkedItemsList.remove(contactGroupListViewShowing.getItemAtPosition(i));
            }
        }
    }

    /**
     * Despite its name, this changes the screen. No results hide the list and show the
     * no_contact_groups_match text followed by the query and a period, so "abc" ends the message
     * with "abc.". Otherwise a new adapter for the results is installed; the cast works because
     * getSearchResults builds an ArrayList.
     */
    private void isContactGroupSearchListEmpty(List<ContactGroup> contactGroupSearchArrayList, String newText) {
        if (contactGroupSearchArrayList.isEmpty()) {
            contactGroupLoadedView.setVisibility(View.GONE);
            noContactGroupsRelativeLayout.setVisibility(View.VISIBLE);
            String noContactGroupsWarning = getString(R.string.no_contact_groups_match) + newText + ".";
            noContactGroupsTextView.setText(noContactGroupsWarning);
        } else {
            adapter = new AdapterContactGroups(ContactGroupsActivity.this, (ArrayList<ContactGroup>) contactGroupSearchArrayList);
            contactGroupListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive substring match on group names, lowercasing both sides in the default
     * locale; for example, "Fire" matches "Wildfire Team" because "wildfire team" contains "fire".
     * The full list must be non-null. The results are the same ContactGroup objects, so check
     * flags carry across filtering.
     */
    private ArrayList<ContactGroup> getSearchResults(ArrayList<ContactGroup> contactGroupsArrayList, String newText) {
        List<ContactGroup> searchResultsList = new ArrayList<>();
        for (int i = 0; i < contactGroupsArrayList.size(); i++) {
            if (contactGroupsArrayList.get(i).getGroupName().toLowerCase(Locale.getDefault()).contains(newText.toLowerCase())) {
                searchResultsList.add(contactGroupsArrayList.get(i));
            }
        }
        return (ArrayList<ContactGroup>) searchResultsList;
    }

    /**
     * Index i of the results is taken to be row i of the list view. Rows are only ever set to
     * checked here, never cleared.
     */
    private void setListItemsChecked(List<ContactGroup> searchResultsList) {
        for (int i = 0; i < searchResultsList.size(); i++) {
            if (searchResultsList.get(i).isItemChecked()) {
                contactGroupListView.setItemChecked(i, true);
            }
        }
    }

    /**
     * Home does what back does: it cancels pending calls, returns the scenario with result code 1
     * and finishes. The search item opens the system search, and the control center item goes
     * through ErrorManager.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getContactGroupsCallback != null) {
                getContactGroupsCallback.cancel();
            }
            if (deleteContactGroupsInAudienceCallback != null) {
                deleteContactGroupsInAudienceCallback.cancel();
            }
            if (addContactGroupToAudienceCallback != null) {
                addContactGroupToAudienceCallback.cancel();
            }
            if (createAudienceCallback != null) {
                createAudienceCallback.cancel();
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("BuildScenario", buildScenario);
            intent.putExtras(bundle);
            setResult(1, intent);
            this.finish();
        } else if (id == R.id.action_search_contact) {
            onSearchRequested();
        } else if (id == R.id.action_control_center) {
            ErrorManager.gotoControlCenter(ContactGroupsActivity.this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Select and Deselect set the flag on every row currently shown, which is only the filtered
     * rows while a search is active, then refresh the list view's adapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectBt:
                for (int i = 0; i < contactGroupListView.getCount(); i++) {
                    ((ContactGroup) contactGroupListView.getItemAtPosition(i)).setItemChecked(true);
                }
                ((BaseAdapter) contactGroupListView.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.deselectBt:
                for (int i = 0; i < contactGroupListView.getCount(); i++) {
                    ((ContactGroup) contactGroupListView.getItemAtPosition(i)).setItemChecked(false);
                }
                ((BaseAdapter) contactGroupListView.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.continueButton:
                addCheckedItems(contactGroupListView);
                // Drop repeated entries of the same group
                for (int i = 0; i < checkedItemsList.size(); i++) {
                    int count = 0;
                    for (int j = 0; j < checkedItemsList.size(); j++) {
                        // The comparison is by reference, so two distinct objects with equal data
                        // both stay. Removing at j shifts later entries left: for [A, A, A], i=0
                        // removes the second A to leave [A, A], then i=1 removes again to leave
                        // [A].
                        if (checkedItemsList.get(i) == checkedItemsList.get(j)) {
                            count++;
                            if (count > 1) {
                                checkedItemsList.remove(j);
                            }
                        }
                    }
                }

                // An upload starts only with at least one group selected; it hides the bar, shows
                // progress and may wait one second for the client.
                if (checkedItemsList.size() != 0) {
                    if(getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    showProgress(true, ContactGroupsActivity.this);
                    if (!okClientExist()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addContactGroupToAudience();
                            }
                        },1000);
                    } else {
                        addContactGroupToAudience();
                    }
                } else {
                    ErrorManager.showNoContactGroupSelectedError(ContactGroupsActivity.this);
                }
                break;
        }
    }

    /**
     * Posts the checked groups one at a time, each success sending the next. checkedItemsList must
     * be non-empty and buildScenario.audience non-null before this runs.
     */
    private void addContactGroupToAudience() {
        addGroupIndex = 0;
        // Adds the checked groups one after another, then opens the message control center
        addGroupCallback = new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // With three groups, the requests go for indexes 0, 1 and 2; after the third
                // success the index becomes 3, which is not below 3, so the control center opens.
                addGroupIndex++;
                if(addGroupIndex < checkedItemsList.size()) {
                    String text = getString(R.string.adding) + checkedItemsList.get(addGroupIndex).groupName;
                    progressTextView.setText(text);
                    addContactGroupToAudienceWithCallback(checkedItemsList.get(addGroupIndex), addGroupCallback);
                } else {
                    Intent i = new Intent(ContactGroupsActivity.this, MessageControlCenter.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Scenario", buildScenario);
                    i.putExtras(bundle);
                    // Request code 4; onActivityResult tests only the result code, 4 or 1, not
                    // this request code.
                    startActivityForResult(i, 4);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // The step calls pass null, so nothing is cancelled here and the chain stops; the
                // error dialog has already been shown by the step.
                if (call != null) {
                    call.cancel();
                }
            }
        };
        addContactGroupToAudienceWithCallback(checkedItemsList.get(addGroupIndex), addGroupCallback);
    }

    /**
     * Shows "adding" plus the group name, then posts with an empty Object body, the audience id
     * and the group id. Only a 201 moves on; any other code shows its error and ends the chain.
     */
    private void addContactGroupToAudienceWithCallback(ContactGroup contactGroup, final Callback<Boolean> callback) {
        String text = getString(R.string.adding) + contactGroup.groupName;
        progressTextView.setText(text);
        // The field holds only the latest step, so back, home and onDestroy can cancel just that
        // one.
        addContactGroupToAudienceCallback = apiInterface.addContactGroupToAudience(new Object(), buildScenario.audience.audienceID, contactGroup.groupId);
        addContactGroupToAudienceCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                int statusCode = response.code();

                if (statusCode == 201) {
                    // The step callback ignores its arguments apart from onFailure's null check,
                    // so nulls are passed.
                    callback.onResponse(null, null);
                } else {
                    handleErrorAddContactGroupToAudience(statusCode, response.errorBody());
                    callback.onFailure(null, null);
                }
            }


            // Transport failure shows the generic dialog, brings back the bar and the list, and
            // ends the chain.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
                showActionBar();
                showProgress(false, ContactGroupsActivity.this);
                callback.onFailure(null, null);
            }
        });
    }

    /**
     * Same mapping as audience creation without the constraint case; afterwards it always restores
     * the bar and hides the progress view, so the user can choose again.
     */
    private void handleErrorAddContactGroupToAudience(int statusCode, ResponseBody errorBody) {
        if (statusCode == 500) {
            ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
        } else if (statusCode == 400) {
            ErrorManager.show400Error(ContactGroupsActivity.this, true, buildScenario);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(ContactGroupsActivity.this, buildScenario);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(ContactGroupsActivity.this, true, buildScenario);
        } else if (statusCode == 401) {
            if (errorBody != null && errorBody.byteStream() != null && ErrorManager.errorText(errorBody) != null && ErrorManager.errorText(errorBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this, buildScenario);
            } else {
                ErrorManager.showLoginExpired(ContactGroupsActivity.this);
            }
        } else {
            ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
        }
        showActionBar();
        showProgress(false, ContactGroupsActivity.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of 4 or 1 restores the scenario from data, which must carry extras. If any
        // groups had been added, the delete call for the audience id is started. The checked list
        // is cleared right after the delete is started, not after it finishes.
        if (resultCode == 4 || resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");

            if (checkedItemsList.size() != 0) {
                progressTextView.setText(getString(R.string.contact_group_progress));
                showProgress(true, ContactGroupsActivity.this);
                if(getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteContactGroupsFromAudience();
                        }
                    },1000);
                } else {
                    deleteContactGroupsFromAudience();
                }
            }
            checkedItemsList.clear();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One call removes the groups from the audience by id. Every outcome first hides the progress
     * view and shows the action bar, and only a non-200 response raises a dialog; there is no
     * retry.
     */
    private void deleteContactGroupsFromAudience() {
        deleteContactGroupsInAudienceCallback = apiInterface.deleteContactGroupFromAudience(buildScenario.audience.audienceID);
        deleteContactGroupsInAudienceCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                new ContactGroupsActivity().showProgress(false, ContactGroupsActivity.this);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
                int statusCode = response.code();
                if (!response.isSuccessful() || statusCode != 200) {
                    if (statusCode == 500) {
                        ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
                    } else if (statusCode == 599) {
                        ErrorManager.showInternetError(ContactGroupsActivity.this, buildScenario);
                    } else if (statusCode == 408) {
                        ErrorManager.showTimeoutError(ContactGroupsActivity.this, true, buildScenario);
                    } else if (statusCode == 401) {
                        if (response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                            ErrorManager.showAccessDenied(ContactGroupsActivity.this, buildScenario);
                        } else {
                            ErrorManager.showLoginExpired(ContactGroupsActivity.this);
                        }
                    } else {
                        ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                new ContactGroupsActivity().showProgress(false, ContactGroupsActivity.this);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
                ErrorManager.show500Error(ContactGroupsActivity.this, false, true, buildScenario);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Same cleanup and result as home. It finishes directly instead of calling the superclass
     * method.
     */
    @Override
    public void onBackPressed() {
        if (getContactGroupsCallback != null) {
            getContactGroupsCallback.cancel();
        }
        if (deleteContactGroupsInAudienceCallback != null) {
            deleteContactGroupsInAudienceCallback.cancel();
        }
        if (addContactGroupToAudienceCallback != null) {
            addContactGroupToAudienceCallback.cancel();
        }
        if (createAudienceCallback != null) {
            createAudienceCallback.cancel();
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        setResult(1, intent);
        finish();
    }

    public void showActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    /**
     * The adapter stays local and is not stored in the adapter field. The list is shown and the
     * empty layout hidden.
     */
    public void setupContactGroupList(Context context, ArrayList<ContactGroup> contactGroupsArrayList) {
        AdapterContactGroups adapter = new AdapterContactGroups(context, contactGroupsArrayList);
        noContactGroupsRelativeLayout.setVisibility(View.GONE);
        contactGroupLoadedView.setVisibility(View.VISIBLE);
        contactGroupListView.setAdapter(adapter);
    }

    public void setContactGroupsArrayList(ArrayList<ContactGroup> contactGroupsArrayList) {
        this.contactGroupsArrayList = contactGroupsArrayList;
    }

    public void showNoContactsLayout() {
        noContactGroupsRelativeLayout.setVisibility(View.VISIBLE);
        contactGroupLoadedView.setVisibility(View.GONE);
    }

    /**
     * Saves the scenario under the key getBuildScenario checks first, so an audience set by
     * createAudience survives recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("BuildScenario", buildScenario);
        super.onSaveInstanceState(outState);
    }
}
