/*
 * Checks the two fields, then runs one login request and, only after a 200, a second request for
 * the user's name before opening ControlCenter. The loading flag and a non-cancelable progress
 * dialog span both requests, and every path that ends them clears the flag and dismisses the
 * dialog. Credentials are written only after a 200, so a refused login leaves the previously
 * stored ones in place.
 */
package com.selnevia.coderednext;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.CallbackManager;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.Flag;
import com.selnevia.coderednext.objects.Link;
import com.selnevia.coderednext.objects.LoginRetro;
import com.selnevia.coderednext.objects.UserInfo;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher. Logs in through Retrofit 1 with the user name and password typed here. On 200 it stores
 * the encrypted credentials that RetroFitAdapter reads for the silent re-login, hands the client to
 * CodeNext and the session cookie to APIClient, fills the feature flags from the answer's Links,
 * stores the user's name and opens ControlCenter. A refused login stays here with its error shown.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private TextView loginErrorTextView;
    private ProgressDialog progressDialog;
    /**
     * Blocks a second tap while a login is on its way.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loginErrorTextView = findViewById(R.id.loginErrorTextView);
        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton:
                attemptLogin();
                break;
        }
    }

    private void attemptLogin() {
        if (loading) {
            return;
        }
        loginErrorTextView.setVisibility(View.GONE);

        // Only the user name is trimmed; spaces in a password are kept as typed.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();

        // Both fields are required, shown the same way as the launch code field in MainStatistics.
        if (username.isEmpty()) {
            usernameEditText.requestFocus();
            // The first empty field gets the message and the focus, and no request is sent.
            usernameEditText.setError(getString(R.string.error_field_required));
            return;
        }
        if (password.isEmpty()) {
            passwordEditText.requestFocus();
            passwordEditText.setError(getString(R.string.error_field_required));
            return;
        }

        // Set only after the checks pass, so a rejected form can be submitted again at once.
        loading = true;
        showProgressDialog();

        // A new login starts a new session: with no client on CodeNext, RetroFitAdapter builds a
        // fresh one (with its own cookie store), and getOkClient() then returns that same client.
        CodeNext.getInstance().setOkClient(null);
        // The callback captures the typed values, so they are stored only once the server has
        // accepted them.
        RetroFitAdapter.getRetroInterface(true, this).login(username, password, createLoginCallback(username, password));
    }

    private CallbackManager.CancelableCallback<LoginRetro> createLoginCallback(final String username, final String password) {
        // CancelableCallback is an inner class of CallbackManager, so an outer instance is created
        // before new.
        return new CallbackManager().new CancelableCallback<LoginRetro>() {

            @Override
            protected void onFailure(RetrofitError error) {
                // Both are cleared before the message appears, so the user can retry straight
                // away.
                loading = false;
                removeProgressDialog();
                // Retrofit 1 reports every non-2xx answer here. A 401 means the credentials were
                // refused; no answer at all means no connection.
                if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    showLoginError(getString(R.string.error_login_refused));
                } else if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    showLoginError(getString(R.string.wifi_error));
                } else {
                    // Example: a 500 answer, or a body that fails to parse, ends here with the
                    // generic message.
                    showLoginError(getString(R.string.error_message));
                }
            }

            @Override
            public void onSuccess(LoginRetro loginRetro, Response response) {
                // Like RetroFitAdapter.login, only an exact 200 counts.
                if (response.getStatus() == 200) {
                    // Written only after a 200, so a refused attempt never overwrites the
                    // credentials of an earlier login.
                    storeCredentials(username, password);
                    CodeNext.getInstance().setOkClient(RetroFitAdapter.getOkClient());
                    APIClient.initClientWithResponse(response);
                    // The flags are replaced on every successful login, before ControlCenter
                    // opens.
                    storeFlags(loginRetro);
                    getUserInfo();
                } else {
                    // Example: a 204 answer ends here with the generic message, and nothing is
                    // stored.
                    loading = false;
                    removeProgressDialog();
                    showLoginError(getString(R.string.error_message));
                }
            }
        };
    }

    /**
     * Encrypted so that RetroFitAdapter's Crypto.decrypt("CRYPTO_KEY_PLACEHOLDER", ...) gives the
     * plain text back.
     */
    private void storeCredentials(String username, String password) {
        SharedPreferences.Editor editor = getSharedPreferences("Login Credentials", MODE_PRIVATE).edit();
        editor.putString("Username", Crypto.encrypt("CRYPTO_KEY_PLACEHOLDER", username));
        editor.putString("Password", Crypto.encrypt("CRYPTO_KEY_PLACEHOLDER", password));
        editor.apply();
    }

    /**
     * The login answers one Link per feature the account has, its rel being the feature key. A
     * feature without a Link is off, so the flags of an earlier login do not carry over.
     */
    private void storeFlags(LoginRetro loginRetro) {
        // api and hasLaunchExpiration go only to preferences, while Map goes both to the Flag and
        // to preferences.
        boolean api = hasFeature(loginRetro, "API");
        boolean map = hasFeature(loginRetro, "Map");
        boolean hasLaunchExpiration = hasFeature(loginRetro, "hasLaunchExpiration");

        Flag flag = new Flag();
        flag.map = map;
        // Keys are matched case-sensitively: a rel of "Emergency" would not set emergency.
        flag.emergency = hasFeature(loginRetro, "emergency");
        flag.general = hasFeature(loginRetro, "general");
        flag.mobile = hasFeature(loginRetro, "mobile");
        flag.allCall = hasFeature(loginRetro, "allCall");
        flag.twitter = hasFeature(loginRetro, "twitter");
        flag.facebook = hasFeature(loginRetro, "facebook");
        flag.sms = hasFeature(loginRetro, "sms");
        CodeNext.getInstance().setFlag(flag);

        // apply writes in the background; for this session, the in-memory Flag on CodeNext is
        // already current.
        SharedPreferences.Editor editor = getSharedPreferences("Flags", MODE_PRIVATE).edit();
        editor.putBoolean("Map", map);
        editor.putBoolean("API", api);
        editor.putBoolean("hasLaunchExpiration", hasLaunchExpiration);
        editor.apply();
    }

    private boolean hasFeature(LoginRetro loginRetro, String feature) {
        // A null answer or a null Links list turns every feature off, and null entries are
        // skipped.
        if (loginRetro != null && loginRetro.getLinks() != null) {
            for (Link link : loginRetro.getLinks()) {
                if (link != null && feature.equals(link.rel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name is only shown by other screens, so ControlCenter opens whether or not it arrives.
     */
    private void getUserInfo() {
        RetroFitAdapter.getRetroInterface(true, this).userInfo(new CallbackManager().new CancelableCallback<UserInfo>() {

            @Override
            protected void onFailure(RetrofitError error) {
                openControlCenter();
            }

            @Override
            public void onSuccess(UserInfo userInfo, Response response) {
                // A null body stores nothing, so names from an earlier login stay.
                if (userInfo != null) {
                    SharedPreferences.Editor editor = getSharedPreferences("Login Credentials", MODE_PRIVATE).edit();
                    editor.putString("FirstName", userInfo.getFirstName());
                    editor.putString("LastName", userInfo.getLastName());
                    editor.apply();
                }
                openControlCenter();
            }
        });
    }

    /**
     * Clears the flag and dismisses the dialog before finishing, so the dialog window does not
     * outlive the activity.
     */
    private void openControlCenter() {
        loading = false;
        removeProgressDialog();
        Intent intent = new Intent(LoginActivity.this, ControlCenter.class);
        startActivity(intent);
        // Finished so that back from ControlCenter leaves the app instead of returning to the
        // form.
        finish();
    }

    private void showLoginError(String message) {
        loginErrorTextView.setText(message);
        loginErrorTextView.setVisibility(View.VISIBLE);
    }

    private void showProgressDialog() {
        // One dialog is reused for every attempt.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    private void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
