/*
 * Fetches a launch's Twitter and Facebook posts and shows each one on its card behind a single
 * progress dialog. onCreate reads the Launch extra and counts the requests it will send into
 * expected. It sends them at once, or after a 1000 ms delay when no HTTP client exists yet. Each
 * reply or failure calls removeProgressDialog, which counts replies and closes the dialog when all
 * have arrived or any has failed. Every way out of the screen cancels both pending calls first.
 */
package com.selnevia.coderednext.statistics;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.StatMessage;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows what a launch posted to Twitter and Facebook. The "Launch" extra says which of the two the
 * launch used; only those are fetched, and each one shown on its own card.
 */
public class SocialStatistics extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private APIInterface apiInterface;
    private Launch launch;
    /**
     * Number of requests sent and number answered; the dialog closes when they match or on an
     * error.
     */
    private int expected;
    private int counter;
    /**
     * Set by the first failing reply and never cleared, so every later reply closes the dialog
     * again at once.
     */
    private boolean error;

    /**
     * Kept so that cancelCallbacks can stop them; each stays null until its request is sent.
     */
    private Call<StatMessage> tweetCallback;
    private Call<StatMessage> facebookCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_social);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        // Must run before the launch check below, which reads launch.
        getLaunchInfoFromBundle();

        // The close button is wired before the launch check, so it still works when the error is
        // shown and onCreate returns early.
        Button close = findViewById(R.id.back_to_results_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCallbacks();
                finish();
            }
        });

        if (launch == null || launch.statistics == null) {
            ErrorManager.showCustomError(SocialStatistics.this, true,
                    getString(R.string.error_message_stats));
            return;
        }

        // With only Twitter, expected is 1, so the single reply closes the dialog.
        if (launch.statistics.isTwitter) {
            expected++;
        }
        if (launch.statistics.isFacebook) {
            expected++;
        }
        // When neither platform applies, no dialog appears and no request is sent.
        if (expected == 0) {
            return;
        }

        showProgressDialog();
        if (!okClientExist()) {
            // The no-argument Handler posts to the looper of the thread running onCreate.
            // getComponents runs once after 1000 ms and does not check okClient again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getComponents();
                }
            }, 1000);
        } else {
            getComponents();
        }
    }

    /**
     * Returns false when CodeNext has no okClient yet, after asking RetroFitAdapter to log in
     * again. Callers then wait 1000 ms before sending the request.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            // Called only for its side effect; the returned interface is not used.
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else
            return true;
    }

    private void getComponents() {
        if (launch.statistics.isTwitter) {
            getTwitterComponent();
        }
        if (launch.statistics.isFacebook) {
            getFacebookComponent();
        }
    }

    //Progress dialog stuff
    private void showProgressDialog() {
        // The same dialog object is reused if shown again, so the screen has at most one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.loading_ellipsis));
        // Not cancelable, so only removeProgressDialog or onDestroy closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    public void removeProgressDialog() {
        // With expected 2, the first reply makes counter 1 and the dialog stays; the second makes
        // it 2, closes the dialog and resets counter to 0. After an error, the first reply already
        // closes it, and a later reply calls dismiss again.
        counter++;
        if (counter == expected || error) {
            counter = 0;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private void getTwitterComponent() {
        // The Call is stored before enqueue, so a close that comes right after can still cancel
        // it.
        tweetCallback = apiInterface.getTweetStatMessage(launch.launchID);
        tweetCallback.enqueue(new Callback<StatMessage>() {
            @Override
            public void onResponse(@NonNull Call<StatMessage> call, @NonNull Response<StatMessage> response) {
                showComponent(response, R.id.twitterCardView, R.id.twitterBodyTextView);
            }

            @Override
            public void onFailure(@NonNull Call<StatMessage> call, @NonNull Throwable t) {
                showFailure(call);
            }
        });
    }

    private void getFacebookComponent() {
        facebookCallback = apiInterface.getFacebookStatMessage(launch.launchID);
        facebookCallback.enqueue(new Callback<StatMessage>() {
            @Override
            public void onResponse(@NonNull Call<StatMessage> call, @NonNull Response<StatMessage> response) {
                showComponent(response, R.id.facebookCardView, R.id.facebookBodyTextView);
            }

            @Override
            public void onFailure(@NonNull Call<StatMessage> call, @NonNull Throwable t) {
                showFailure(call);
            }
        });
    }

    /**
     * 200 shows the card with the posted text. 404 means the launch has no such post and is no
     * error; any other status is.
     */
    private void showComponent(Response<StatMessage> response, int cardViewId, int bodyTextViewId) {
        int statusCode = response.code();
        // A 200 with no body falls through to the next test; it is not 404, so it is shown as a
        // server error.
        if (statusCode == 200 && response.body() != null) {
            CardView cardView = findViewById(cardViewId);
            cardView.setVisibility(View.VISIBLE);
            TextView bodyTextView = findViewById(bodyTextViewId);
            bodyTextView.setText(response.body().getText());
        } else if (statusCode != 404) {
            // Set before removeProgressDialog runs, so this reply closes the dialog even while the
            // other request is still pending.
            error = true;
            showErrorMessage(response.errorBody(), statusCode);
        }
        // Reached on every path, 404 included, so each reply is counted exactly once.
        removeProgressDialog();
    }

    private void showFailure(Call<StatMessage> call) {
        // Back, Up and onDestroy cancel pending calls; a closed screen shows no error.
        if (call.isCanceled())
            return;
        error = true;
        // Every non-cancelled network failure shows the generic server error, whatever the cause.
        ErrorManager.show500Error(SocialStatistics.this, false, true, null);
        removeProgressDialog();
    }

    //Error handling
    private void showErrorMessage(final ResponseBody errorBody, final int statusCode) {
        // A 401 reads the error body to tell a feature not granted from an expired login. The body
        // can be read only once, and a failed read counts as an expired login.
        if (statusCode == 401) {
            String errorText = null;
            if (errorBody != null) {
                try {
                    errorText = errorBody.string();
                } catch (IOException e) {
                    errorText = null;
                }
            }
            if (errorText != null
                    && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(SocialStatistics.this, new BuildScenario());
            } else {
                ErrorManager.showLoginExpired(SocialStatistics.this);
            }
        } else if (statusCode == 599) {
            // 599 maps to the connection message and 408 to the timeout message. Any other status,
            // including a 200 with no body, gets the generic server error.
            ErrorManager.showInternetError(SocialStatistics.this, new BuildScenario());
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(SocialStatistics.this, true, new BuildScenario());
        } else {
            ErrorManager.show500Error(SocialStatistics.this, false, true, null);
        }
    }

    //Getting launch info
    private void getLaunchInfoFromBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // bundle.get returns null when the extra is missing, which onCreate reports as an
            // error. A value of another type throws ClassCastException.
            launch = (Launch) bundle.get("Launch");
        }
    }

    @Override
    public void onBackPressed() {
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
            case android.R.id.home:
                // Up behaves the same as Back and the close button.
                cancelCallbacks();
                finish();
                break;
            case R.id.action_control_center:
                // Leaves the calls running; only Up, Back, the close button and onDestroy cancel
                // them.
                ErrorManager.gotoControlCenter(SocialStatistics.this);
                break;
        }
        // super is called for every item, after whatever action was taken.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        cancelCallbacks();
        // A dialog still showing when the activity is destroyed would outlive its window, so it is
        // dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void cancelCallbacks() {
        // Both fields stay null when no request went out: the launch was missing, neither platform
        // applied, or the 1000 ms delay has not run yet.
        if (tweetCallback != null) {
            tweetCallback.cancel();
        }
        if (facebookCallback != null) {
            facebookCallback.cancel();
        }
    }
}
