/*
 * Shows a paged, scrollable list of contact statistics for one launch, for voice, SMS or email
 * contacts, fetched from a Retrofit API in pages of take rows sorted by last name. onCreate reads
 * the launch ID and contact type from the intent extras, adds a scroll listener that asks for the
 * next page when the last row comes into view, and loads the first page. Each response goes to
 * populateList or populateSearchList, or to showErrorMessage for any other status. The search view
 * swaps the recycler's adapter to a separate search list with its own offset and end flag, and
 * clearing the query swaps back. The loading flag is set before each request and cleared by every
 * callback except a cancelled one, so scrolling never sends a second request while one is out; a
 * trailing null entry in the list on screen serves as the footer row while a later page loads.
 */
package com.selnevia.coderednext.statistics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.adapters.ItemDecoration;
import com.selnevia.coderednext.adapters.RecyclerItemClickListener;
import com.selnevia.coderednext.adapters.StatisticsContactsAdapter;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.StatContact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsStatistics extends AppCompatActivity {

    /**
     * Each of these three fields holds the latest request for one channel, whether it is a
     * full-list page or a search page. Each new request overwrites its field, so cancelCallbacks
     * can reach whichever request is in flight.
     */
    private Call<ArrayList<StatContact>> phoneStatsContactListCallback;
    private Call<ArrayList<StatContact>> smsStatsContactListCallback;
    private Call<ArrayList<StatContact>> emailStatsContactListCallback;

    /**
     * Built once in onCreate and used by every request method below.
     */
    private APIInterface apiInterface;

    /**
     * Created by the first populateList call. It is the same list object the full-list adapter
     * wraps, so adding rows and notifying the adapter updates the screen. While a later page loads
     * it ends with a null footer entry.
     */
    private ArrayList<StatContact> statContactsList;

    /**
     * Comes from the "ContactType" extra and is compared, ignoring case, with "voice", "sms" and
     * "email" to choose endpoints, detail dialogs and the search hint. Any other value makes
     * getList and searchContacts send no request.
     */
    private String contactType;

    /**
     * loading is true from the start of a request until its answer is handled. fullList and
     * searchFullList stop paging once a short first page or a later 404 shows that no rows remain.
     * search tells which list is on screen. footerAdded records whether a null footer row is
     * present, so it is removed at most once.
     */
    private boolean loading, fullList, searchFullList, search, footerAdded;

    /**
     * skip and searchSkip are the offsets of the next page for the full list and the search list.
     * Both start at 0 and grow by take after each page that is added.
     */
    private int take, skip, searchSkip;

    /**
     * Comes from the "LaunchID" extra and is the first argument of every endpoint call.
     */
    private int launchID;

    private RecyclerView mRecyclerView;

    /**
     * Wraps statContactsList. The detail dialogs also use it to turn status and disposition values
     * into text.
     */
    private StatisticsContactsAdapter fullListAdapter;
    /**
     * Wraps statContactsSearchList. onQueryTextSubmit resets it to null, so the first result page
     * of each new search creates a fresh adapter.
     */
    private StatisticsContactsAdapter searchAdapter;

    /**
     * Set in onCreateOptionsMenu. showErrorMessage also uses it to clear the query when a search
     * finds nothing.
     */
    private SearchView searchView;

    /**
     * Rows of the current search. populateSearchList creates the list, and each submitted query
     * sets it back to null.
     */
    private ArrayList<StatContact> statContactsSearchList;
    /**
     * The last non-empty query that was submitted. The scroll listener reuses it to fetch further
     * pages of the same search.
     */
    private String searchQuery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_stats);
        // Every list and search request below goes through this interface.
        apiInterface = APIClient.getClient().create(APIInterface.class);
        skip = 0;
        searchSkip = 0;
        take = 10;
        loading = false;
        // With every flag false, no request is running, neither list is complete, the full list is
        // on screen and no footer row exists.
        fullList = searchFullList = search = footerAdded = false;

        // Must run before getList, because contactType picks the endpoint and launchID is sent
        // with every request.
        getBundleArgs(getIntent().getExtras());
        if (getSupportActionBar() != null) {
            // The action bar stays hidden until the first page arrives. showProgress(false) shows
            // it again.
            getSupportActionBar().hide();
        }

        mRecyclerView = findViewById(R.id.contactList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // The scroll listener below reads its child count, item count and first visible position.
        mRecyclerView.setLayoutManager(layoutManager);
        // Layouts shown as a dialog request pages of 20 instead of 10. The offsets advance by the
        // same page size.
        if (getResources().getBoolean(R.bool.show_as_dialog)) {
            take = 20;
        }
        ItemDecoration itemDecoration = new ItemDecoration(this, R.drawable.divider);
        mRecyclerView.addItemDecoration(itemDecoration);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // The end is reached when the visible row count plus the first visible index
                // reaches the item count. Example: 10 rows, first visible index 4 and 6 rows shown
                // gives 6 + 4 = 10, so the next page is requested. loading blocks a second request
                // while one is out, and the end flags stop requests once no rows remain.
                if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    if (search) {
                        if (!searchFullList) {
                            loading = true;
                            // The footer row is added before the request so a spinner shows at the
                            // bottom. The populate methods or a 404 remove it again.
                            showFooterProgress(true);
                            searchContacts(searchQuery);
                        }
                    } else {
                        if (!fullList) {
                            loading = true;
                            showFooterProgress(true);
                            getList();
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Returns early if position is -1 (no item under the touch) or past the
                        // current list. The check runs against the list that search currently
                        // selects. The null footer row of a page still loading opens nothing.
                        StatContact statContact;
                        if (search) {
                            if (position == -1 || position > statContactsSearchList.size()) {
                                return;
                            }
                            statContact = statContactsSearchList.get(position);
                        } else {
                            if (position == -1 || position > statContactsList.size()) {
                                return;
                            }
                            statContact = statContactsList.get(position);
                        }
                        if (statContact == null) {
                            return;
                        }

                        // Voice and SMS contacts, and any type other than email, open the phone
                        // dialog.
                        if (!contactType.equalsIgnoreCase("email")) {
                            showPhoneContactDetails(statContact);
                        } else {
                            showEmailContactDetails(statContact);
                        }
                    }
                })
        );

        showProgress(true);
        getList();
    }

    /**
     * Builds a dialog from the phone detail layout, fills its rows from statContact and hides the
     * rows whose value is null. Because setCancelable(false) ignores back and outside taps, only
     * the close button dismisses it.
     */
    private void showPhoneContactDetails(StatContact statContact) {
        final Dialog contactDetailsDialog = new Dialog(this);
        contactDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactDetailsDialog.setContentView(R.layout.statistics_contact_phone_detail);
        contactDetailsDialog.setCancelable(false);

        TextView nameTextView = contactDetailsDialog.findViewById(R.id.nameTextView);
        TextView addressTextView = contactDetailsDialog.findViewById(R.id.addressTextView);
        TextView phoneNumberTextView = contactDetailsDialog.findViewById(R.id.phoneNumberTextView);
        TextView dateTextView = contactDetailsDialog.findViewById(R.id.dateTextView);
        TextView dispositionTextView = contactDetailsDialog.findViewById(R.id.dispositionTextView);
        TextView callLengthTextView = contactDetailsDialog.findViewById(R.id.callLengthTextView);
        TextView keysPressedTextView = contactDetailsDialog.findViewById(R.id.keyPressedTextView);

        nameTextView.setText(statContact.getFirstName() + " " + statContact.getLastName());
        dateTextView.setText(statContact.getDate());
        if (statContact.getAddress() != null) {
            addressTextView.setText(statContact.getAddress());
        } else {
            addressTextView.setVisibility(View.GONE);
        }
        // Voice contacts show their phone number and SMS contacts their SMS number. The row is
        // hidden when the matching number is null.
        if ((contactType.equalsIgnoreCase("voice") && statContact.getPhoneNumber() != null)
        || (contactType.equalsIgnoreCase("sms") && statContact.getSmsNumber() != null)) {
            String phoneNumber = contactType.equalsIgnoreCase("voice") ? statContact.getPhoneNumber()
                    : statContact.getSmsNumber();
            // The country of the device's current locale is the default region for numbers that
            // have no country code.
            phoneNumberTextView.setText(formatPhoneNumber(phoneNumber, getResources().getConfiguration().locale.getCountry()));
        } else {
            phoneNumberTextView.setVisibility(View.GONE);
        }

        // Only voice contacts that were called have keys pressed, disposition and call length.
        // The others reuse the disposition row for a status line and hide call length.
        if (contactType.equalsIgnoreCase("voice") && statContact.getDisposition() != null) {
            if (statContact.getKeysPressed() != null) {
                keysPressedTextView.setText(getString(R.string.keys_pressed) + ": " + statContact.getKeysPressed());
            } else {
                keysPressedTextView.setVisibility(View.GONE);
            }
            // The adapter turns the raw disposition into its display text.
            dispositionTextView.setText(fullListAdapter.convertDisposition(statContact.getDisposition()));
            callLengthTextView.setText(getString(R.string.call_length) + ": " + statContact.getCallLength());
        } else {
            dispositionTextView.setText(getString(R.string.status) + ": " + fullListAdapter.convertStatus(statContact.getStatus()));
            callLengthTextView.setVisibility(View.GONE);
        }

        contactDetailsDialog.show();
        Button closeButton = contactDetailsDialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDetailsDialog.dismiss();
            }
        });
    }

    /**
     * Builds the email detail dialog the same way as the phone dialog: rows with null values are
     * hidden, and only the close button dismisses it.
     */
    private void showEmailContactDetails(StatContact statContact) {
        final Dialog contactDetailsDialog = new Dialog(this);
        contactDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactDetailsDialog.setContentView(R.layout.statistics_contact_email_detail);
        contactDetailsDialog.setCancelable(false);

        TextView nameTextView = contactDetailsDialog.findViewById(R.id.nameTextView);
        TextView emailTextView = contactDetailsDialog.findViewById(R.id.emailTextView);
        TextView dateTextView = contactDetailsDialog.findViewById(R.id.dateTextView);
        TextView statusTextView = contactDetailsDialog.findViewById(R.id.statusTextView);
        TextView emailConfirmationTextView = contactDetailsDialog.findViewById(R.id.emailConfirmationTextView);
        TextView emailConfirmationDateTextView = contactDetailsDialog.findViewById(R.id.emailConfirmationDateTextView);

        nameTextView.setText(statContact.getFirstName() + " " + statContact.getLastName());
        dateTextView.setText(statContact.getDate());
        if (statContact.getEmailAddress() != null) {
            emailTextView.setText(statContact.getEmailAddress());
        } else {
            emailTextView.setVisibility(View.GONE);
        }
        // The status row is always shown, using the adapter's status conversion.
        statusTextView.setText(getString(R.string.status) + ": " + fullListAdapter.convertStatus(statContact.getStatus()));
        // The boolean confirmation flag becomes the localized yes or no string.
        emailConfirmationTextView.setText(getString(R.string.email_confirmation) + ": "
                + getString(statContact.isEmailConfirmation() ? R.string.yes : R.string.no));
        if (statContact.getEmailConfirmationDate() != null) {
            emailConfirmationDateTextView.setText(statContact.getEmailConfirmationDate());
        } else {
            emailConfirmationDateTextView.setVisibility(View.GONE);
        }

        contactDetailsDialog.show();
        Button closeButton = contactDetailsDialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDetailsDialog.dismiss();
            }
        });
    }

    /**
     * Parses the number with libphonenumber, using locale as the default region, and returns it in
     * national format. Example: "+1 212 555 0100" with region "US" gives "(212) 555-0100". A
     * number that cannot be parsed comes back unchanged. If either argument is null,
     * orgPhoneNumber is returned as given.
     */
    private String formatPhoneNumber(String orgPhoneNumber, String locale) {
        String formattedPhoneNumber = null;
        if (orgPhoneNumber != null && locale != null) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                final Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(orgPhoneNumber,
                        locale);
                formattedPhoneNumber = phoneNumberUtil.format(phoneNumber,
                        PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException npe) {
                // The parse error is printed only in developer mode. The user still sees the raw
                // number.
                if (CodeNext.DEVELOPER_MODE) {
                    npe.printStackTrace();
                }
                return orgPhoneNumber;
            }
        }


        return formattedPhoneNumber != null ? formattedPhoneNumber : orgPhoneNumber;
    }

    /**
     * Sends the request for the next full-list page, at offset skip, to the endpoint for
     * contactType. If okClientExist reports no shared HTTP client, the same dispatch runs after
     * 1000 ms on a Handler; otherwise it runs at once.
     */
    private void getList() {
        // Set here as well as in the scroll listener, so the first call from onCreate also blocks
        // requests triggered by scrolling.
        loading = true;
        if (!okClientExist()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (contactType.equalsIgnoreCase("voice")) {
                        getPhoneContactsList();
                    } else if (contactType.equalsIgnoreCase("sms")) {
                        getSmsContactsList();
                    } else if (contactType.equalsIgnoreCase("email")) {
                        getEmailContactsList();
                    }
                }
            }, 1000);
        } else {
            if (contactType.equalsIgnoreCase("voice")) {
                getPhoneContactsList();
            } else if (contactType.equalsIgnoreCase("sms")) {
                getSmsContactsList();
            } else if (contactType.equalsIgnoreCase("email")) {
                getEmailContactsList();
            }
        }
    }

    /**
     * Returns whether the application's shared okClient is set. When it is not, this calls
     * RetroFitAdapter.getRetroInterface(false, this) and returns false, and the callers then wait
     * 1000 ms before sending.
     */
    private boolean okClientExist() {
        CodeNext app = CodeNext.getInstance();
        if (app.okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else {
            return true;
        }
    }

    /**
     * When the bundle is null, both fields are left as they are.
     */
    private void getBundleArgs(Bundle bundle) {
        if (bundle != null) {
            launchID = bundle.getInt("LaunchID");
            contactType = bundle.getString("ContactType");
        }
    }

    /**
     * Cross-fades the full-screen spinner and the contact list. true fades the spinner in and the
     * list out, and false does the reverse. Hiding the spinner also shows the action bar that
     * onCreate hid. In search mode the spinner label is set to the searching text.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (!show && getSupportActionBar() != null) {
            getSupportActionBar().show();
        }

        if (search) {
            TextView progressText = findViewById(R.id.progressText);
            progressText.setText(getString(R.string.searching));
        }

        final View progressBarView = findViewById(R.id.search_stats_status);
        final View recyclerView = findViewById(R.id.contactList);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Both views are made visible before their fades so the alpha change can be seen. Each
            // end listener then sets the view that faded out to GONE.
            progressBarView.setVisibility(View.VISIBLE);
            progressBarView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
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

    /**
     * Adds or removes the null footer row at the end of whichever list search selects. Removal
     * drops the last element, so it relies on the footer still being last. Example: with 20 rows,
     * showing appends index 20 and reports an insert at 20; hiding removes it and reports a
     * removal at 20. When footerAdded is false, hiding does nothing.
     */
    public void showFooterProgress(boolean show) {
        if (show) {
            footerAdded = true;
            if (search) {
                statContactsSearchList.add(null);
                searchAdapter.notifyItemInserted(statContactsSearchList.size() - 1);
            } else {
                statContactsList.add(null);
                fullListAdapter.notifyItemInserted(statContactsList.size() - 1);
            }
        }
        else if (footerAdded) {
            footerAdded = false;
            if (search) {
                statContactsSearchList.remove(statContactsSearchList.size() - 1);
                searchAdapter.notifyItemRemoved(statContactsSearchList.size());
            } else {
                statContactsList.remove(statContactsList.size() -1);
                fullListAdapter.notifyItemRemoved(statContactsList.size());
            }
        }
    }


    /**
     * Requests one page of voice contacts at offset skip, take rows long, sorted by last name
     * ascending. A 200 with a body is appended by populateList, and any other answer goes to
     * showErrorMessage. A transport failure shows the generic server error.
     */
    private void getPhoneContactsList() {

        phoneStatsContactListCallback = apiInterface.phoneStatsContacts(launchID, skip,
                take, "lastname asc");
        phoneStatsContactListCallback.enqueue(new Callback<ArrayList<StatContact>>() {
            @Override
            public void onResponse(Call<ArrayList<StatContact>> call, Response<ArrayList<StatContact>> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200 && response.body() != null) {
                    populateList(response.body(), false);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<StatContact>> call, Throwable t) {
                // Cancelled calls end here without a message, and loading is left as it is.
                // cancelCallbacks produces these when the screen closes or the list changes.
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(ContactsStatistics.this, false, true, null);
                loading = false;
            }
        });
    }

    /**
     * Same flow as getPhoneContactsList, against the SMS list endpoint.
     */
    private void getSmsContactsList() {

        smsStatsContactListCallback = apiInterface.smsStatsContacts(launchID, skip,
                take, "lastname asc");
        smsStatsContactListCallback.enqueue(new Callback<ArrayList<StatContact>>() {
            @Override
            public void onResponse(Call<ArrayList<StatContact>> call, Response<ArrayList<StatContact>> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200) {
                    populateList(response.body(), false);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<StatContact>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(ContactsStatistics.this, false, true, null);
                loading = false;
            }
        });
    }

    /**
     * Same flow as getPhoneContactsList, against the email list endpoint.
     */
    private void getEmailContactsList() {

        emailStatsContactListCallback = apiInterface.emailStatsContacts(launchID, skip,
                take, "lastname asc");
        emailStatsContactListCallback.enqueue(new Callback<ArrayList<StatContact>>() {
            @Override
            public void onResponse(Call<ArrayList<StatContact>> call, Response<ArrayList<StatContact>> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200) {
                    populateList(response.body(), false);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<StatContact>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(ContactsStatistics.this, false, true, null);
                loading = false;
            }
        });
    }

    /**
     * Turns a failed status into a message screen or, for a 404, into the end of paging.
     */
    private void showErrorMessage(ResponseBody responseBody, int statusCode) {
        // A 401 whose body text contains the API-access message leads to the access-denied screen.
        // Any other 401, including one with no body, is treated as an expired login.
        if (statusCode == 401) {
            if (responseBody != null) {
                if (responseBody.byteStream() != null) {
                    String errorMessage = ErrorManager.errorText(responseBody);
                    if (errorMessage != null && errorMessage.contains(
                            "Your account does not have access to the API feature.")) {
                        ErrorManager.showAccessDenied(this, new BuildScenario());
                    } else {
                        ErrorManager.showLoginExpired(this);
                    }
                    return;
                }
            }
            ErrorManager.showLoginExpired(this);
        } else if (statusCode == 404) {
            if (search) {
                // searchSkip >= 10 means at least one search page was already added. In that case
                // the 404 only removes the footer and stops paging, and the results stay on
                // screen.
                if (searchSkip >= 10) {
                    showFooterProgress(false);
                    setSearchFullList(true);
                } else {
                    // Clearing the query text below triggers the text-change listener, which
                    // returns to the full list.
                    ErrorManager.showCustomError(this, false, getString(R.string.error_no_search_results));
                    showProgress(false);
                    searchView.setQuery("", true);
                }
            } else {
                // Example: after a first page of 10, skip is 10, so a 404 for offset 10 removes
                // the footer and sets fullList. A 404 at offset 0 shows the no-contacts error
                // instead.
                if (skip >= 10) {
                    showFooterProgress(false);
                    setFullList(true);
                } else {
                    ErrorManager.showCustomError(this, true, getString(R.string.no_contacts));
                }
            }
        } else if (statusCode == 599) {
            // 599 is handled as a lost connection and 408 as a timeout. A 500 and every status not
            // listed here show the generic server error.
            ErrorManager.showInternetError(this, new BuildScenario());
        } else if (statusCode == 500) {
            ErrorManager.show500Error(this, false, true, null);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(this, true, new BuildScenario());
        } else {
            ErrorManager.show500Error(this, false, true, null);
        }
    }

    /**
     * Adds a page to the full list. With finishedSearch true it only restores the full list after a
     * search is cleared: it neither marks the list complete nor advances skip.
     */
    private void populateList(ArrayList<StatContact> updateList, boolean finishedSearch) {
        if (statContactsList == null) {
            statContactsList = new ArrayList<>();
        }

        // skip >= 10 marks a later page, so only the footer row is removed. On the first page the
        // full-screen spinner is hidden instead, and a first page of fewer than 10 rows already
        // holds every contact. Example: a first page of 7 rows sets fullList, and scrolling never
        // asks for offset 10.
        if (skip >= 10) {
            showFooterProgress(false);
        } else {
            showProgress(false);
            if (updateList.size() < 10 && !finishedSearch) {
                setFullList(true);
            }
        }

        // The footer was removed above, so the new rows follow the last real row.
        statContactsList.addAll(updateList);

        // The adapter is created once, on the first page, and wraps the same list object, so later
        // pages only need a notify.
        if (fullListAdapter == null) {
            fullListAdapter = new StatisticsContactsAdapter(this, statContactsList,
                    contactType.equalsIgnoreCase("voice"));
            mRecyclerView.setAdapter(fullListAdapter);
        }

        // Every row is redrawn after each page, including the empty page used to refresh the list
        // when a search is cleared.
        fullListAdapter.notifyDataSetChanged();

        // skip moves take per page. Example: with pages of 10, after the first and second pages it
        // is 10, then 20.
        if (!finishedSearch) {
            skip += take;
        }
    }

    /**
     * Same paging rules as populateList, applied to the search list and searchSkip.
     */
    private void populateSearchList(ArrayList<StatContact> searchList) {
        if (statContactsSearchList == null) {
            statContactsSearchList = new ArrayList<>();
        }

        // Example: a first search page of 4 rows sets searchFullList, so scrolling in search mode
        // sends no further request.
        if (searchSkip >= 10) {
            showFooterProgress(false);
        } else {
            showProgress(false);
            if (searchList.size() < 10) {
                setSearchFullList(true);
            }
        }

        statContactsSearchList.addAll(searchList);

        if (searchAdapter == null) {
            searchAdapter = new StatisticsContactsAdapter(this, statContactsSearchList,
                    contactType.equalsIgnoreCase("voice"));
            // setAdapter puts the search results on screen in place of the full list.
            mRecyclerView.setAdapter(searchAdapter);
        }

        searchAdapter.notifyDataSetChanged();

        // Advances even after the first page. A new submit resets it to 0.
        searchSkip += take;
    }

    private void setFullList(boolean fullList) {
        this.fullList = fullList;
    }

    private void setSearchFullList(boolean searchFullList) {
        this.searchFullList = searchFullList;
    }

    /**
     * Cancels the last request of each channel so no response arrives after the activity finishes
     * or after the user switched between the full list and a search.
     */
    private void cancelCallbacks() {
        if (phoneStatsContactListCallback != null) {
            phoneStatsContactListCallback.cancel();
        }
        if (smsStatsContactListCallback != null) {
            smsStatsContactListCallback.cancel();
        }
        if (emailStatsContactListCallback != null) {
            emailStatsContactListCallback.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels the requests in flight and closes the screen without calling the default
        // handler.
        cancelCallbacks();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen edit field in
        // landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (contactType.equalsIgnoreCase("email")) {
            searchView.setQueryHint(getString(R.string.email));
        } else {
            searchView.setQueryHint(getString(R.string.phone_number));
        }

        setSearchViewMaxLength(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // A page of either list still loading is cancelled and its footer removed, so its
                // late answer cannot land in the new search.
                cancelCallbacks();
                showFooterProgress(false);
                if (statContactsSearchList != null) {
                    statContactsSearchList.clear();
                }
                searchAdapter = null;
                statContactsSearchList = null;
                searchSkip = 0;

                // An empty submitted query leaves search mode without sending a request. Any other
                // query starts a new search at offset 0 behind the full-screen spinner.
                search = !query.equalsIgnoreCase("");
                if (!query.equalsIgnoreCase("")) {
                    searchQuery = query;
                    showProgress(true);
                    setSearchFullList(false);
                    searchContacts(query);
                }

                // clearFocus hides the keyboard. Returning false lets the SearchView also run its
                // default submit handling.
                searchView.clearFocus();
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                if (newText.equalsIgnoreCase("")) {
                    // A search page still loading is cancelled with its footer or spinner, so it
                    // neither lands in nor hides a row of the full list.
                    if (search) {
                        cancelCallbacks();
                        showFooterProgress(false);
                        showProgress(false);
                        loading = false;
                    }
                    search = false;
                    // The full-list adapter goes back on screen. populateList with no rows then
                    // only refreshes it, hiding the spinner if no page had loaded yet.
                    mRecyclerView.setAdapter(fullListAdapter);
                    populateList(new ArrayList<StatContact>(), true);
                    // Reset so the next search can page again.
                    setSearchFullList(false);
                }
                return false;
            }
        });
        // setSearchableInfo gives the view the searchable configuration registered for this
        // activity's component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    /**
     * Same client check and 1000 ms delay as getList, but for the search endpoint at offset
     * searchSkip.
     */
    private void searchContacts(final String searchString) {
        loading = true;
        if (!okClientExist()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (contactType.equalsIgnoreCase("voice")) {
                        getPhoneSearchContactsList(searchString);
                    } else if (contactType.equalsIgnoreCase("sms")) {
                        getSmsSearchContactsList(searchString);
                    } else if (contactType.equalsIgnoreCase("email")) {
                        getEmailSearchContactsList(searchString);
                    }
                }
            }, 1000);
        } else {
            if (contactType.equalsIgnoreCase("voice")) {
                getPhoneSearchContactsList(searchString);
            } else if (contactType.equalsIgnoreCase("sms")) {
                getSmsSearchContactsList(searchString);
            } else if (contactType.equalsIgnoreCase("email")) {
                getEmailSearchContactsList(searchString);
            }
        }
    }

    /**
     * Requests one page of voice search results for searchString at offset searchSkip. Results go
     * to populateSearchList and errors to showErrorMessage. It shares the voice Call field with
     * the full-list request, so cancelCallbacks covers both.
     */
    private void getPhoneSearchContactsList(String searchString) {

        phoneStatsContactListCallback = apiInterface.phoneSearchStatsContacts(launchID, searchSkip,
                take, "lastname asc", searchString);
        phoneStatsContactListCallback.enqueue(new Callback<ArrayList<StatContact>>() {
            @Override
            public void onResponse(Call<ArrayList<StatContact>> call, Response<ArrayList<StatContact>> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200) {
                    populateSearchList(response.body());
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<StatContact>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(ContactsStatistics.this, false, true, null);
                loading = false;
            }
        });
    }

    /**
     * Same flow as getPhoneSearchContactsList, against the SMS search endpoint.
     */
    private void getSmsSearchContactsList(String searchString) {

        smsStatsContactListCallback = apiInterface.smsSearchStatsContacts(launchID, searchSkip,
                take, "lastname asc", searchString);
        smsStatsContactListCallback.enqueue(new Callback<ArrayList<StatContact>>() {
            @Override
            public void onResponse(Call<ArrayList<StatContact>> call, Response<ArrayList<StatContact>> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200) {
                    populateSearchList(response.body());
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<StatContact>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(ContactsStatistics.this, false, true, null);
                loading = false;
            }
        });
    }

    /**
     * Same flow as getPhoneSearchContactsList, against the email search endpoint. Success is
     * decided by the 200 status alone.
     */
    private void getEmailSearchContactsList(String searchString) {

        emailStatsContactListCallback = apiInterface.emailSearchStatsContacts(launchID, searchSkip,
                take, "lastname asc", searchString);
        emailStatsContactListCallback.enqueue(new Callback<ArrayList<StatContact>>() {
            @Override
            public void onResponse(Call<ArrayList<StatContact>> call, Response<ArrayList<StatContact>> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    populateSearchList(response.body());
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<ArrayList<StatContact>> call, Throwable t) {
                if (call.isCanceled())
                    return;
                call.cancel();
                ErrorManager.show500Error(ContactsStatistics.this, false, true, null);
                loading = false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;
            case android.R.id.home:
                cancelCallbacks();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caps query input at 90 characters by setting a length filter on the SearchView's text field.
     * setFilters replaces any filters already there. If the plate or text view is not found by
     * these IDs, nothing is limited.
     */
    private void setSearchViewMaxLength(SearchView searchView) {
        int maxLength = 90;

        View searchplate = searchView.findViewById(R.id.search_plate);
        if (searchplate != null) {
            TextView searchText = searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Requests still in flight are cancelled so none of their callbacks reach a destroyed
        // activity.
        cancelCallbacks();
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }
}
