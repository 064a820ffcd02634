/*
 * Shows one launch's statistics, taken from the intent extras. It fills seven phone disposition
 * counts and their rounded percentages, and greys out and disables each media tile that has
 * nothing to show. onCreate fills the views from that launch and, when the map flag is on, fetches
 * the launch's polygon behind a progress dialog. While the launch has no end time, it polls the
 * statistics every ten seconds and allows pull-to-refresh. Each successful statistics response
 * replaces launch.statistics and redraws the counts and percentages; through setEndTime, it stops
 * polling once an end time appears. The shared loading flag keeps one statistics request in flight
 * at a time, and taps on tiles open per-type detail screens or the map.
 */
package com.selnevia.coderednext.statistics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.SavedAudienceMap;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.Polygon;
import com.selnevia.coderednext.objects.Statistics;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatisticsDetails extends AppCompatActivity implements View.OnClickListener {

    private Button messageDetailsButton;  //Details button
    private Button viewMapButton;  //Map button

    private ProgressDialog progressDialog;  //Progress dialog
    /**
     * Guards getLaunchStats so a refresh or timer tick cannot start a second statistics request;
     * it is set before the enqueue and cleared in every callback branch.
     */
    private boolean loading;  //Specifies if it is loading

    /**
     * Read from the "Launch" extra in getLaunchInfoFromBundle; nearly every method dereferences
     * launch.statistics, so that extra has to carry statistics.
     */
    private Launch launch;  //Launch with stats and polygon

    private RelativeLayout phoneRelativeLayout;  //Phone media layout
    private RelativeLayout textRelativeLayout;  //Text media layout
    private RelativeLayout emailRelativeLayout;  //Email media layout
    private RelativeLayout tddRelativeLayout;  //TDD media layout
    private RelativeLayout mobileRelativeLayout;  //Mobile media layout
    private RelativeLayout socialRelativeLayout;  //Social media layout

    private APIInterface apiInterface;  //API client
    /**
     * Both calls are kept so the pending request can be cancelled on back, up or destroy; each new
     * request replaces the stored call.
     */
    private Call<Statistics> statisticsCallback;
    private Call<Polygon> polygonCallback;

    /**
     * Created only when the launch has no end time at start; cancelled by setEndTime once an end
     * time arrives, or in onDestroy.
     */
    private Timer timer;

    /**
     * Enabled only while the scroll view sits at the top and the launch has no end time.
     */
    public SwipeRefreshLayout swipeRefreshLayout;  //Swipe refresh layout for refreshing the stats page

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_details);

        apiInterface = APIClient.getClient().create(APIInterface.class); // Create API Client

        // The launch must be read first, because both fill methods that follow dereference
        // launch.statistics.
        getLaunchInfoFromBundle();
        setPhoneDispositionCounts();
        setDispositionPercentages();

        messageDetailsButton = findViewById(R.id.messageDetailsButton);  // Assign the view using findViewById()
        viewMapButton = findViewById(R.id.viewMapButton);

        phoneRelativeLayout = findViewById(R.id.phoneRelativeLayout);
        textRelativeLayout = findViewById(R.id.textRelativeLayout);
        emailRelativeLayout = findViewById(R.id.emailRelativeLayout);
        tddRelativeLayout = findViewById(R.id.tddRelativeLayout);
        mobileRelativeLayout = findViewById(R.id.mobileRelativeLayout);
        socialRelativeLayout = findViewById(R.id.socialRelativeLayout);

        // Needs the six layouts assigned just above; it greys out and disables the tiles whose
        // media type has no data.
        setMessageComponentColors();

        // setOnClickListener makes a view clickable again, even one that setMessageComponentColors
        // disabled, which is why onClick rechecks each count before opening a screen.
        messageDetailsButton.setOnClickListener(this);
        viewMapButton.setOnClickListener(this);
        // Make the media layouts clickable
        phoneRelativeLayout.setOnClickListener(this);
        textRelativeLayout.setOnClickListener(this);
        emailRelativeLayout.setOnClickListener(this);
        tddRelativeLayout.setOnClickListener(this);
        mobileRelativeLayout.setOnClickListener(this);
        socialRelativeLayout.setOnClickListener(this);

        // Determine if the details button shouldn't be displayed or not.  If all statistics are zero or false, then don't display.
        if((launch.statistics.phoneNumbers == 0) && (launch.statistics.smses == 0) && (launch.statistics.emails == 0)
                && (launch.statistics.tdds == 0) && !launch.statistics.isTwitter  && !launch.statistics.isFacebook
                && !launch.statistics.isMobile) {
            messageDetailsButton.setVisibility(View.GONE);
        }

        // Declared final so the anonymous scroll listener can read its scroll position.
        final ScrollView statsScrollView = findViewById(R.id.stats_scroll_view);
        swipeRefreshLayout = findViewById(R.id.stats_swipe_refresh_layout);
        statsScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {  //Enable/disable the refreshing layout if user is on top/away from the top

                // Being at the top is not enough: the launch must still have statistics and no end
                // time, so a finished launch keeps refresh off at any scroll position.
                int scrollY = statsScrollView.getScrollY();
                if (scrollY == 0 && (launch.statistics != null && launch.statistics.getEndTime() == null)) {
                    swipeRefreshLayout.setEnabled(true);
                }
                else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a request is pending or refresh is disabled is ignored; the spinner
                // then stays until setEndTime or an error path clears it.
                if (!loading && swipeRefreshLayout.isEnabled()) {
                    // When the OkHttp client was missing, okClientExist has just called
                    // RetroFitAdapter.getRetroInterface, and the request then runs after a
                    // one-second delay on a Handler of the main thread.
                    if (!okClientExist()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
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
        });

        // Polling starts only for an unfinished launch: the first LaunchStats tick comes after 10
        // s, then one every 10 s; a finished launch gets no timer and refresh is switched off.
        if(launch.statistics != null && launch.statistics.getEndTime() == null) {
            timer = new Timer();
            timer.schedule(new LaunchStats(), 10000, 10000);
        }
        else
            swipeRefreshLayout.setEnabled(false);

        // The dialog shown here is removed on every path: after the polygon response or failure,
        // or right away when the map flag is off.
        if(launch != null) {
            showProgressDialog();
            if (!okClientExist()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With the map flag off, no polygon is fetched and the map button is
                        // disabled and hidden.
                        if (CodeNext.getInstance().getFlag().map) {
                            getMapping();
                        }
                        else {
                            viewMapButton.setEnabled(false);
                            viewMapButton.setVisibility(View.GONE);
                            removeProgressDialog();
                        }
                    }
                }, 1000);
            } else {
                if (CodeNext.getInstance().getFlag().map) {
                    getMapping();
                }
                else {
                    viewMapButton.setEnabled(false);
                    viewMapButton.setVisibility(View.GONE);
                    removeProgressDialog();
                }
            }
        }
        else {
            ErrorManager.show500Error(this, false, true, null);
        }
    }

    /**
     * Reuses a single dialog across calls; being non-cancelable, it closes only through
     * removeProgressDialog.
     */
    private void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.loading_ellipsis));
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    /* remove progress dialog */
    public void removeProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private boolean okClientExist() {  // Checks whether the OkHttp client exists, creating it if not
        // Returns false on the call that triggers the adapter, so callers delay their first
        // request; it returns true once CodeNext holds a client.
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        }

        return true;
    }

    /**
     * Leaves launch null when the intent has no extras; the cast expects the "Launch" extra to
     * hold a Launch, the same key this class uses when passing the launch on.
     */
    private void getLaunchInfoFromBundle() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            launch = (Launch) bundle.get("Launch");
        }
    }

    /**
     * Writes each of the seven disposition counts from launch.statistics into its TextView; it
     * runs at creation and again after every successful statistics response.
     */
    private void setPhoneDispositionCounts() {
        TextView liveConnectCount = findViewById(R.id.live_connect_count);
        TextView answeringMachineCount = findViewById(R.id.answering_machine_count);
        TextView faxCount = findViewById(R.id.fax_count);
        TextView operatorInterceptCount = findViewById(R.id.operator_intercept_count);
        TextView noRingCount = findViewById(R.id.no_ring_count);
        TextView busyCount = findViewById(R.id.busy_count);
        TextView timeOutCount = findViewById(R.id.time_out_count);

        liveConnectCount.setText(String.valueOf(launch.statistics.getDispositions().getDL()));
        answeringMachineCount.setText(String.valueOf(launch.statistics.getDispositions().getDA()));
        faxCount.setText(String.valueOf(launch.statistics.getDispositions().getFX()));
        operatorInterceptCount.setText(String.valueOf(launch.statistics.getDispositions().getOI()));
        noRingCount.setText(String.valueOf(launch.statistics.getDispositions().getNR()));
        busyCount.setText(String.valueOf(launch.statistics.getDispositions().getBY()));
        timeOutCount.setText(String.valueOf(launch.statistics.getDispositions().getTO()));
    }

    private void setDispositionPercentages() {
        // Every percentage below is one disposition count's share of this total, formatted by
        // calculatePercentages.
        int totalDispositions = launch.statistics.getDispositions().getTotalCount();

        TextView liveConnectPercent = findViewById(R.id.live_connect_percent);
        TextView answeringMachinePercent = findViewById(R.id.answering_machine_percent);
        TextView faxPercent = findViewById(R.id.fax_percent);
        TextView operatorInterceptPercent = findViewById(R.id.operator_intercept_percent);
        TextView noRingPercent = findViewById(R.id.no_ring_percent);
        TextView busyPercent = findViewById(R.id.busy_percent);
        TextView timeOutPercent = findViewById(R.id.time_out_percent);

        liveConnectPercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getDL()));
        answeringMachinePercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getDA()));
        faxPercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getFX()));
        operatorInterceptPercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getOI()));
        noRingPercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getNR()));
        busyPercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getBY()));
        timeOutPercent.setText(calculatePercentages(totalDispositions, launch.statistics.getDispositions().getTO()));
    }

    /**
     * Rounds to a whole percent with DecimalFormat("#"), which rounds half to even: 1 of 8 is 12.5
     * and shows "12%", while 3 of 8 is 37.5 and shows "38%". A zero count returns "0%" without
     * dividing.
     */
    private String calculatePercentages(int totalDispositions, int number) {
        if (number != 0) {
            double exactPercentage = ((double)number / (double)totalDispositions) * 100d;
            DecimalFormat df = new DecimalFormat("#");
            return df.format(exactPercentage) + "%";
        }

        return "0%";
    }

    /**
     * A count of zero or below counts as nothing to show; such a tile gets the grey background and
     * the disabled icon, and it stops being clickable.
     */
    private void setMessageComponentColors() {
        if (launch.statistics.phoneNumbers <= 0) {
            phoneRelativeLayout.setClickable(false);
            phoneRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statistics_grey));
            ((ImageView)findViewById(R.id.phone_image)).setImageResource(R.drawable.phone_disable);
        }

        if (launch.statistics.emails <= 0) {
            emailRelativeLayout.setClickable(false);
            emailRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statistics_grey));
            ((ImageView)findViewById(R.id.email_image)).setImageResource(R.drawable.email_disable);
        }

        if (launch.statistics.smses <= 0) {
            textRelativeLayout.setClickable(false);
            textRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statistics_grey));
            ((ImageView)findViewById(R.id.text_image)).setImageResource(R.drawable.text_disable);
        }

        if (launch.statistics.tdds <= 0) {
            tddRelativeLayout.setClickable(false);
            tddRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statistics_grey));
            ((ImageView)findViewById(R.id.tdd_image)).setImageResource(R.drawable.tdd_disable);
        }

        if (!launch.statistics.isMobile) {
            mobileRelativeLayout.setClickable(false);
            mobileRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statistics_grey));
            ((ImageView)findViewById(R.id.mobile_image)).setImageResource(R.drawable.mobile_disable);
        }

        // The social tile is disabled only when neither Facebook nor Twitter is set.
        if (!launch.statistics.isFacebook && !launch.statistics.isTwitter) {
            socialRelativeLayout.setClickable(false);
            socialRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.statistics_grey));
            ((ImageView)findViewById(R.id.social_image)).setImageResource(R.drawable.social_disable);
        }
    }

    /**
     * Called from pull-to-refresh and from each timer tick. A 200 response redraws the counts,
     * percentages and end-time state, while the tiles and the details button keep the state that
     * onCreate gave them.
     */
    private void getLaunchStats() {  // Get Launch Statistics
        if(!loading) {
            loading = true;
            statisticsCallback = apiInterface.launchStats(launch.launchID);

            statisticsCallback.enqueue(new Callback<Statistics>() {
                @Override
                public void onResponse(Call<Statistics> call, Response<Statistics> response) {
                    int statusCode = response.code();

                    if (statusCode == 200) {
                        // The whole statistics object is replaced, not merged, so later taps in
                        // onClick see the fresh counts.
                        launch.statistics = response.body();
                        setPhoneDispositionCounts();
                        setDispositionPercentages();
                        // Stops the polling once the server reports an end time, and ends any
                        // refresh spinner.
                        setEndTime();
                    }
                    else {
                        showErrorMessage(response.errorBody(), statusCode);
                        // On this branch the spinner is ended here, because setEndTime is not
                        // reached.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    loading = false;
                }

                @Override
                public void onFailure(Call<Statistics> call, Throwable t) {
                    call.cancel();
                    ErrorManager.show500Error(StatisticsDetails.this, false, true, null);
                    swipeRefreshLayout.setRefreshing(false);
                    loading = false;
                }
            });
        }
    }

    /**
     * Runs once from onCreate. A 200 response stores the polygon that showGeometryOnMap passes to
     * the map screen, a 404 with an error body hides the map button without an error screen, and
     * any other code goes to showErrorMessage.
     */
    private void getMapping() {  //Get Mapping
        polygonCallback = apiInterface.launchMap(launch.launchID);

        polygonCallback.enqueue(new Callback<Polygon>() {
            @Override
            public void onResponse(Call<Polygon> call, Response<Polygon> response) {
                int statusCode = response.code();

                if (statusCode == 200) {
                    launch.polygon = response.body();
                }
                else if (response.errorBody() != null && response.errorBody().byteStream() != null && statusCode == 404) {  //404 so disable view map button
                    viewMapButton.setEnabled(false);
                    viewMapButton.setVisibility(View.GONE);
                }
                else {
                    showErrorMessage(response.errorBody(), statusCode);
                }

                // Closes the dialog opened in onCreate whatever the status code was.
                removeProgressDialog();
            }

            @Override
            public void onFailure(Call<Polygon> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(StatisticsDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    /**
     * An end time cancels the timer and purges its queue, so no further ticks run, and disables
     * refresh. Otherwise refresh is re-enabled at any scroll position, until the scroll listener
     * sets it again on the next scroll.
     */
    public void setEndTime() {
        if(launch.statistics.getEndTime() != null) {
            timer.cancel();
            timer.purge();
            swipeRefreshLayout.setEnabled(false);
        }
        else
            swipeRefreshLayout.setEnabled(true);
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Maps a status code to one ErrorManager screen: 401 splits on the body text, 404 means no
     * statistics, 599 no internet, 408 a timeout, and 500 or any other code the generic server
     * error.
     */
    private void showErrorMessage(ResponseBody body, int statusCode) {

        if(statusCode == 401) { // If 401 and "Your account does not have access to the API feature": Show access denied, otherwise show login expired
            String errorText = null;
            try {
                // string() consumes the body, so it is read only once here; a read failure counts
                // as no text and leads to the login-expired screen.
                errorText = body != null ? body.string() : null;
            } catch (IOException e) {
                errorText = null;
            }
            // Only a body containing this exact sentence, final period included, gives the
            // access-denied screen.
            if(errorText != null && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this, new BuildScenario());
            }
            else {
                ErrorManager.showLoginExpired(this);
            }
        }
        else if(statusCode == 404) { // 404 is no statistics
            ErrorManager.showCustomError(this, true, getString(R.string.error_no_stats));
        }
        else if(statusCode == 599) { // 599 is No internet
            ErrorManager.showInternetError(this, new BuildScenario());
        }
        else if(statusCode == 500) { // 500 is Internal Server Error
            ErrorManager.show500Error(this, false, true, null);
        }
        else if(statusCode == 408) { // 408 is Timeout
            ErrorManager.showTimeoutError(this, true, new BuildScenario());
        }
        else {  //Anything else is a 500
            ErrorManager.show500Error(this, false, true, null);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        // The voice, sms and email tiles send the launch ID plus a contact-type string, the TDD
        // tile sends only its count, and the details button and the social tile send the whole
        // serialized launch.
        switch (v.getId()) {
            case R.id.messageDetailsButton:
                intent = new Intent(this, StatisticsMessageDetails.class);
                bundle = new Bundle();
                bundle.putSerializable("Launch", launch);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.viewMapButton:
                // Opens the map with whatever launch.polygon holds at the time of the tap.
                showGeometryOnMap();
                break;

            case R.id.phoneRelativeLayout:
                if (launch.statistics.phoneNumbers > 0) {
                    intent = new Intent(this, ContactsStatistics.class);
                    bundle = new Bundle();
                    bundle.putInt("LaunchID", launch.launchID);
                    bundle.putString("ContactType", "voice");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;

            case R.id.textRelativeLayout:
                if (launch.statistics.smses > 0) {
                    intent = new Intent(this, ContactsStatistics.class);
                    bundle = new Bundle();
                    bundle.putInt("LaunchID", launch.launchID);
                    bundle.putString("ContactType", "sms");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;

            case R.id.emailRelativeLayout:
                if (launch.statistics.emails > 0) {
                    intent = new Intent(this, ContactsStatistics.class);
                    bundle = new Bundle();
                    bundle.putInt("LaunchID", launch.launchID);
                    bundle.putString("ContactType", "email");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;

            case R.id.tddRelativeLayout:
                if (launch.statistics.tdds > 0) {
                    intent = new Intent(this, TddStatistics.class);
                    bundle = new Bundle();
                    bundle.putInt("TddCount", launch.statistics.tdds);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;

            case R.id.mobileRelativeLayout:
                if (launch.statistics.isMobile)
                    showGeometryOnMap();
                break;

            case R.id.socialRelativeLayout:
                if (launch.statistics.isTwitter || launch.statistics.isFacebook) {
                    intent = new Intent(this, SocialStatistics.class);
                    bundle = new Bundle();
                    bundle.putSerializable("Launch", launch);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Passes the polygon stored by getMapping under the "Polygon" key that the map screen reads.
     */
    private void showGeometryOnMap() {
        Intent intent = new Intent(this, SavedAudienceMap.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Polygon", launch.polygon);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar up button both cancel the two pending requests before finishing the
        // screen.
        if (statisticsCallback != null)
            statisticsCallback.cancel();
        if (polygonCallback != null)
            polygonCallback.cancel();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu items other than up and the control-center action are left to the superclass.
        if(id != android.R.id.home) {  //Handle control center button click
            if(id == R.id.action_control_center)
                ErrorManager.gotoControlCenter(this);
        }
        else {  //Handle back press
            if (statisticsCallback != null)
                statisticsCallback.cancel();
            if (polygonCallback != null)
                polygonCallback.cancel();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancels both requests here too, covering any exit path other than back or up, and stops
        // the polling.
        if (timer != null)
            timer.cancel();
        if (statisticsCallback != null)
            statisticsCallback.cancel();
        if (polygonCallback != null)
            polygonCallback.cancel();
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }

    /**
     * Runs getLaunchStats on each timer tick; the loading flag skips a tick while an earlier
     * request is still pending.
     */
    public class LaunchStats extends TimerTask {

        @Override
        public void run() {
            getLaunchStats();
        }
    }
}
