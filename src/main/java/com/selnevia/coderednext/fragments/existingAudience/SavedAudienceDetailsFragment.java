/*
 * Shows one saved audience's details. It fires up to four API requests at once (map polygon,
 * all-call settings, contact counts, contact groups), waits until all four have reported, then
 * fills the cards and swaps the spinner for the details and the Next button. The polygon and
 * all-call requests run only when the app's flags allow them, and a skipped one still reports. The
 * first error wins: it cancels the other calls and shows a message in place of the details, or
 * hands the case to ErrorManager. From the details the user opens the map, the contact group list,
 * or goes on to build the message.
 */
package com.selnevia.coderednext.fragments.existingAudience;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.MessageControlCenter;
import com.selnevia.coderednext.buildNewScenario.SavedAudienceContactGroups;
import com.selnevia.coderednext.buildNewScenario.SavedAudienceMap;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.AllCall;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.ContactGroup;
import com.selnevia.coderednext.objects.Polygon;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the map row, the contact group row and the Next button, and
 * dispatches on the view id in onClick.
 */
public class SavedAudienceDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Checked before the requests start; setLoading clears it once all four reports are in.
     */
    private boolean loading = false;
    private View audienceDetailView;
    private View progressBarView;
    private BuildScenario buildScenario;
    private AudienceCounts audienceCounts;
    /**
     * Null after a 404, a failure or a request skipped by its flag, which makes
     * displayAudienceDetails hide the all-call card or the map row.
     */
    private AllCall allCall;
    private Polygon polygon;
    private TextView totalCountsTextView;
    private TextView emailCountTextView;
    private TextView phoneCountsTextView;
    private TextView textCountTextView;
    private TextView publicDataTextView;
    private TextView noAudienceTextView;
    private TextView contactGroupsTextView;
    private RelativeLayout mapRelativeLayout;
    private RelativeLayout contactGroupsRelativeLayout;
    private CardView allCallCardView;
    private RelativeLayout noAudienceRelativeLayout;
    private Button nextButton;
    /**
     * Null or empty makes displayAudienceDetails hide the contact group row.
     */
    private ArrayList<ContactGroup> contactGroups;
    /**
     * Copied from the host SavedAudiences. In setError it picks setErrorVisibility over showError
     * or ErrorManager, and it is passed on to the contact group screen as "Tablet".
     */
    private boolean mTwoPane;
    /**
     * Report counter that starts at 1. setLoading triggers display on the fourth report, when it
     * reads 4, and then resets it to 1.
     */
    private int counter = 1;
    /**
     * Set by the first error, or when the fragment detaches. Later errors are ignored, and the
     * details are never displayed for this load.
     */
    private boolean errorSet = false;
    private APIInterface apiInterface;
    /**
     * Handles to the requests, kept so that cancelCallbacks can cancel them; each stays null until
     * its request is first made.
     */
    private Call<Polygon> polygonCallback;
    private Call<AudienceCounts> countsCallback;
    private Call<AllCall> allCallCallback;
    private Call<ArrayList<ContactGroup>> contactGroupCallback;
    /**
     * Runs the one-second delayed start on the looper of the thread that built the fragment;
     * onDetach removes it so the requests don't start after the screen is gone.
     */
    private Handler handler = new Handler();

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be a SavedAudiences, or the cast throws ClassCastException.
        if (activity != null) {
            SavedAudiences audiences = (SavedAudiences) activity;
            mTwoPane = audiences.mTwoPane;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The screen is gone: the cancelled calls' failures are no error to show.
        errorSet = true;
        // Drops the delayed start posted in onViewCreated if it hasn't run yet.
        handler.removeCallbacksAndMessages(null);
        cancelCallbacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCallbacks();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One API proxy per fragment, built on the Retrofit instance returned by
        // APIClient.getClient().
        apiInterface = APIClient.getClient().create(APIInterface.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_saved_audience_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read again: a fragment brought back after a rotation attaches before the host sets it.
        mTwoPane = ((SavedAudiences) getActivity()).mTwoPane;
        // Must run before the name lookup and the requests below, since both read
        // buildScenario.savedAudience.
        getBuildScenarioObject(savedInstanceState);
        if (mTwoPane) {
            ((TextView) view.findViewById(R.id.title)).setText("");
        }

        TextView audienceNameTextView = view.findViewById(R.id.audience_name);
        TextView audienceStatusTextView = view.findViewById(R.id.audience_status_message);
        totalCountsTextView = view.findViewById(R.id.total_counts);
        emailCountTextView = view.findViewById(R.id.total_email_counts);
        phoneCountsTextView = view.findViewById(R.id.total_phone_counts);
        textCountTextView = view.findViewById(R.id.total_text_count);
        publicDataTextView = view.findViewById(R.id.public_data);
        contactGroupsTextView = view.findViewById(R.id.allCall_contact_groups);
        noAudienceTextView = view.findViewById(R.id.noAudienceTextView);
        allCallCardView = view.findViewById(R.id.allCallCardView);
        mapRelativeLayout = view.findViewById(R.id.mapRelativeLayout);
        contactGroupsRelativeLayout = view.findViewById(R.id.contactGroupRelativeLayout);
        noAudienceRelativeLayout = view.findViewById(R.id.noAudienceRelativeLayout);
        nextButton = view.findViewById(R.id.nextButton);
        mapRelativeLayout.setOnClickListener(this);
        contactGroupsRelativeLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The name is shown only when present, but the requests below read
        // savedAudience.audienceID unguarded, so savedAudience must be set.
        if (buildScenario.savedAudience != null && buildScenario.savedAudience.audienceName != null) {
            audienceNameTextView.setText(buildScenario.savedAudience.audienceName);
            audienceStatusTextView.setText(this.getString(R.string.loading) + buildScenario.savedAudience.audienceName + "...");
        }

        if (!loading) {
            showProgress(true, getActivity());
            // If CodeNext holds no okClient yet, okClientExist calls RetroFitAdapter and the loads
            // wait one second; otherwise they start at once. Either way, four reports reach
            // setLoading: one from each request callback, or one direct call for each disabled
            // flag.
            if (!okClientExist()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CodeNext app = CodeNext.getInstance();
                        // A disabled feature reports at once. For example, with the map off and
                        // all-call on, the counter goes from 1 to 2 here; the all-call, counts and
                        // contact group callbacks then take it to 3, then 4, and whichever arrives
                        // last triggers the display.
                        if (app.getFlag().map) {
                            getAudiencePolygonGeometry();
                        } else {
                            setLoading();
                        }
                        if (app.getFlag().allCall) {
                            getAudienceAllCall();
                        } else {
                            setLoading();
                        }
                        getAudienceCounts();
                        getAudienceContactGroups();
                    }
                }, 1000);
            } else {
                CodeNext app = CodeNext.getInstance();
                // Same sequence as the delayed branch, run without waiting.
                if (app.getFlag().map) {
                    getAudiencePolygonGeometry();
                } else {
                    setLoading();
                }
                if (app.getFlag().allCall) {
                    getAudienceAllCall();
                } else {
                    setLoading();
                }
                getAudienceCounts();
                getAudienceContactGroups();
            }
        }
    }

    /**
     * Returns true if CodeNext already holds okClient. Otherwise it calls
     * RetroFitAdapter.getRetroInterface and returns false, which makes onViewCreated delay the
     * requests by 1000 ms.
     */
    private boolean okClientExist() {
        CodeNext app = CodeNext.getInstance();
        if (app.okClient == null) {
            RetroFitAdapter.getRetroInterface(false, getActivity());
            return false;
        }
        return true;
    }

    /**
     * Called once for each finished or skipped request, errors included. Starting from 1, the
     * first three calls raise the counter to 2, 3 and 4, and the fourth finds 4, resets it and
     * calls handleResponses.
     */
    private void setLoading() {
        if (counter == 4) {
            loading = false;
            counter = 1;
            handleResponses();
        } else {
            counter = counter + 1;
        }
    }

    private void handleResponses() {
        // After an error, the error view that setError showed stays on screen, and the details are
        // not drawn.
        if (!errorSet) {
            displayAudienceDetails();
        }
    }


    private void getAudienceContactGroups() {
        // Contact groups in the audience. A 404 here means none rather than an error, so the field
        // stays null and the row is hidden.
        contactGroupCallback = apiInterface.contactGroupInAudience(buildScenario.savedAudience.audienceID);
        contactGroupCallback.enqueue(new Callback<ArrayList<ContactGroup>>() {
            @Override
            public void onResponse(Call<ArrayList<ContactGroup>> call, Response<ArrayList<ContactGroup>> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    contactGroups = response.body();
                } else if (statusCode == 401) {
                    // A 401 whose body says the account lacks the API feature is kept as 401,
                    // shown as access denied; any other 401 becomes 419, which setError treats as
                    // an expired login. The other three requests split a 401 the same way.
                    if (response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    } else {
                        setError(419);
                    }
                } else if (statusCode != 404) {
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<ArrayList<ContactGroup>> call, Throwable t) {
                // A network or parse failure, or a cancelled call, is reported as 500; setError
                // ignores it if an earlier error or a detach already set errorSet.
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    private void getAudienceCounts() {
        // Unlike the other three requests, a 404 here counts as an error. setError then shows the
        // no-message-components text in two-pane mode, or passes the scenario to
        // ErrorManager.show500Error.
        countsCallback = apiInterface.audienceCounts(buildScenario.savedAudience.audienceID);
        countsCallback.enqueue(new Callback<AudienceCounts>() {
            @Override
            public void onResponse(Call<AudienceCounts> call, Response<AudienceCounts> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    audienceCounts = response.body();
                } else if (statusCode == 401) {
                    if (response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    } else {
                        setError(419);
                    }
                } else {
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<AudienceCounts> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    private void getAudienceAllCall() {
        // All-call settings for the audience, requested only when the all-call flag is on; a 404
        // leaves allCall null, and the card is hidden.
        allCallCallback = apiInterface.allCall(buildScenario.savedAudience.audienceID);
        allCallCallback.enqueue(new Callback<AllCall>() {
            @Override
            public void onResponse(Call<AllCall> call, Response<AllCall> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    allCall = response.body();
                } else if (statusCode == 401) {
                    if (response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    } else {
                        setError(419);
                    }
                } else if (statusCode != 404) {
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<AllCall> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    private void getAudiencePolygonGeometry() {
        // Map outline for the audience, requested only when the map flag is on; a 404 leaves
        // polygon null, and the map row is hidden.
        polygonCallback = apiInterface.polygon(buildScenario.savedAudience.audienceID);
        polygonCallback.enqueue(new Callback<Polygon>() {
            @Override
            public void onResponse(Call<Polygon> call, Response<Polygon> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    polygon = response.body();
                } else if (statusCode == 401) {
                    if (response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    } else {
                        setError(419);
                    }
                } else if (statusCode != 404) {
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<Polygon> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Only the first call acts. It sets errorSet, cancels all requests and picks the text by code:
     * 599 no internet, 401 access denied, 408 timeout, 500 and unknown codes the generic error.
     * Code 419 always goes to ErrorManager.showLoginExpired, and in single pane so does a 404,
     * through show500Error.
     */
    private void setError(int statusCode) {
        if (!errorSet) {
            errorSet = true;
            // Callbacks from the cancelled calls still arrive through onFailure and call
            // setLoading, but their setError(500) returns without acting.
            cancelCallbacks();
            if (statusCode == 419) {
                ErrorManager.showLoginExpired(getActivity());
            } else if (statusCode == 599) {
                if (mTwoPane) {
                    setErrorVisibility(getString(R.string.no_internet_view_message));
                } else {
                    showError(getString(R.string.wifi_error));
                }
            } else if (statusCode == 401) {
                if (mTwoPane) {
                    setErrorVisibility(getString(R.string.error_access_denied));
                } else {
                    showError(getString(R.string.error_access_denied));
                }
            } else if (statusCode == 500) {
                if (mTwoPane) {
                    setErrorVisibility(getResources().getString(R.string.error_message));
                } else {
                    showError(getString(R.string.error_message));
                }
            } else if (statusCode == 408) {
                if (mTwoPane) {
                    setErrorVisibility(getResources().getString(R.string.error_timeout));
                } else {
                    showError(getString(R.string.error_timeout));
                }
            } else if (statusCode == 404) {
                if (mTwoPane) {
                    setErrorVisibility(getString(R.string.error_no_message_components));
                } else {
                    ErrorManager.show500Error(getActivity(), false, true, buildScenario);
                }
            } else {
                if (mTwoPane) {
                    setErrorVisibility(getResources().getString(R.string.error_message));
                } else {
                    showError(getString(R.string.error_message));
                }
            }
        }
    }

    /**
     * Relies on showProgress having run, since showProgress is where audienceDetailView and
     * progressBarView are looked up.
     */
    public void setErrorVisibility(String errorMessage) {
        noAudienceTextView.setText(errorMessage);
        audienceDetailView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        noAudienceRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Skips requests that were never made, whose handles are still null.
     */
    private void cancelCallbacks() {
        if (contactGroupCallback != null) {
            contactGroupCallback.cancel();
        }
        if (allCallCallback != null) {
            allCallCallback.cancel();
        }
        if (countsCallback != null) {
            countsCallback.cancel();
        }
        if (polygonCallback != null) {
            polygonCallback.cancel();
        }
    }

    /**
     * Finds the spinner and the detail views on the activity, not on the fragment view, and
     * cross-fades them. show=true fades the spinner in and the details and Next button out;
     * show=false does the reverse and shows the action bar again. Each animation end sets the
     * final visibility, so whichever side faded out ends up GONE.
     */
    public void showProgress(final boolean show, Context context) {
        // Returns early only when the fragment is both detached and being removed.
        if (isDetached() && isRemoving()) {
            return;
        }
        if (!show) {
            AppCompatActivity activity = (AppCompatActivity) context;
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().show();
            }
        }
        Activity activity = (Activity) context;
        progressBarView = activity.findViewById(R.id.audience_progress);
        audienceDetailView = activity.findViewById(R.id.singleAudienceLinearLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressBarView.setVisibility(View.VISIBLE);
            progressBarView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
            // The details and the Next button are set GONE at once before their alpha animates;
            // when show is false, their end listeners make them VISIBLE again.
            audienceDetailView.setVisibility(View.GONE);
            audienceDetailView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    audienceDetailView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            nextButton.setVisibility(View.GONE);
            nextButton.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    nextButton.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            audienceDetailView.setVisibility(show ? View.GONE : View.VISIBLE);
            nextButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The saved state's "BuildScenario" entry wins. If there is no saved state, or it lacks that
     * entry, the "Scenario" argument is used, so the fragment must be created with arguments.
     */
    private void getBuildScenarioObject(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
            if (buildScenario == null) {
                buildScenario = (BuildScenario) getArguments().getSerializable("Scenario");
            }
        } else {
            buildScenario = (BuildScenario) getArguments().getSerializable("Scenario");
        }
    }

    /**
     * Fills only the sections whose data arrived. Null counts leave the count texts as laid out; a
     * null polygon, a null allCall, or a null or empty group list hides its section. It ends by
     * hiding the spinner and showing the details and the Next button.
     */
    public void displayAudienceDetails() {
        if (isDetached() && isRemoving()) {
            return;
        }
        if (audienceCounts != null) {
            totalCountsTextView.setText(audienceCounts.contacts);
            phoneCountsTextView.setText(audienceCounts.phone);
            emailCountTextView.setText(audienceCounts.email);
            textCountTextView.setText(audienceCounts.sms);
        }
        if (polygon == null) {
            mapRelativeLayout.setVisibility(View.GONE);
        }
        if (allCall != null) {
            publicDataTextView.setText(allCall.publicData ? getString(R.string.yes) : getString(R.string.no));
            contactGroupsTextView.setText(allCall.contactGroups ? getString(R.string.yes) : getString(R.string.no));
        } else {
            allCallCardView.setVisibility(View.GONE);
        }

        if (contactGroups == null || contactGroups.size() <= 0) {
            contactGroupsRelativeLayout.setVisibility(View.GONE);
        }

        showProgress(false, getActivity());
    }

    /**
     * The list screen also gets the two-pane flag under "Tablet".
     */
    private void showContactGroupList(ArrayList<ContactGroup> groups) {
        Intent intent = new Intent(getActivity(), SavedAudienceContactGroups.class);
        Bundle extras = new Bundle();
        extras.putSerializable("ContactGroup", groups);
        extras.putBoolean("Tablet", mTwoPane);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void showMap(Polygon polygon) {
        Intent intent = new Intent(getActivity(), SavedAudienceMap.class);
        Bundle extras = new Bundle();
        extras.putSerializable("Polygon", polygon);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapRelativeLayout:
                showMap(polygon);
                break;
            case R.id.contactGroupRelativeLayout:
                showContactGroupList(contactGroups);
                break;
            case R.id.nextButton:
                goToCreateMessage();
                break;
        }
    }

    /**
     * Passes the scenario on under the same "Scenario" key this fragment reads from its own
     * arguments, with request code 1.
     */
    private void goToCreateMessage() {
        Intent intent = new Intent(getActivity(), MessageControlCenter.class);
        Bundle extras = new Bundle();
        extras.putSerializable("Scenario", buildScenario);
        intent.putExtras(extras);
        startActivityForResult(intent, 1);
    }

    /**
     * A scenario set before onViewCreated is replaced there, when getBuildScenarioObject reloads
     * it from saved state or arguments.
     */
    public void setBuildScenario(BuildScenario buildScenario) {
        this.buildScenario = buildScenario;
    }

    /**
     * Like setErrorVisibility, this needs showProgress to have looked up progressBarView and
     * audienceDetailView first.
     */
    public void showError(String message) {
        noAudienceTextView.setText(message);
        progressBarView.setVisibility(View.GONE);
        audienceDetailView.setVisibility(View.GONE);
        noAudienceRelativeLayout.setVisibility(View.VISIBLE);
    }
}
