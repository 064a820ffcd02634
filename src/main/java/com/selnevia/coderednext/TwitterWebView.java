/*
 * Runs a web sign-in page for linking a Twitter account, then turns the page's OAuth callback URL
 * into stored credentials through two backend calls. The start URL and a token arrive as intent
 * extras, and the page loads in a WebView whose client watches every navigation. When a redirect
 * passes isValidURL, the WebView is hidden and callApi posts that URL with the token to get a
 * username, token and secret. If that username already appears in CodeNext.twitterAccounts, a
 * dialog is shown; otherwise postTwitterCreds sends all three to a second endpoint. These outcomes
 * close the activity through backToTwitterAccounts, which sets the result code and finishes.
 */
package com.selnevia.coderednext;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.MultipleTwitterCredentials;
import com.selnevia.coderednext.objects.TwitterCredentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitterWebView extends AppCompatActivity {

    WebView webView;
    private ProgressBar progressBar;
    private String authUrl;
    /**
     * Read from the "AuthToken" extra and sent with the callback URL to postTwitterOAuth; it is
     * not added to the page request.
     */
    private String authToken;
    private APIInterface apiInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any request is made; callApi and postTwitterCreds both rely on this
        // instance.
        apiInterface = APIClient.getClient().create(APIInterface.class);
        setContentView(R.layout.twitter_web_view);
        progressBar = findViewById(R.id.progressBar);
        // One indeterminate dialog is shared by the client below: it is shown again at each page
        // start and dismissed on page finish or on any intercepted navigation.
        final ProgressDialog progress = ProgressDialog.show(this, "", "Loading...", true);
        authUrl = getIntent().getStringExtra("AuthUrl");
        authToken = getIntent().getStringExtra("AuthToken");
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(authUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progress.dismiss();
                // Once a callback has been handled, the WebView is GONE, so every later redirect
                // is swallowed here and callApi cannot be run a second time.
                if (webView.getVisibility() != View.VISIBLE)
                    return true;
                // Tested before isValidURL because such a URL may also carry oauth_token and would
                // otherwise be posted to the backend.
                if (url.contains("username_disabled=true")) {
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    Toast.makeText(TwitterWebView.this, "Failed: Username disabled", Toast.LENGTH_SHORT).show();
                    backToTwitterAccounts(false, RESULT_CANCELED);
                    return true;
                } else if (isValidURL(url)) {
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    callApi(url);
                    return true;
                }
                // Any URL not matched above gets WebViewClient's default handling, so the page
                // keeps navigating in place.
                return super.shouldOverrideUrlLoading(view,url);
            }
            private boolean isValidURL(String url) {
                return url != null
                        && !url.contains("twitter.com/account/login_challenge?")
                        && url.contains("oauth_token")
                        && !url.contains("twitter.com/signup")
                        && !url.contains("twitter.com/login/error")
                        && !url.contains("https://twitter.com/oauth/authorize?oauth_token=");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.dismiss();
            }
        });
    }

    private void callApi(String url) {
        apiInterface.postTwitterOAuth(authToken, url).enqueue(new Callback<TwitterCredentials>() {
            @Override
            public void onResponse(Call<TwitterCredentials> call, final Response<TwitterCredentials> response) {
                progressBar.setVisibility(View.GONE);
                Log.d("TAG",response.code()+"");
                // Ends as the result of the last comparison made; the break keeps it true at the
                // first username match, and it stays false when the list or body is null.
                Boolean alreadyAdded = false;
                TwitterCredentials twitterCredentials = response.body();
                if (CodeNext.twitterAccounts != null && twitterCredentials != null) {
                    for (MultipleTwitterCredentials multipleTwitterCredentials : CodeNext.twitterAccounts) {
                        alreadyAdded = multipleTwitterCredentials.getUserName().equals(twitterCredentials.getTwitterUserName());
                        if (alreadyAdded) break;
                    }
                }
                // Credentials are posted only when the HTTP call succeeded and all three fields
                // are present; any other response shows the generic failure toast and returns
                // RESULT_CANCELED.
                if (response.isSuccessful() && twitterCredentials != null && twitterCredentials.getTwitterToken() != null &&
                        twitterCredentials.getTwitterTokenSecret() != null && twitterCredentials.getTwitterUserName() != null) {
                    if (alreadyAdded) {
                        showAccountAlreadyAdded();
                    }
                    else {
                        postTwitterCreds(twitterCredentials.getTwitterToken(), twitterCredentials.getTwitterTokenSecret(), twitterCredentials.getTwitterUserName());
                    }
                }
                else
                    backToTwitterAccounts(true, RESULT_CANCELED);
            }

            @Override
            public void onFailure(Call<TwitterCredentials> call, Throwable t) {
                call.cancel();
                progressBar.setVisibility(View.GONE);
                backToTwitterAccounts(true, RESULT_CANCELED);
            }
        });
    }

    private void showAccountAlreadyAdded() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("");
        builder.setMessage(R.string.twitter_accounts_already_added);
        builder.setNeutralButton(R.string.action_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                backToTwitterAccounts(false, RESULT_CANCELED);
            }
        });
        // show() both displays the dialog and returns it, so ErrorManager.setStyle styles an
        // already visible dialog.
        ErrorManager.setStyle(builder.show(),this);
    }

    private void postTwitterCreds(String _TwitterToken, String _TwitterTokenSecret, String _UserName) {
        apiInterface.postTwitterAccountDetails(_TwitterToken, _TwitterTokenSecret, _UserName).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("PostTwitCreds:  ", "PostTwitCreds status:" + response.toString());
                // The result is RESULT_OK whether or not the post succeeded; an unsuccessful
                // response only adds the failure toast.
                backToTwitterAccounts(!response.isSuccessful(), RESULT_OK);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                call.cancel();
                Log.d("twitterWebViewFailer:", t.getMessage());
                // A transport failure also returns RESULT_OK, with no toast.
                backToTwitterAccounts(false, RESULT_OK);
            }
        });
    }

    /**
     * Shared exit for every completed flow: showToast picks whether the generic "Failed" toast
     * appears, then the result code is set before finish so the caller receives it.
     */
    private void backToTwitterAccounts(Boolean showToast, int resultcode) {
        if (showToast)
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
        setResult(resultcode);
        finish();
    }

}
