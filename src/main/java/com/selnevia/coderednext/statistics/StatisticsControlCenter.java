/*
 * An Android screen that offers four ways to look up launch statistics. Three of the taps only
 * open other screens: a date search, or one results screen titled for either ID or name search.
 * The fourth tap fetches the newest launch over the API and opens the main statistics screen with
 * it, or shows an error dialog chosen by status code. The pending request is kept in a field so
 * that back navigation, the Up button and destruction can cancel it. The progress dialog shown
 * before the request is dismissed at the end of either callback.
 */
package com.selnevia.coderednext.statistics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.ControlCenter;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Launch;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener for the four search rows, so onClick tells them apart by view ID.
 */
public class StatisticsControlCenter extends AppCompatActivity implements View.OnClickListener {

    /**
     * A new dialog is made on each last-launch tap, and the field is null until the first such
     * tap, hence the null checks before dismissing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the latest last-launch request so the navigation and lifecycle handlers can cancel it;
     * null until the first request.
     */
    private Call<ArrayList<Launch>> launchListCallback;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_control_center);

        LinearLayout searchByLaunchDate = findViewById(R.id.searchByDateLayout);
        LinearLayout searchByLaunchID = findViewById(R.id.searchByLaunchIDLayout);
        LinearLayout searchByLaunchName = findViewById(R.id.searchByNameLayout);
        LinearLayout searchLastLaunch = findViewById(R.id.searchLastLaunchLayout);

        searchByLaunchDate.setOnClickListener(this);
        searchByLaunchID.setOnClickListener(this);
        searchByLaunchName.setOnClickListener(this);
        searchLastLaunch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.searchByDateLayout:
                intent = new Intent(this, SearchByDate.class);
                startActivity(intent);
                break;
            case R.id.searchByLaunchIDLayout:
                intent = new Intent(this, LaunchResults.class);
                // Passing false selects the launch-ID title; the results screen gets only a Title
                // extra from this activity.
                intent.putExtras(addBundle(false));
                startActivity(intent);
                break;
            case R.id.searchByNameLayout:
                intent = new Intent(this, LaunchResults.class);
                intent.putExtras(addBundle(true));
                startActivity(intent);
                break;
            case R.id.searchLastLaunchLayout:
                // The dialog cannot be cancelled, so it blocks further taps until one of the
                // request callbacks dismisses it.
                showProgressDialog();
                getLastLaunch();
                break;
            default:
                break;
        }
    }
    
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.retrieving_last_launch));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void getLastLaunch() {
        // Get Last Launch
        APIInterface apiService = APIClient.getClient().create(APIInterface.class);

        // The sort string orders by launch ID descending, so the first element of the returned
        // list is taken as the latest launch.
        launchListCallback = apiService.launchList(0, 1, "launchid desc");

        // enqueue runs the request asynchronously, and Retrofit on Android delivers callbacks on
        // the main thread, so starting activities and touching the dialog inside them is allowed.
        launchListCallback.enqueue(new Callback<ArrayList<Launch>>() {
            @Override
            public void onResponse(@NonNull Call<ArrayList<Launch>> call, @NonNull Response<ArrayList<Launch>> response) {

                final int statusCode = response.code();
                // A 200 whose body is missing or empty fails this test and matches none of the
                // codes below, so it ends in the final else and shows the generic server error
                // dialog.
                if (statusCode == 200 && response.body() != null && !response.body().isEmpty()) {
                    Intent intent = new Intent(StatisticsControlCenter.this,
                            MainStatistics.class);

                    ArrayList<Launch> launches = response.body();
                    if (launches != null && !launches.isEmpty()) {
                        Launch launch = launches.get(0);

                        Bundle bundle = new Bundle();
                        // The launch travels as a Serializable under the key "Launch", so any
                        // screen reading it must use the same key.
                        bundle.putSerializable("Launch", launch);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                else if (statusCode == 401) {
                    // Check if that it is the error "Your account does not have access to the API feature."
                    String errorText = null;
                    // Reading the error body can throw, and a failed read leaves the text null,
                    // which leads to the login-expired dialog below.
                    try {
                        if (response.errorBody() != null) {
                            errorText = response.errorBody().string();
                        }
                    } catch (IOException e) {
                        errorText = null;
                    }
                    // Only this exact message marks an account without API access; every other 401
                    // is treated as an expired login.
                    if (errorText != null && errorText.contains(
                                    "Your account does not have access to the API feature.")) {
                        ErrorManager.showAccessDenied(StatisticsControlCenter.this, new BuildScenario());
                    }
                    else {
                        ErrorManager.showLoginExpired(StatisticsControlCenter.this);
                    }
                }
                else if (statusCode == 404) {
                    // Not Found
                    // The CodeRed Account does not have any launches
                    ErrorManager.showNoLaunchesError(StatisticsControlCenter.this);
                }
                else if (statusCode == 599) {
                    // No Internet
                    ErrorManager.showInternetError(StatisticsControlCenter.this,
                            new BuildScenario());
                }
                else if (statusCode == 500) {
                    // Internal Server Error
                    ErrorManager.show500Error(StatisticsControlCenter.this, false, true, null);
                }
                else if (statusCode == 408) {
                    // Connection Timed Out
                    ErrorManager.showTimeoutError(StatisticsControlCenter.this, true,
                            new BuildScenario());
                }
                else {
                    // Any other error
                    ErrorManager.show500Error(StatisticsControlCenter.this, false, true, null);
                }

                // This runs after every status branch, including the success case that has already
                // started a new screen.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<ArrayList<Launch>> call, @NonNull Throwable t) {
                // With no response there is no status to classify, so every failure gets the same
                // generic server error dialog.
                call.cancel();
                // the request failed without a response
                ErrorManager.show500Error(StatisticsControlCenter.this, false, true, null);

                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Both ID search and name search open the same results screen and differ only by this Title
     * string.
     */
    private Bundle addBundle(boolean isName) {
        Bundle bundle = new Bundle();
        if (isName) {
            bundle.putString("Title", getString(R.string.search_name));
        } else {
            bundle.putString("Title", getString(R.string.search_launch_id));
        }
        return bundle;
    }

    @Override
    public void onBackPressed() {
        // Cancelling stops a pending request's onResponse from opening the statistics screen after
        // the user has left.
        if (launchListCallback != null) {
            launchListCallback.cancel();
        }
        Intent intent = new Intent(this, ControlCenter.class);
        // CLEAR_TOP removes the activities above an existing ControlCenter in the task rather than
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button repeats the back-button path: cancel the request, then return to
            // ControlCenter.
            case android.R.id.home:
                if (launchListCallback != null) {
                    launchListCallback.cancel();
                }
                Intent intent = new Intent(this, ControlCenter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(intent);
                break;
            case R.id.action_control_center:
                // jump to ControlCenter
                ErrorManager.gotoControlCenter(this);
                break;
        }
        // The superclass is called for every item, whether or not a case above handled it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        //cancel and get rid of the call
        if (launchListCallback != null) {
            launchListCallback.cancel();
        }
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }
}
