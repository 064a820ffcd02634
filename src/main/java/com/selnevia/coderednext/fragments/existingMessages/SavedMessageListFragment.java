/*
 * Shows saved messages in a list, fetched over Retrofit and kept across recreation in the
 * saved-state bundle. onViewCreated either restores the list or shows a progress spinner and
 * starts getMessages, posting that fetch one second later when the shared OkHttp client is not
 * built yet. The response callback fills the adapter through populateList or routes the status
 * code to ErrorManager. A search view filters the list by name into a separate list, and the
 * search flag decides which list a clicked position is read from. A click builds a bundle carrying
 * the scenario with the chosen message and forwards it to the host activity; in two-pane mode the
 * first row is clicked automatically.
 */
package com.selnevia.coderednext.fragments.existingMessages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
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
import com.selnevia.coderednext.adapters.SavedMessageListAdapter;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.objects.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavedMessageListFragment extends ListFragment implements OnMessageSelectedListener {

    /**
     * Bundle key for the serialized message list: onSaveInstanceState writes it and onViewCreated
     * reads it back.
     */
    private String MESSAGE_LIST = "MESSAGE_LIST";
    private BuildScenario buildScenario;
    private View savedMessagesView;
    private View progressBarView;
    private ListView listView;
    private TextView noMessagesTextView;
    private RelativeLayout noMessagesRelativeLayout;

    private SearchView searchView;
    /**
     * Whether the search action may be shown in two-pane mode; it is set once messages are
     * available, either restored or loaded.
     */
    private boolean showSearch = false;

    /**
     * Full list from the server; search filters read from it and setMessageChecked walks it.
     */
    private ArrayList<Messages> messageList;
    /**
     * List recovered from saved state; when it is non-null, onViewCreated reuses it instead of
     * issuing a request.
     */
    private ArrayList<Messages> savedInstanceMessageList;
    /**
     * Filtered results, replaced by a new list on each non-empty query and read by
     * createItemBundle while search is true.
     */
    private ArrayList<Messages> messageSearchList;
    /**
     * True from enqueue until a callback finishes, which stops onViewCreated from starting a
     * second fetch.
     */
    private boolean loading = false;
    /**
     * Whether the displayed rows come from messageSearchList rather than messageList, so that a
     * clicked position maps to the right message.
     */
    private boolean search = false;

    private Call<ArrayList<Messages>> getMessagesCallback;
    /**
     * Runs the delayed first fetch; onDetach empties its queue so the fetch does not fire after
     * the fragment detaches.
     */
    private Handler handler = new Handler();
    private OnMessageSelectedListener mOnMessageSelectedListener;
    private boolean mTwoPane;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is taken only when the context implements the interface, while the pane
        // flag read here requires the host to be a SavedMessages.
        if (null != context) {
            if (context instanceof OnMessageSelectedListener) {
                mOnMessageSelectedListener = (OnMessageSelectedListener) context;
            }
            mTwoPane = ((SavedMessages) context).mTwoPane;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so the search and control-center menu callbacks below are invoked for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_saved_message_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read again: a fragment brought back after a rotation attaches before the host sets it.
        mTwoPane = ((SavedMessages) getActivity()).mTwoPane;

        view.getRootView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));

        // Must run before any fetch, because the error handlers and createItemBundle use
        // buildScenario.
        getBuildScenarioObject(savedInstanceState);
        ActionBar actionBar = ((SavedMessages) getActivity()).getSupportActionBar();

        listView = getListView();

        // No Saved Messages found layout
        noMessagesRelativeLayout = view.findViewById(R.id.noMessagesRelLayout);
        noMessagesTextView = view.findViewById(R.id.noMessagesTV);

        TextView title = view.findViewById(R.id.title);

        if(mTwoPane)
            title.setText("");

        // Restore previous state
        if (savedInstanceState != null && savedInstanceState.get(MESSAGE_LIST) != null)
            savedInstanceMessageList = (ArrayList<Messages>) savedInstanceState.get(MESSAGE_LIST);

        // If no messages, go and get them
        if (!loading && savedInstanceMessageList == null) {
            // The spinner replaces the list while the request runs; populateList reverses this
            // once data arrives.
            showProgress(true, getActivity());

            // Hide the action bar if parent is single pane
            if(!mTwoPane && null != actionBar)
                actionBar.hide();

            // When the shared client is missing, okClientExist starts building it and the fetch is
            // posted once, 1000 ms later, instead of running now.
            if(!okClientExist()){
                // Wait until new okhttp client is created
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMessages();

                    }
                }, 1000);
            }
            else{
                getMessages();
            }

        } else { // if Messages was not null, restore
            if (savedInstanceMessageList != null) {
                messageList = savedInstanceMessageList;
                // Restored data means the search action can be offered straight away.
                showSearch = true;
                SavedMessageListAdapter adapter = new SavedMessageListAdapter(getActivity(), messageList);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true if CodeNext already holds a client; otherwise it asks RetroFitAdapter to create
     * one and returns false so that the caller delays the fetch.
     */
    private boolean okClientExist(){
        if(CodeNext.getInstance().okClient == null){
            RetroFitAdapter.getRetroInterface(false, getActivity());
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Enqueues an asynchronous fetch. loading is set after enqueue and cleared in both callbacks,
     * and the call is kept so that onDetach and onDestroy can cancel it.
     */
    private void getMessages() {
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);
        getMessagesCallback = apiService.messages();
        getMessagesCallback.enqueue(new Callback<ArrayList<Messages>>() {
            @Override
            public void onResponse(Call<ArrayList<Messages>> call, Response<ArrayList<Messages>> response) {

                // 200 fills the list, 404 shows the no-saved-messages screen, 599 the internet
                // error and 408 the timeout. 401 shows either access denied or login expired, and
                // 500 or any other code shows the generic server error.
                int statusCode = response.code();
                if(statusCode == 200){
                    populateList(response.body());
                }
                else if(statusCode == 500){
                    ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                }
                else if(statusCode == 404){
                    ErrorManager.showNoSavedError(getActivity(), buildScenario, getString(R.string.no_messages_found));
                }
                else if(statusCode == 599){
                    ErrorManager.showInternetError(getActivity(), buildScenario);
                }
                else if(statusCode == 401){
                    // A 401 whose error text contains the API-access phrase is shown as access
                    // denied; any other 401 is treated as an expired login.
                    if(response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null
                            && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                        ErrorManager.showAccessDenied(getActivity(), buildScenario);
                    }
                    else{
                        ErrorManager.showLoginExpired(getActivity());
                    }
                }
                else if(statusCode == 408){
                    ErrorManager.showTimeoutError(getActivity(), true, buildScenario);
                }
                else{
                    ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                }

                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<Messages>> call, Throwable t) {
                call.cancel();
                // A transport failure with no HTTP response is shown as the generic server error.
                ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                loading = false;
            }
        });
        loading = true;
    }

    // Store messages
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only a non-empty list is saved, so an empty or missing list makes the recreated fragment
        // fetch again.
        if (messageList != null && messageList.size() > 0)
            outState.putSerializable(MESSAGE_LIST, messageList);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDetach() {
        // Cancel the pending request and its delayed start
        handler.removeCallbacksAndMessages(null);
        if(null != getMessagesCallback)
            getMessagesCallback.cancel();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != getMessagesCallback)
            getMessagesCallback.cancel();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Forwards the selection first, then marks the row as checked.
        onMessageSelected(createItemBundle(position));

        setMessageChecked(position);
    }

    /**
     * Clears the checked flag on every message in the full list, then sets it on the clicked row's
     * item and redraws. For example, clicking position 2 leaves only that item checked. Filtered
     * rows are the same objects as those in messageList.
     */
    private void setMessageChecked(int position){

        for(int i = 0 ; i < messageList.size() ; i++){
            messageList.get(i).setChecked(false);
        }

        // Show the current selected one as checked
        Messages messages = (Messages) listView.getItemAtPosition(position);
        messages.setChecked(true);
        ((SavedMessageListAdapter)getListAdapter()).notifyDataSetChanged(); // Force list to redraw itself
    }

    /**
     * Overwrites buildScenario.message with a new Message holding the clicked message's id and
     * name, taken from the search list while a filter is active. For example, position 0 under
     * search is the first match, not the first saved message. The shared scenario object is
     * changed in place, so each click replaces the previous selection.
     */
    private Bundle createItemBundle(int position){
        Bundle arguments = new Bundle();

        buildScenario.message = new Message(true);
        if(search) {
            buildScenario.message.messageCreated = new MessageCreated(messageSearchList.get(position).mId, messageSearchList.get(position).mName);
        }
        else{
            buildScenario.message.messageCreated = new MessageCreated(messageList.get(position).mId, messageList.get(position).mName);
        }
        // These keys reach the details fragment as its arguments through the host's
        // onMessageSelected.
        arguments.putSerializable("Scenario", buildScenario);
        arguments.putString("Previous Activity", "Retrieve Message");
        arguments.putInt("Position", position);
        return arguments;
    }

    // Menu Options
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_message, menu);
        SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search view is the action view of the search menu item, and its listener is attached
        // each time the menu is created.
        searchView =(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_messages));
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // In two-pane mode the field stays expanded instead of collapsing to an icon.
        if (mTwoPane)
            searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.message_name));

        setSearchViewMaxLength(searchView);
        // Starts as an empty list so that clear() in the listeners has a list to act on before the
        // first query.
        messageSearchList = new ArrayList<>();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                messageSearchList.clear();
                listView.setVisibility(View.VISIBLE);
                noMessagesRelativeLayout.setVisibility(View.GONE);

                // An empty submit only drops the search flag and leaves the adapter as it is. A
                // non-empty submit filters the list and, through select=true, opens the first
                // match in two-pane mode.
                if (query.equals("")) {
                    search = false;
                    searchView.clearFocus();
                } else {
                    search = true;
                    messageSearchList = getSearchResults(messageList, query);
                    isMessageSearchListEmpty(messageSearchList, query, true);
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                messageSearchList.clear();
                listView.setVisibility(View.VISIBLE);
                noMessagesRelativeLayout.setVisibility(View.GONE);

                // Typing filters live without selecting anything; clearing the text puts the full
                // list back into the adapter, creating an adapter if none exists.
                if (newText.length() > 0) {
                    search = true;
                    messageSearchList = getSearchResults(messageList, newText);
                    isMessageSearchListEmpty(messageSearchList, newText, false);

                } else {
                    search = false;

                    if(getListAdapter() == null)
                        setListAdapter(new SavedMessageListAdapter(getActivity(), messageList));
                    else
                        ((SavedMessageListAdapter) getListAdapter()).setItems(messageList);
                    ((SavedMessageListAdapter) getListAdapter()).notifyDataSetChanged();
                }
                // Returning false lets the SearchView also perform its default handling for the
                // change.
                return false;
            }
        });
        // Ties the search view to the host activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (mTwoPane) {
            // In two-pane mode the search item stays hidden and disabled until showSearch becomes
            // true.
            menu.findItem(R.id.action_search_messages).setEnabled(showSearch).setVisible(showSearch);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_messages:
                getActivity().onSearchRequested();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(getActivity());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setSearchViewMaxLength(SearchView searchView) {

        // Looks up the search text field only when the search plate is present, then caps input at
        // 90 characters.
        if (searchView.findViewById(R.id.search_plate) != null) {
            TextView searchText = searchView.findViewById(R.id.search_src_text);
            if (null != searchText) {
                int maxLength = 90;
                searchText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        }
    }


    // Search for messages specific to search query
    private ArrayList<Messages> getSearchResults(ArrayList<Messages> searchList, String query){

        ArrayList<Messages> filteredList = new ArrayList<Messages>();
        for (int i = 0; i < searchList.size(); i++) {
            // Case-insensitive substring match on the name using the default locale; for example,
            // the query "Fire" matches "Wildfire drill". An empty source list or no match yields
            // an empty list.
            if (searchList.get(i).mName.toLowerCase(Locale.getDefault()).contains(query.toLowerCase()))
                filteredList.add(searchList.get(i));
        }
        return filteredList;
    }

    // Check filtered list isn't empty
    private void isMessageSearchListEmpty(List<Messages> messageSearchList, String query, boolean select){

        // if no message fits search criteria
        if (messageSearchList.isEmpty()) {
            // With no match, the list is hidden and the empty layout shows the query appended to
            // the message text.
            listView.setVisibility(View.GONE);
            noMessagesRelativeLayout.setVisibility(View.VISIBLE);
            noMessagesTextView.setText(getString(R.string.no_messages_found_match) + query + ".");
        }
        // There are messages -> display search results
        else {
            // When no adapter exists yet, a new one is bound to the field messageSearchList, which
            // the callers have just set to this same list.
            if (listView.getAdapter() == null)
                setListAdapter(new SavedMessageListAdapter(getActivity(), this.messageSearchList));
            else
                ((SavedMessageListAdapter) getListAdapter()).setItems(messageSearchList);
            ((SavedMessageListAdapter) getListAdapter()).notifyDataSetChanged();

            // Only a submit in two-pane mode opens the first result, so the details pane follows
            // the filter.
            if(select){
                if (mTwoPane) {
                    listView.performItemClick(getListAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
                }
            }
        }
    }

    // Inform activity details are ready to be replaced
    @Override
    public void onMessageSelected(Bundle arguments) {
        // Does nothing when the host does not implement the interface.
        if (null != mOnMessageSelectedListener) {
            mOnMessageSelectedListener.onMessageSelected(arguments);
        }
    }

    // Get passed intent
    private void getBuildScenarioObject(Bundle savedInstanceState){

        // Prefers a scenario saved under BuildScenario and falls back to the activity's Scenario
        // intent extra.
        if(savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
            if(buildScenario == null)
                buildScenario = (BuildScenario) getActivity().getIntent().getExtras().getSerializable("Scenario");
        }
        else{
            buildScenario = (BuildScenario) getActivity().getIntent().getExtras().getSerializable("Scenario");
        }
    }


    /**
     * Shows the progress UI and hides the message list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, Context context) {

        if (!this.isDetached() || !this.isRemoving()) {

            // Hiding the spinner means data has arrived, so the action bar hidden in onViewCreated
            // is shown again and search is allowed.
            if(!show) {

                AppCompatActivity mActivity = (AppCompatActivity)context;

                // Show the action bar again
                if(null != mActivity.getSupportActionBar())
                    mActivity.getSupportActionBar().show();

                showSearch = true;
            }

            // Both views are looked up in the activity; the list found is the one with the
            // platform list id.
            progressBarView = ((Activity)context).findViewById(R.id.adv_message_status);
            savedMessagesView = ((Activity)context).findViewById(android.R.id.list);
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // Cross-fades over the platform's short duration: the spinner goes to alpha 1 or 0
                // and the list to the opposite. Each end listener then sets the final visibility
                // so the faded-out view also stops taking space.
                int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

                progressBarView.setVisibility(View.VISIBLE);
                progressBarView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });

                savedMessagesView.setVisibility(View.VISIBLE);
                savedMessagesView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        savedMessagesView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                savedMessagesView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void populateList(ArrayList<Messages> messages){

        if (!this.isDetached() || !this.isRemoving()) {

            // The adapter wraps this list directly, so the displayed rows are the same objects
            // that setMessageChecked updates.
            messageList = messages;
            SavedMessageListAdapter adapter = new SavedMessageListAdapter(getActivity(), messages);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
            showProgress(false, getActivity());

            // In two-pane mode the first message opens right away, so the details pane is filled.
            if (mTwoPane) {
                listView.performItemClick(getListAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
            }
        }
    }

    /**
     * Called by the host after another screen returns an updated scenario; later clicks then carry
     * that scenario.
     */
    public void setBuildScenario(BuildScenario buildScenario){
        this.buildScenario = buildScenario;
    }
}
