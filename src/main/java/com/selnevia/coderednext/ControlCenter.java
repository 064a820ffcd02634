/*
 * Home activity that swaps between a fragment container holding the home tiles and a settings view
 * listing the linked Twitter accounts. It makes two network calls, one loading the accounts and
 * one fetching a sign-in token. Both share one loading flag and one progress dialog, so only one
 * runs at a time. When CodeNext has no Retrofit 1 client yet, they trigger a re-login and wait a
 * second first. Answers go to the list view and CodeNext.twitterAccounts or to showErrorMessage,
 * which maps status codes to ErrorManager dialogs; onDestroy cancels both pending calls.
 */
package com.selnevia.coderednext;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.fragments.MainControlCenterFragment;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.MultipleTwitterCredentials;
import com.selnevia.coderednext.objects.TwitterOAuth;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen. View 0 hosts the tiles of MainControlCenterFragment; view 1 is the settings view,
 * which lists the linked Twitter accounts and links another one through TwitterWebView.
 */
public class ControlCenter extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kind of area of objects/CRAudienceArea.
     */
    public enum AreaType {
        CIRCLE,
        POLYGON
    }

    /**
     * Request code for TwitterWebView. TwitterWebView sets no data, only RESULT_OK or
     * RESULT_CANCELED.
     */
    private final int REQUEST_CODE_TWITTER = 2;

    private FrameLayout controlCenterFrame;
    private LinearLayout settingsView;
    private ListView twitterAccountsListView;
    private TextView noTwitterAccountsTextView;
    private ProgressDialog progressDialog;
    /**
     * True from the start of either request until its callback runs; a tap on add, or a reload,
     * during that time is dropped rather than queued.
     */
    private boolean loading;

    private APIInterface apiInterface;
    /**
     * Kept only so onDestroy can cancel them; each field holds the latest call made.
     */
    private Call<ArrayList<MultipleTwitterCredentials>> twitterAccountsCallback;
    private Call<TwitterOAuth> twitterOAuthCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_center);

        // Retrofit 2 service from APIClient, the client that LoginActivity initialises with the
        // login response.
        apiInterface = APIClient.getClient().create(APIInterface.class);

        controlCenterFrame = findViewById(R.id.controlCenterFrame);
        settingsView = findViewById(R.id.settingsView);
        twitterAccountsListView = findViewById(R.id.twitterAccountsListView);
        noTwitterAccountsTextView = findViewById(R.id.noTwitterAccountsTextView);
        Button addTwitterAccountButton = findViewById(R.id.addTwitterAccountButton);
        addTwitterAccountButton.setOnClickListener(this);

        // Every creation starts on the home tiles, recreation included.
        displayView(0);
    }

    /**
     * 0 shows the home tiles, 1 the settings view inside this activity.
     */
    public void displayView(int position) {
        switch (position) {
            case 0:
                // A recreated activity already holds the restored fragment.
                if (getSupportFragmentManager().findFragmentById(R.id.controlCenterFrame) == null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.controlCenterFrame, new MainControlCenterFragment())
                            .commit();
                }
                settingsView.setVisibility(View.GONE);
                controlCenterFrame.setVisibility(View.VISIBLE);
                break;
            case 1:
                controlCenterFrame.setVisibility(View.GONE);
                settingsView.setVisibility(View.VISIBLE);
                // Reloads from the server every time the settings view is shown; the loading flag
                // drops the call if a request is already running.
                loadTwitterAccounts();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addTwitterAccountButton:
                addTwitterAccount();
                break;
        }
    }

    /**
     * Returns false when CodeNext has no okClient yet, after asking RetroFitAdapter to log in
     * again. Callers then wait 1000 ms before sending the request.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else
            return true;
    }

    private void loadTwitterAccounts() {
        // Also stops the reload from onActivityResult from overlapping a request still in flight.
        if (loading) {
            return;
        }
        loading = true;
        showProgressDialog();
        if (!okClientExist()) {
            // The Handler is created on the UI thread, so getTwitterAccounts runs there after 1000
            // ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTwitterAccounts();
                }
            }, 1000);
        } else {
            getTwitterAccounts();
        }
    }

    private void getTwitterAccounts() {
        // Stored before enqueue so onDestroy can cancel it while it is in flight.
        twitterAccountsCallback = apiInterface.getTwitterAccounts();
        twitterAccountsCallback.enqueue(new Callback<ArrayList<MultipleTwitterCredentials>>() {
            @Override
            public void onResponse(Call<ArrayList<MultipleTwitterCredentials>> call, Response<ArrayList<MultipleTwitterCredentials>> response) {
                // Cleared first, so whether the list or an error dialog follows, the screen is
                // ready for a new request.
                loading = false;
                removeProgressDialog();
                int statusCode = response.code();
                // A 404 means the user has no linked account, like an empty list.
                if (statusCode == 200 && response.body() != null) {
                    // TwitterWebView checks a new account against this list.
                    CodeNext.twitterAccounts = response.body();
                    setTwitterAccounts(response.body());
                } else if (statusCode == 404) {
                    CodeNext.twitterAccounts = new ArrayList<>();
                    setTwitterAccounts(new ArrayList<MultipleTwitterCredentials>());
                } else {
                    // The error body is passed unread; showErrorMessage reads it only for a 401.
                    showErrorMessage(response.errorBody(), statusCode);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<MultipleTwitterCredentials>> call, Throwable t) {
                // onDestroy cancels pending calls; a closed screen shows no error.
                if (call.isCanceled())
                    return;
                loading = false;
                removeProgressDialog();
                // Any failure without an HTTP answer shows the generic server dialog, not the
                // connection one.
                ErrorManager.show500Error(ControlCenter.this, false);
            }
        });
    }

    /**
     * Shows only the user names, in the order the server sent them; an empty list shows the
     * no-accounts text instead of rows. Example: two accounts give two rows and hide the text.
     */
    private void setTwitterAccounts(ArrayList<MultipleTwitterCredentials> accounts) {
        ArrayList<String> userNames = new ArrayList<>();
        for (MultipleTwitterCredentials account : accounts) {
            userNames.add(account.getUserName());
        }
        // A new adapter on each call replaces the old rows entirely.
        twitterAccountsListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, userNames));
        noTwitterAccountsTextView.setVisibility(userNames.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the backend for a sign-in page and its request token, then opens TwitterWebView on
     * them.
     */
    private void addTwitterAccount() {
        if (loading) {
            return;
        }
        loading = true;
        showProgressDialog();
        if (!okClientExist()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTwitterOAuthToken();
                }
            }, 1000);
        } else {
            getTwitterOAuthToken();
        }
    }

    private void getTwitterOAuthToken() {
        // Stored before enqueue so onDestroy can cancel it while it is in flight.
        twitterOAuthCallback = apiInterface.getTwitterOAuthToken();
        twitterOAuthCallback.enqueue(new Callback<TwitterOAuth>() {
            @Override
            public void onResponse(Call<TwitterOAuth> call, Response<TwitterOAuth> response) {
                loading = false;
                removeProgressDialog();
                int statusCode = response.code();
                if (statusCode == 200 && response.body() != null) {
                    Intent intent = new Intent(ControlCenter.this, TwitterWebView.class);
                    // TwitterWebView receives the sign-in URL and the request token under these
                    // two keys.
                    intent.putExtra("AuthUrl", response.body().getAuthUrl());
                    intent.putExtra("AuthToken", response.body().getRequestToken());
                    // The outcome comes back to onActivityResult under REQUEST_CODE_TWITTER.
                    startActivityForResult(intent, REQUEST_CODE_TWITTER);
                } else {
                    showErrorMessage(response.errorBody(), statusCode);
                }
            }

            @Override
            public void onFailure(Call<TwitterOAuth> call, Throwable t) {
                // onDestroy cancels pending calls; a closed screen shows no error.
                if (call.isCanceled())
                    return;
                loading = false;
                removeProgressDialog();
                ErrorManager.show500Error(ControlCenter.this, false);
            }
        });
    }

    /**
     * TwitterWebView finishes with RESULT_OK once it has posted the account, so the list reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled sign-in leaves the list as it is.
        if (requestCode == REQUEST_CODE_TWITTER && resultCode == RESULT_OK) {
            loadTwitterAccounts();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Error handling. The screen stays open on every error.
    private void showErrorMessage(ResponseBody errorBody, int statusCode) {
        // A 401 means one of two things. If the body holds this exact text, the account lacks the
        // API feature. Otherwise the login has expired, and that dialog also sends the user to the
        // login screen.
        if (statusCode == 401) {
            String errorText = null;
            if (errorBody != null) {
                try {
                    // string() reads the whole body and closes it, so the body is read only here,
                    // once.
                    errorText = errorBody.string();
                } catch (IOException e) {
                    // An unreadable body is treated as an expired login.
                    errorText = null;
                }
            }
            if (errorText != null
                    && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(ControlCenter.this);
            } else {
                ErrorManager.showLoginExpired(ControlCenter.this);
            }
        } else if (statusCode == 400) {
            ErrorManager.show400Error(ControlCenter.this);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(ControlCenter.this);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(ControlCenter.this);
        } else {
            // Every other code, 403 and the 5xx range included, gets the generic dialog.
            ErrorManager.show500Error(ControlCenter.this, false);
        }
    }

    private void showProgressDialog() {
        // One dialog is reused for every request, so repeated calls never stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.loading_ellipsis));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Called after show because an AlertDialog creates its buttons only when shown; setStyle
        // skips any that are absent.
        ErrorManager.setStyle(progressDialog, this);
    }

    private void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Back from the settings view returns to the home tiles; back from the tiles leaves the app.
     */
    @Override
    public void onBackPressed() {
        // The progress dialog is not cancelable, so no request is pending when back reaches here.
        if (settingsView.getVisibility() == View.VISIBLE) {
            // displayView(0) finds the existing fragment and only swaps visibility, so the tiles
            // are not rebuilt.
            displayView(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled call makes onFailure return early on isCanceled, so no dialog opens on a
        // destroyed activity.
        if (twitterAccountsCallback != null)
            twitterAccountsCallback.cancel();
        if (twitterOAuthCallback != null)
            twitterOAuthCallback.cancel();
        // Dismissed here so the dialog window does not outlive the activity.
        removeProgressDialog();
        super.onDestroy();
    }
}
