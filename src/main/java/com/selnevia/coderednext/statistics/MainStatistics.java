/*
 * Shows the statistics of one launch, or of a scenario given with a launch ID, polls them every 10
 * seconds until the server reports an end time, and lets the user send a stop command guarded by a
 * numeric code. onCreate reads the launch or scenario from the intent extras, fills the fixed
 * labels, and starts two requests: the stats, and either the launcher's name from the API or the
 * signed-in user's stored name. Each completion reports to removeProgressDialog, which counts them
 * during the initial load so the dialog closes after the second one or on the first error. The
 * loading flag is set when a stats request is enqueued and cleared in its callbacks; swipe
 * refresh, timer ticks and the initial load check it before asking again. When the shared HTTP
 * client is missing, each request is posted 1000 ms later after asking RetroFitAdapter to build
 * it.
 */
package com.selnevia.coderednext.statistics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.Statistics;
import com.selnevia.coderednext.objects.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainStatistics extends AppCompatActivity implements View.OnClickListener {

    private TextView userFullNameTextView;
    /**
     * Its enabled state is switched by the scroll listener and by setEndTime, and isRefreshing
     * reads it to tell a swipe refresh from a timer tick or the first load.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Either launch comes from the extras, or buildScenario and launchID do; getLaunchID copies
     * launch.launchID into launchID whenever launch is set.
     */
    private Launch launch;
    private BuildScenario buildScenario;
    private int launchID;
    private Statistics statistics;
    /**
     * Number of completions reported to removeProgressDialog while initialLoad is true; it is
     * reset to 0 when it reaches 2.
     */
    private int counter = 0;

    /**
     * Polling timer; setEndTime cancels and replaces it while the launch runs and cancels it once
     * an end time arrives, and cancelCallbacks stops it on exit.
     */
    private Timer timer;

    private ProgressDialog progressDialog;
    private APIInterface apiInterface;
    private Call<Statistics> statisticsCallback;
    private Call<UserInfo> launchedByCallback;
    private Call<ResponseBody> stopLaunchCallback;
    /**
     * True from the moment a stats request is enqueued until its onResponse or onFailure runs.
     */
    private boolean loading = false;
    /**
     * True only for the first pair of requests started in onCreate, so removeProgressDialog waits
     * for both before closing the dialog.
     */
    private boolean initialLoad = false;
    /**
     * Set once the user closes the stop confirmation, so later stats responses without an end time
     * do not show the stop button again.
     */
    private boolean stopIssued= false;
    private Button stopLaunchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_main);
        // Every request in this screen goes through this one interface instance.
        apiInterface = APIClient.getClient().create(APIInterface.class);

        // Must run before the checks below, which choose between the error dialog and loading
        // based on launch, buildScenario and launchID.
        getLaunchInfoFromBundle();

        Button buttonStats = findViewById(R.id.seeStatsDetailsButton);
        stopLaunchButton = findViewById(R.id.stopLaunchButton);
        buttonStats.setOnClickListener(this);
        stopLaunchButton.setOnClickListener(this);

        TextView launchIDTextView = findViewById(R.id.launchIDTextView);
        TextView scenarioTypeTextView = findViewById(R.id.scenarioTypeTextView);
        TextView scenarioNameTextView = findViewById(R.id.scenarioNameTextView);
        TextView autoRecallTextView = findViewById(R.id.autoRecallTextView);
        userFullNameTextView = findViewById(R.id.launchedByTextView);
        final ScrollView statsScrollView = findViewById(R.id.stats_scroll_view);
        swipeRefreshLayout = findViewById(R.id.stats_swipe_refresh_layout);

        //Enable swipe to refresh only at the top of the scroll view while the launch has not ended.
        statsScrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Before the first stats response statistics is null, so scrolling keeps
                        // refresh disabled until data has arrived.
                        if (statsScrollView.getScrollY() == 0 && statistics != null && statistics.getEndTime() == null) {
                            swipeRefreshLayout.setEnabled(true);
                        } else {
                            swipeRefreshLayout.setEnabled(false);
                        }
                    }
                });

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A gesture is ignored while a stats request is outstanding or while the
                        // layout is disabled.
                        if (!loading && swipeRefreshLayout.isEnabled()) {
                            // When the shared client is null, okClientExist asks RetroFitAdapter
                            // to create it and returns false; the request is then posted 1000 ms
                            // later instead of running now.
                            if (!okClientExist()) {
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getLaunchStats();
                                            }
                                        }, 1000);
                            } else {
                                getLaunchStats();
                            }
                        }
                    }
                }
        );

        // Bundle.getInt returns 0 when the key is missing, so a scenario extra without a "Launch
        // ID" counts as missing and shows the error instead of loading.
        if (launch == null && (buildScenario == null || launchID == 0)) {
            ErrorManager.show500Error(this, false, true, null);
        } else {
            if (!loading) {
                // The dialog is shown before initialLoad is set; from then on removeProgressDialog
                // counts both completions instead of closing on the first.
                showProgressDialog();

                initialLoad = true;
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLaunchStats();
                            // A Launch extra means the launcher's name is fetched from the server
                            // by launch ID.
                            if(launch != null) {
                                getUserFullName();
                            } else { //Display current user's name for pre-launch stats
                                setUserFullName();
                            }
                        }
                    }, 1000);
                } else {
                    getLaunchStats();
                    if(launch != null) {
                        getUserFullName();
                    } else { //Display current user's name for pre-launch stats
                        setUserFullName();
                    }
                }

            }
            // These labels are filled at once from the extras and do not wait for the network.
            launchIDTextView.setText(Integer.toString(getLaunchID()));
            scenarioNameTextView.setText(getScenarioName());
            autoRecallTextView.setText(getAutoRecall());
            scenarioTypeTextView.setText(getDatabaseType());
        }
    }

    /**
     * Returns true when CodeNext's okClient exists; otherwise it calls
     * RetroFitAdapter.getRetroInterface(false, this) and returns false so the caller delays its
     * request by 1000 ms.
     */
    private boolean okClientExist() {
        boolean okClient = true;

        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            okClient = false;
        }

        return okClient;
    }

    /**
     * Reads the "Login Credentials" preferences; missing keys give empty strings, so with neither
     * name stored the label shows a single space. The call then counts as one completion for the
     * progress dialog.
     */
    private void setUserFullName() {
        SharedPreferences prefs = getSharedPreferences("Login Credentials", MODE_PRIVATE);
        String userFirstName = prefs.getString("FirstName", "");
        String userLastName = prefs.getString("LastName", "");
        String userFullName = userFirstName + " " + userLastName;
        userFullNameTextView.setText(userFullName);
        removeProgressDialog(false);
    }

    //Display the full name of the user who launched the message
    private void getUserFullName() {
        // The call is kept in a field before it is enqueued so cancelCallbacks can cancel it on
        // exit.
        launchedByCallback = apiInterface.launchedBy(getLaunchID());
        launchedByCallback.enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {

                int statusCode = response.code();
                // A 200 with an empty body is routed to showErrorMessage like any other failure,
                // where it falls to the generic error dialog.
                if(statusCode == 200 && response.body() != null) {
                    String userFullName = response.body().getFirstName() + " " + response.body().getLastName();
                    userFullNameTextView.setText(userFullName);
                    removeProgressDialog(false);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                    // error=true closes the progress dialog at once, even in the middle of the
                    // initial load.
                    removeProgressDialog(true);
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(MainStatistics.this,false, true, null);
                removeProgressDialog(true);
            }
        });

    }

    //Get the statistics for the launch
    private void getLaunchStats() {
        // The call is stored so cancelCallbacks can cancel it; timer ticks, swipe refresh and the
        // first load all come through here.
        statisticsCallback = apiInterface.launchStats(getLaunchID());
        statisticsCallback.enqueue(new Callback<Statistics>() {
            @Override
            public void onResponse(Call<Statistics> call, Response<Statistics> response) {

                int statusCode = response.code();
                if (statusCode == 200 && response.body() != null) { //OK

                    // A swipe refresh only redraws the end-time section through setEndTime;
                    // counts, start time, voice minutes and expiration stay as they were. Timer
                    // ticks and the first load go through displayStats, which also calls
                    // setEndTime.
                    if (isRefreshing()) { //Got the stats from swipe to refresh
                        statistics = response.body();
                        setEndTime();

                    } else {
                        statistics = response.body();
                        displayStats();
                        setLaunchExpiration();
                    }

                    // For pre-launch stats a Launch is built from launchID and the scenario so the
                    // details screen has one to receive; onCreate only starts requests with launch
                    // null when buildScenario is set.
                    if (launch == null) {
                        launch = new Launch(launchID, 0, buildScenario.scenario.scenarioName, buildScenario.scenario.emergency, null);
                    }
                    // The latest stats travel with the Launch into the details screen through the
                    // Serializable extra.
                    launch.statistics = statistics;

                    removeProgressDialog(false);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                    removeProgressDialog(true);
                    // On success the spinner is stopped inside setEndTime; on error it is stopped
                    // here.
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Cleared only after the response has been handled, so a timer tick or swipe that
                // comes during handling is still skipped.
                loading = false;
            }

            @Override
            public void onFailure(Call<Statistics> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(MainStatistics.this,false, true, null);
                removeProgressDialog(true);
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
            }
        });

        // Retrofit on Android delivers callbacks on the main thread, and every caller runs on the
        // main thread, so the callback cannot clear this flag before it is set here.
        loading = true;
    }

    //Display error messages when the response is anything other than 200
    private void showErrorMessage(ResponseBody errorBody, int statusCode) {
        // A 401 whose error text contains the API-access message leads to the access-denied
        // screen; any other 401 is treated as an expired login.
        if (statusCode == 401) {
            if (errorBody != null && errorBody.byteStream() != null
                    && ErrorManager.errorText(errorBody) != null && ErrorManager.errorText(errorBody)
                    .contains("Your account does not have access to the API feature."))
                ErrorManager.showAccessDenied(this, new BuildScenario());
            else ErrorManager.showLoginExpired(this);
        } else if (statusCode == 404)
            ErrorManager.showCustomError(this, true, getString(R.string.error_no_stats));
        else if (statusCode == 599)
            ErrorManager.showInternetError(this, new BuildScenario());
        else if (statusCode == 500)
            ErrorManager.show500Error(this, false, true, null);
        else if (statusCode == 408)
            ErrorManager.showTimeoutError(this, true, new BuildScenario());
        else {
            // Every status not listed above gets the generic error dialog; for example a 200 with
            // an empty body passed in from a callback ends here.
            ErrorManager.show500Error(this,false, true, null);
        }
    }

    /**
     * A Launch extra takes priority, and the scenario and ID are only read when it is absent. With
     * no extras at all the three fields keep their defaults and onCreate shows the error.
     */
    private void getLaunchInfoFromBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            launch = (Launch) bundle.get("Launch");
            if (launch == null) {
                buildScenario = (BuildScenario) bundle.get("Scenario");
                launchID = bundle.getInt("Launch ID");
            }
        }
    }

    /**
     * For example a Launch with launchID 42 sets launchID to 42 and returns it; without a Launch
     * the value from the extras is returned.
     */
    private int getLaunchID() {
        if (launch != null) launchID = launch.launchID;
        return launchID;
    }


    /**
     * Launch values win over the scenario's; with neither set the result is null.
     */
    private String getDatabaseType() {
        String databaseType = null;
        if (launch != null)
            databaseType = launch.emergency ? getString(R.string.action_emergency_notification) : getString(R.string.action_general_notification);
        else if (buildScenario != null)
            databaseType = buildScenario.scenario.emergency ? getString(R.string.action_emergency_notification) : getString(R.string.action_general_notification);

        return databaseType;
    }

    /**
     * Same order as getDatabaseType: the Launch's flag first, then the scenario's, else null.
     */
    private String getAutoRecall() {
        String autoRecall = null;
        if (launch != null)
            autoRecall = launch.isAutoRecall ? getString(R.string.yes) : getString(R.string.no);
        else if (buildScenario != null)
            autoRecall = buildScenario.scenario.autoRecall ? getString(R.string.yes) : getString(R.string.no);

        return autoRecall;
    }

    /**
     * Launch name first, then the scenario's name, else null.
     */
    private String getScenarioName() {
        String scenarioName = null;
        if (launch != null) scenarioName = launch.scenarioName;
        else if (buildScenario != null) scenarioName = buildScenario.scenario.scenarioName;

        return scenarioName;
    }

    /**
     * One dialog instance is reused for the first load and for stop requests; it cannot be
     * cancelled by the user, so only removeProgressDialog closes it.
     */
    private void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.loading_ellipsis));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    /**
     * Runs on the first stats response and on each timer tick.
     */
    public void displayStats() {
        setMessageComponentCounts();

        SpannableString startTimeText = new SpannableString(getString(R.string.started) + statistics.getStartTime());
        // The bold span runs from index 7 to the end of the combined text, so everything after its
        // first seven characters is bold.
        startTimeText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 7, startTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView startTextView = findViewById(R.id.startTimeTextView);
        startTextView.setText(startTimeText);

        setEndTime();

        //Display the voice minutes
        TextView voiceMinutesTextView = findViewById(R.id.voiceMinutesTextView);
        voiceMinutesTextView.setText(String.valueOf(statistics.getVoiceMinutes()));
    }

    private void setLaunchExpiration() {
        // The section only appears when the server sent a non-empty value and the
        // "hasLaunchExpiration" flag is set; otherwise it stays as the layout defines it.
        if (statistics.getExpirationMinutes() != null && !statistics.getExpirationMinutes().isEmpty() && userHasExpirationMinutes()) {
            LinearLayout minSection = findViewById(R.id.expirationMinutesLinearLayout);
            minSection.setVisibility(View.VISIBLE);

            TextView expirationMinutes = findViewById(R.id.launchExpirationMinutesTextView);
            expirationMinutes.setText(translateExpirationMinutes(statistics.getExpirationMinutes()));
        }
    }

    private boolean userHasExpirationMinutes() {
        SharedPreferences prefs = getSharedPreferences("Flags", MODE_PRIVATE);
        // A missing flag reads as false, which keeps the section hidden.
        return prefs.getBoolean("hasLaunchExpiration", false);
    }

    /**
     * Maps the server's English duration labels, by position, to the localized entries of
     * launch_expiration_times, which must hold at least 22 entries in this order. For example "1
     * hour 30 minutes" returns entry 6. Matching is case-sensitive, and any unknown text falls
     * back to entry 0, the same as "None".
     */
    private String translateExpirationMinutes(String expiration){
        String[] expirationMinutes = getResources().getStringArray(R.array.launch_expiration_times);
        switch (expiration) {
            case "None":
                return expirationMinutes[0];
            case "15 minutes":
                return expirationMinutes[1];
            case "30 minutes":
                return expirationMinutes[2];
            case "45 minutes":
                return expirationMinutes[3];
            case "1 hour":
                return expirationMinutes[4];
            case "1 hour 15 minutes":
                return expirationMinutes[5];
            case "1 hour 30 minutes":
                return expirationMinutes[6];
            case "1 hour 45 minutes":
                return expirationMinutes[7];
            case "2 hours":
                return expirationMinutes[8];
            case "2 hours 15 minutes":
                return expirationMinutes[9];
            case "2 hours 30 minutes":
                return expirationMinutes[10];
            case "2 hours 45 minutes":
                return expirationMinutes[11];
            case "3 hours":
                return expirationMinutes[12];
            case "4 hours":
                return expirationMinutes[13];
            case "5 hours":
                return expirationMinutes[14];
            case "6 hours":
                return expirationMinutes[15];
            case "7 hours":
                return expirationMinutes[16];
            case "8 hours":
                return expirationMinutes[17];
            case "9 hours":
                return expirationMinutes[18];
            case "10 hours":
                return expirationMinutes[19];
            case "11 hours":
                return expirationMinutes[20];
            case "12 hours":
                return expirationMinutes[21];
        }

        return expirationMinutes[0];
    }

    /**
     * Runs on every successful stats response. With an end time it shows it, disables refresh,
     * hides the stop button and stops polling; without one it restarts the 10-second timer, so
     * only one timer is live at a time.
     */
    public void setEndTime() {

        if(statistics.getEndTime() != null) {
            SpannableString endTimeText = new SpannableString(getString(R.string.ended) + translateEndTime(statistics.getEndTime()));
            // Same scheme as the start time, with the bold span starting at index 6.
            endTimeText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 6, endTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView endTextView = findViewById(R.id.endTimeTextView);
            endTextView.setText(endTimeText);
            findViewById(R.id.inProgressTextView).setVisibility(View.GONE);
            endTextView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(false);

            stopLaunchButton.setVisibility(View.GONE);

            if (timer != null) {
                timer.cancel();
            }
        } else {
            // Once a stop has been confirmed the button stays hidden even while the launch is
            // still running.
            if(!stopIssued) {
                stopLaunchButton.setVisibility(View.VISIBLE);
            }

            swipeRefreshLayout.setEnabled(true);

            // The previous timer is cancelled before a new one is made, since a Timer cannot be
            // rescheduled after cancel.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            // The first tick comes after 10000 ms, and later ticks every 10000 ms. Each tick is
            // handed to the UI thread and skipped while a stats request is outstanding.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                getLaunchStats();
                            }
                        }
                    });
                }
            }, 10000, 10000); //10 second refresh
        }

        // Ends the swipe spinner for both branches after a successful response.
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only a case-insensitive "Not available" is replaced with the localized text; any other value
     * is shown as sent.
     */
    private String translateEndTime(String endTime) {
        if(endTime.equalsIgnoreCase("Not available")) {
            endTime = getString(R.string.not_available);
        }
        return endTime;
    }


    /**
     * Counts come straight from the stats object's public fields.
     */
    private void setMessageComponentCounts() {
        TextView phonesCountTextView = findViewById(R.id.phoneCountTextView);
        phonesCountTextView.setText(String.valueOf(statistics.phoneNumbers));

        TextView emailsCountTextView = findViewById(R.id.emailCountTextView);
        emailsCountTextView.setText(String.valueOf(statistics.emails));

        TextView smsCountTextView = findViewById(R.id.textCountTextView);
        smsCountTextView.setText(String.valueOf(statistics.smses));

        TextView tddsCountTextView = findViewById(R.id.tddCountTextView);
        tddsCountTextView.setText(String.valueOf(statistics.tdds));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.seeStatsDetailsButton:
                Intent intent = new Intent(this, StatisticsDetails.class);
                Bundle bundle = new Bundle();
                // launch is null here if the screen was opened with a scenario and no stats
                // response has arrived yet.
                bundle.putSerializable("Launch", launch);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.stopLaunchButton:
                getLaunchCode();
        }
    }

    //Issues stop command
    private void stopLaunch(String launchCode) {
        // Sends the launch ID with the code typed in the dialog; the call is kept for
        // cancelCallbacks.
        stopLaunchCallback = apiInterface.stopLaunch(getLaunchID(),launchCode);
        stopLaunchCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                // 201 means the stop was accepted; stopIssued is set only when the user closes the
                // confirmation. A 400 is shown as an invalid launch code.
                if(statusCode == 201) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainStatistics.this);
                    AlertDialog dialog = builder.setMessage(getString(R.string.stop_command))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    stopIssued = true;
                                    stopLaunchButton.setVisibility(View.GONE);
                                }
                            }).show();
                    ErrorManager.setStyle(dialog, MainStatistics.this);
                    // After the initial load initialLoad is false, so error=false still closes the
                    // dialog.
                    removeProgressDialog(false);
                } else if (statusCode == 400) {
                    ErrorManager.showLaunchError(MainStatistics.this, getString(R.string.error_invalid_user_launchcode));
                    removeProgressDialog(true);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                    removeProgressDialog(true);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(MainStatistics.this, false, true, null);
                removeProgressDialog(true);
            }
        });
    }

    //Display alert for launch code
    public void getLaunchCode() {
        // Builds a dialog with a numeric, masked field limited to 6 characters by the length
        // filter.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.stop_launch));
        builder.setCancelable(false);
        final EditText launchCodeEditText = new EditText(this);
        launchCodeEditText.setHint(R.string.action_launch_code);
        launchCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        launchCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        launchCodeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(launchCodeEditText);

        // This empty listener only creates the button; AlertDialog would dismiss on any click, so
        // its click handler is replaced after show() to keep the dialog open when the field is
        // empty.
        builder.setPositiveButton(getResources().getString(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // getButton returns the buttons only once the dialog has been shown, so the overrides
        // below must come after this line.
        final AlertDialog dialog = builder.show();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not dp.
        params.setMargins(20, 10, 20, 10); //left,top,right,bottom
        launchCodeEditText.setGravity(Gravity.CENTER_VERTICAL);
        launchCodeEditText.setLayoutParams(params);
        launchCodeEditText.setBackgroundColor(ContextCompat.getColor(MainStatistics.this, R.color.light_grey));
        launchCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the keyboard is posted to the field's queue rather than done inside the
                // focus callback.
                launchCodeEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) MainStatistics.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(launchCodeEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        launchCodeEditText.requestFocus();
        ErrorManager.setStyle(dialog, this);


        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String launchCode = launchCodeEditText.getText().toString();
                // Any non-empty entry of 1 to 6 digits is accepted; an empty one keeps the dialog
                // open and marks the field.
                if (launchCode.equalsIgnoreCase("")) {
                    launchCodeEditText.requestFocus();
                    launchCodeEditText.setError(getString(R.string.error_field_required));

                } else {
                    // The stop request may run 1000 ms later, while the progress dialog is shown
                    // and the code dialog closed at once.
                    if (!okClientExist()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopLaunch(launchCode);
                            }
                        }, 1000);
                    } else {
                        stopLaunch(launchCode);
                    }

                    showProgressDialog();
                    dialog.dismiss();
                }
            }
        });

        // The keyboard's Done action does the same as the Stop button; returning false lets the
        // default editor handling go on.
        launchCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String launchCode = launchCodeEditText.getText().toString();
                    if (launchCode.equalsIgnoreCase("")) {
                        launchCodeEditText.requestFocus();
                        launchCodeEditText.setError(getString(R.string.error_field_required));

                    } else {

                        if (!okClientExist()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stopLaunch(launchCode);
                                }
                            }, 1000);
                        } else {
                            stopLaunch(launchCode);
                        }

                        showProgressDialog();
                        dialog.dismiss();
                    }
                }
                return false;
            }
        });

    }


    /**
     * Lets the stats callback tell a swipe refresh apart from a timer tick or the first load.
     */
    public boolean isRefreshing() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();

    }

    /**
     * During the initial load, stats success makes counter 1 and keeps the dialog; the name result
     * makes it 2, closes the dialog and resets the count. An error closes it at once, and the
     * count still resets when the second result comes. After the initial load every call closes
     * the dialog.
     */
    public void removeProgressDialog(boolean error) {
        if (initialLoad) {
            counter++;
        }

        if (counter == 2 || error || !initialLoad) {
            if (progressDialog != null) progressDialog.dismiss();
        }

        if (counter == 2) {
            initialLoad = false;
            counter = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Requests and the timer are stopped before finishing so no callback updates views of a
        // finished screen.
        cancelCallbacks();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:// Respond to the action bar's Up/Home button
                // Up behaves like Back: cancel pending work, then finish.
                cancelCallbacks();
                finish();
                break;

            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;

        }

        // The superclass still sees every item after the cases above.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // Runs for every destroy, including rotation, so pending requests and polling never
        // outlive this instance.
        cancelCallbacks();
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }

    /**
     * Only the latest call of each kind is held, so only those can be cancelled. The polling timer
     * is stopped too.
     */
    private void cancelCallbacks() {
        if (timer != null)
            timer.cancel();

        if (statisticsCallback != null)
            statisticsCallback.cancel();

        if (launchedByCallback != null)
            launchedByCallback.cancel();

        if (stopLaunchCallback != null)
            stopLaunchCallback.cancel();
    }
}
