/*
 * Shows call outcomes for one launch as a count and a percentage per disposition code. The
 * Statistics object and launch ID come from the intent extras, and the cached launchVoiceDetails
 * are shown straight away in onCreate. A pull-to-refresh fetches a fresh LaunchVoice list through
 * Retrofit and shows it again through updatePhoneCounts. Refresh is allowed only while scrolled to
 * the top and while the statistics carry no end time. loadingPhone keeps a second request from
 * starting while one is running, and the pending call is cancelled on back, home and destroy.
 */
package com.selnevia.coderednext.statistics;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.LaunchVoice;
import com.selnevia.coderednext.objects.Statistics;

import java.text.DecimalFormat;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneStatistics extends AppCompatActivity {

    /**
     * Each is compared, ignoring case, with a LaunchVoice disposition in
     * calculateDispositionCounts. Any code that matches none of the seven checked there is counted
     * as other.
     */
    private final String LIVE_CONNECT = "DL";
    private final String ANSWERING_MACHINE = "DA";
    private final String FAX = "FX";
    private final String OPERATOR_INTERCEPT = "OI";
    private final String NO_RING = "NR";
    private final String BUSY = "BY";
    private final String TIME_OUT = "TO";
    private final String NO_VOICE_FILE = "NV";
    private final String GENERAL_FAULT = "GF";
    private final String MACHINE_ANSWER = "WA";
    private final String PERSON_ANSWER = "WL";

    private TextView phoneCounts;
    private int launchID;
    private Statistics statistics;
    private APIInterface apiInterface;

    private SwipeRefreshLayout phoneSwipeRefreshLayout;

    /**
     * Set to true right after a request is queued and cleared in both callbacks. A swipe is
     * ignored while it is true.
     */
    private boolean loadingPhone = false;
    /**
     * Kept so that back, home and onDestroy can cancel a request that is still running.
     */
    private Call<ArrayList<LaunchVoice>> phoneStatisticsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_voice);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        getLaunchInfo();

        phoneCounts = findViewById(R.id.phone_count);

        Button close = findViewById(R.id.back_to_results_button);

        final ScrollView scrollView = findViewById(R.id.phone_stats_scroll_view);

        phoneSwipeRefreshLayout = findViewById(R.id.phone_stats_swipe_layout);

        // Swipe refresh is on only at scroll position 0 and while getEndTime is null. Otherwise,
        // pulling down inside the scrolled content would start a refresh, and an ended launch
        // would be fetched again.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (scrollView.getScrollY() == 0 && statistics.getEndTime() == null)
                            phoneSwipeRefreshLayout.setEnabled(true);
                        else
                            phoneSwipeRefreshLayout.setEnabled(false);
                    }
                }
        );

        phoneSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loadingPhone) {
                    // When no shared OkHttp client exists, okClientExist starts building one, and
                    // the request is posted through a Handler on this thread to run 1000 ms later.
                    if (!okClientExist()) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneStatistics();
                            }
                        }, 1000);
                    }
                    else
                        requestPhoneStatistics();
                }
            }
        });

        // The scroll listener runs only when the scroll position changes, so an ended launch must
        // have refresh disabled here at start.
        if (statistics.getEndTime() != null) {
            phoneSwipeRefreshLayout.setEnabled(false);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The first display uses only the data passed in, and no network request is made until the
        // user swipes.
        phoneCounts.setText(String.valueOf(statistics.phoneNumbers));
        calculateDispositionCounts(statistics.launchVoiceDetails);
    }

    /**
     * Returns true if CodeNext already holds a client. Otherwise it calls
     * RetroFitAdapter.getRetroInterface and returns false, and the caller then delays its request.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else
            return true;
    }

    private void requestPhoneStatistics() {
        // A new Call is made for each refresh and replaces the field, so the cancel calls always
        // reach the latest request.
        phoneStatisticsCallback = apiInterface.phoneStats(launchID);
        phoneStatisticsCallback.enqueue(new Callback<ArrayList<LaunchVoice>>() {
            @Override
            public void onResponse(Call<ArrayList<LaunchVoice>> call,
                                   Response<ArrayList<LaunchVoice>> response) {
                // Statuses are handled as follows. A success with a body is shown. A 401 whose
                // error text contains the API-access message shows access denied, and any other
                // 401 shows login expired. 404, 599 and 408 each have their own message. 500 and
                // every unlisted code show the generic 500 error.
                int statusCode = response.code();

                if (response.isSuccessful() && response.body() != null) {
                    updatePhoneCounts(response.body());
                }
                else if (statusCode == 401) {
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null
                            && ErrorManager.errorText(response.errorBody())
                            .contains("Your account does not have access to the API feature.")) {
                        ErrorManager.showAccessDenied(PhoneStatistics.this, new BuildScenario());
                    } else {
                        ErrorManager.showLoginExpired(PhoneStatistics.this);
                    }
                }
                else if (statusCode == 404) {
                    ErrorManager.showCustomError(PhoneStatistics.this, false,
                            getString(R.string.error_no_voice_results));
                }
                else if (statusCode == 599) {
                    ErrorManager.showInternetError(PhoneStatistics.this);
                }
                else if (statusCode == 500) {
                    ErrorManager.show500Error(PhoneStatistics.this, false,
                            false, null);
                }
                else if (statusCode == 408) {
                    ErrorManager.showTimeoutError(PhoneStatistics.this,
                            false, new BuildScenario());
                }
                else {
                    ErrorManager.show500Error(PhoneStatistics.this, false,
                            false, null);
                }

                // Cleared for every status, including errors, so the next swipe is accepted and
                // the spinner stops.
                loadingPhone = false;
                phoneSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ArrayList<LaunchVoice>> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(PhoneStatistics.this, false,
                        false, null);
                loadingPhone = false;
                phoneSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // Set after enqueue. Retrofit delivers the callbacks later on the main thread, so they
        // always run after this assignment and can clear the flag.
        loadingPhone = true;
    }

    /**
     * Makes one pass over the list and puts each entry into the first code it matches, or into
     * other. Example: DL, dl, BY, WA gives live connect 2, busy 1, other 1, and percentages of
     * 50%, 25% and 25%. An empty list gives all zeros and "0%" everywhere.
     */
    private void calculateDispositionCounts(ArrayList<LaunchVoice> phoneDispositions) {
        int liveConnectCount = 0,
                answerMachineCount = 0,
                faxCount = 0,
                operatorInterceptCount = 0,
                noRingCount = 0,
                busyCount = 0,
                timeOutCount = 0,
                otherCount = 0;

        for (int i = 0; i < phoneDispositions.size(); i++) {
            if (phoneDispositions.get(i).disposition.equalsIgnoreCase(LIVE_CONNECT)) {
                liveConnectCount++;
            }
            else if (phoneDispositions.get(i).disposition.equalsIgnoreCase(ANSWERING_MACHINE)) {
                answerMachineCount++;
            }
            else if (phoneDispositions.get(i).disposition.equalsIgnoreCase(FAX)) {
                faxCount++;
            }
            else if (phoneDispositions.get(i).disposition.equalsIgnoreCase(OPERATOR_INTERCEPT)) {
                operatorInterceptCount++;
            }
            else if (phoneDispositions.get(i).disposition.equalsIgnoreCase(NO_RING)) {
                noRingCount++;
            }
            else if (phoneDispositions.get(i).disposition.equalsIgnoreCase(BUSY)) {
                busyCount++;
            }
            else if (phoneDispositions.get(i).disposition.equalsIgnoreCase(TIME_OUT)) {
                timeOutCount++;
            }
            else {
                otherCount++;
            }
        }

        // Counts are written before percentages, but the two fill separate sets of views.
        setDispositionCounts(liveConnectCount, answerMachineCount, faxCount, operatorInterceptCount,
                noRingCount, busyCount, timeOutCount, otherCount);

        setDispositionPercentages(liveConnectCount, answerMachineCount, faxCount, operatorInterceptCount,
                noRingCount, busyCount, timeOutCount, otherCount);
    }

    private void setDispositionPercentages(int liveConnectCount,
                                           int answerMachineCount,
                                           int faxCount,
                                           int operatorInterceptCount,
                                           int noRingCount,
                                           int busyCount,
                                           int timeOutCount,
                                           int otherCount) {
        // Each entry falls into exactly one bucket, so this sum equals the size of the list.
        int totalCalls = liveConnectCount + answerMachineCount + faxCount + operatorInterceptCount
                + noRingCount + busyCount + timeOutCount + otherCount;
        TextView liveConnect = findViewById(R.id.live_connect_percent);
        TextView answeringMachine = findViewById(R.id.answering_machine_percent);
        TextView fax = findViewById(R.id.fax_percent);
        TextView operatorIntercept = findViewById(R.id.operator_intercept_percent);
        TextView noRing = findViewById(R.id.no_ring_percent);
        TextView busy = findViewById(R.id.busy_percent);
        TextView timeOut = findViewById(R.id.time_out_percent);
        TextView other = findViewById(R.id.other_percent);

        liveConnect.setText(calculatePercentages(totalCalls, liveConnectCount));
        answeringMachine.setText(calculatePercentages(totalCalls, answerMachineCount));
        fax.setText(calculatePercentages(totalCalls, faxCount));
        operatorIntercept.setText(calculatePercentages(totalCalls, operatorInterceptCount));
        noRing.setText(calculatePercentages(totalCalls, noRingCount));
        busy.setText(calculatePercentages(totalCalls, busyCount));
        timeOut.setText(calculatePercentages(totalCalls, timeOutCount));
        other.setText(calculatePercentages(totalCalls, otherCount));
    }

    /**
     * DecimalFormat rounds halves to even, so 1 of 8 (12.5) shows "12" and 3 of 8 (37.5) shows
     * "38". Rounded values need not add up to 100: three outcomes of 1 each show 33% each, 99% in
     * all.
     */
    private String calculatePercentages(int totalCalls, int dispositionTotal) {
        // No calls yet: avoid showing "NaN%"
        if (totalCalls == 0)
            return "0%";
        // Rounded to a whole number as on StatisticsDetails: 1 of 4 gives "25%", 1 of 3 gives "33%".
        return new DecimalFormat("#").format(((double) dispositionTotal / (double) totalCalls) * 100) + "%";
    }

    private void setDispositionCounts(int liveConnectCount,
                                      int answerMachineCount,
                                      int faxCount,
                                      int operatorInterceptCount,
                                      int noRingCount,
                                      int busyCount,
                                      int timeOutCount,
                                      int otherCount) {
        TextView liveConnect = findViewById(R.id.live_connect_count);
        TextView answeringMachine = findViewById(R.id.answering_machine_count);
        TextView fax = findViewById(R.id.fax_count);
        TextView operatorIntercept = findViewById(R.id.operator_intercept_count);
        TextView noRing = findViewById(R.id.no_ring_count);
        TextView busy = findViewById(R.id.busy_count);
        TextView timeOut = findViewById(R.id.time_out_count);
        TextView other = findViewById(R.id.other_count);

        liveConnect.setText(String.valueOf(liveConnectCount));
        answeringMachine.setText(String.valueOf(answerMachineCount));
        fax.setText(String.valueOf(faxCount));
        operatorIntercept.setText(String.valueOf(operatorInterceptCount));
        noRing.setText(String.valueOf(noRingCount));
        busy.setText(String.valueOf(busyCount));
        timeOut.setText(String.valueOf(timeOutCount));
        other.setText(String.valueOf(otherCount));
    }

    /**
     * "Statistics" is read with get and cast, so the extra must be a Statistics instance. A
     * missing "Launch ID" gives 0.
     */
    private void getLaunchInfo() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            statistics = (Statistics) bundle.get("Statistics");
            launchID = bundle.getInt("Launch ID");
        }
    }

    /**
     * The fresh list replaces the cached details on the shared Statistics object. The phone number
     * count is shown again from that same object, not from the response.
     */
    public void updatePhoneCounts(ArrayList<LaunchVoice> phoneStats) {
        statistics.launchVoiceDetails = phoneStats;
        phoneCounts.setText(String.valueOf(statistics.phoneNumbers));
        calculateDispositionCounts(phoneStats);

        if (statistics.getEndTime() != null) {
            phoneSwipeRefreshLayout.setEnabled(false);
        }

        // The request callbacks also stop it, after every outcome.
        if (phoneSwipeRefreshLayout.isRefreshing()) {
            phoneSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Cancels any running request before the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (phoneStatisticsCallback != null) {
            phoneStatisticsCallback.cancel();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // android.R.id.home cancels the request and closes the screen, and the control center item
        // opens that screen. Both then pass the item on to super.
        switch(itemID) {
            case android.R.id.home:
                if (phoneStatisticsCallback != null) {
                    phoneStatisticsCallback.cancel();
                }
                finish();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(PhoneStatistics.this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the pending request so its callback does not update a screen that is being torn
     * down.
     */
    @Override
    protected void onDestroy() {
        if (phoneStatisticsCallback != null) {
            phoneStatisticsCallback.cancel();
        }
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }
}
