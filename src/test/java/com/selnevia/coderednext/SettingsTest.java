/*
 * Robolectric tests of the settings panel in ControlCenter: opening it from the home tile, listing
 * the linked accounts the backend returns, linking a new one through TwitterWebView, and the
 * refused, disabled and duplicate paths. Linking always runs in three steps: startLinking captures
 * the intent the add button starts and builds TwitterWebView from it, signIn performs the sign-in
 * over HTTP to get the callback URL, and followCallback hands that URL to the WebView's client.
 * Results are checked both on screen, through shownAccounts reading the list adapter, and at the
 * backend through storedAccounts. Names carry a System.nanoTime suffix so tests sharing one
 * backend never match each other's accounts.
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.MultipleTwitterCredentials;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsOpensFromTheHomeTileAndListsTheBackendsAccounts() throws Exception {
        ControlCenter home = logIn();
        String name = "list_" + System.nanoTime();
        // The account is posted straight to the backend before settings opens, so it can only
        // appear in the list through the fetch that opening settings makes.
        APIClient.getClient().create(APIInterface.class)
                .postTwitterAccountDetails("token", "secret", name).execute();

        home.findViewById(R.id.settingsLayout).performClick();
        // The list fills asynchronously after the click, so asserting before the adapter holds the
        // name would race the response.
        AppHost.waitUntil(() -> shownAccounts(home).contains(name));

        // Settings replaces the control-center tiles rather than drawing over them.
        assertEquals(View.GONE, home.findViewById(R.id.controlCenterFrame).getVisibility());
        // CodeNext.twitterAccounts is the static copy the settings fetch fills; it is checked as
        // well as what the list shows.
        assertTrue(userNames(CodeNext.twitterAccounts).contains(name));
        // Back while settings is open closes the panel and shows the tiles again instead of
        // leaving the activity.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.settingsView).getVisibility());
        assertTrue(home.findViewById(R.id.settingsLayout).isShown());
    }

    @Test
    public void linkingAnAccountThroughTwitterWebViewAddsIt() throws Exception {
        ControlCenter home = openSettings();
        String name = "link_" + System.nanoTime();

        Activity web = link(home, name);

        // RESULT_OK is what TwitterWebView reported; the stored and shown lists are then checked
        // separately, the shown one only after link() forwarded this result to settings.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertTrue(storedAccounts().contains(name));
        AppHost.waitUntil(() -> shownAccounts(home).contains(name));
    }

    @Test
    public void linkingTheSameAccountAgainShowsTheAlreadyAddedMessage() throws Exception {
        ControlCenter home = openSettings();
        String name = "twice_" + System.nanoTime();
        link(home, name);
        AppHost.waitUntil(() -> shownAccounts(home).contains(name));

        // link() is not reused here because it waits for the activity to finish, while a repeated
        // account must first show a dialog.
        Activity web = startLinking(home);
        followCallback(web, signIn(web, name));
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(web.getString(R.string.twitter_accounts_already_added),
                text(dialog, android.R.id.message));
        // The neutral button dismisses the message; only after that does the activity finish, and
        // it does so with RESULT_CANCELED.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitUntil(web::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        // Counting rather than contains: exactly one stored entry shows the repeated link posted
        // nothing.
        assertEquals(1, count(storedAccounts(), name));
    }

    @Test
    public void aRefusedOrDisabledSignInCancelsAndStoresNothing() throws Exception {
        ControlCenter home = openSettings();
        String name = "refused_" + System.nanoTime();

        // A callback whose verifier the backend did not hand out is refused: generic "Failed".
        Activity web = startLinking(home);
        String callback = signIn(web, name);
        // The regex replaces only the verifier's value, up to the next "&" or the end, and keeps
        // every other parameter; "...&oauth_verifier=v1&x=1" becomes
        // "...&oauth_verifier=forged&x=1".
        followCallback(web, callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=forged"));
        AppHost.waitUntil(web::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());

        // A disabled account cancels before anything is posted, even though the URL carries the token.
        web = startLinking(home);
        followCallback(web, signIn(web, name) + "&username_disabled=true");
        // No waitUntil here: the activity is already finishing when followCallback returns, so the
        // cancel happens on the main thread before any request is sent.
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals("Failed: Username disabled", ShadowToast.getTextOfLatestToast());

        // Both attempts used the same name, and neither of them stored it.
        assertFalse(storedAccounts().contains(name));
    }

    @Test
    public void pagesBeforeTheCallbackStayInTheWebView() throws Exception {
        ControlCenter home = openSettings();
        Activity web = startLinking(home);
        WebView webView = web.findViewById(R.id.webview);

        String authUrl = web.getIntent().getStringExtra("AuthUrl");
        // The WebView was loaded with the AuthUrl extra that settings put into the intent.
        assertEquals(authUrl, shadowOf(webView).getLastLoadedUrl());
        // False means the client lets the WebView load this page itself; only the callback URL is
        // taken over.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authUrl));

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(web.isFinishing());
    }

    @Test
    public void aUserWithoutLinkedAccountsSeesTheEmptyText() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logs in as a different user with no linked accounts instead of going through logIn().
        ControlCenter home = (ControlCenter) AppHost.logIn(login, "limited", "Limited#2024");

        home.findViewById(R.id.settingsLayout).performClick();
        TextView empty = home.findViewById(R.id.noTwitterAccountsTextView);
        AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        assertTrue(shownAccounts(home).isEmpty());
        // After a fetch that found no accounts the static list is empty, not null.
        assertTrue(CodeNext.twitterAccounts.isEmpty());
    }

    private ControlCenter openSettings() {
        ControlCenter home = logIn();
        home.findViewById(R.id.settingsLayout).performClick();
        // && binds tighter than ||, so the wait ends either when the accounts arrived and the
        // adapter is set, or when the empty text is shown.
        AppHost.waitUntil(() -> CodeNext.twitterAccounts != null
                && ((ListView) home.findViewById(R.id.twitterAccountsListView)).getAdapter() != null
                || home.findViewById(R.id.noTwitterAccountsTextView).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Adds the account as a person does from settings; hands TwitterWebView's result back to settings. */
    private Activity link(ControlCenter home, String name) throws Exception {
        Activity web = startLinking(home);
        followCallback(web, signIn(web, name));
        AppHost.waitUntil(web::isFinishing);
        // Robolectric does not pass a finished activity's result back to its starter, so
        // receiveResult hands TwitterWebView's intent and result code to home the way a device
        // would.
        shadowOf(home).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), null);
        return web;
    }

    private Activity startLinking(ControlCenter home) {
        // Clears earlier starts so the intent read next belongs to this click, not to a link made
        // earlier in the same test.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.addTwitterAccountButton).performClick();
        AppHost.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TwitterWebView.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the WebView has already been given the AuthUrl
        // when this returns.
        return Robolectric.buildActivity(TwitterWebView.class, intent).setup().get();
    }

    /**
     * Does over HTTP what a person does on the stand-in sign-in page the WebView was given: submits
     * the screen name. Returns the callback URL the page redirects to.
     */
    private String signIn(Activity web, String name) throws Exception {
        String authUrl = web.getIntent().getStringExtra("AuthUrl");
        // Redirects are not followed so the 302 itself comes back and its Location header, the
        // callback URL, can be returned unfetched.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response page = browser.newCall(new Request.Builder()
                .url(authUrl + "&screen_name=" + name).build()).execute()) {
            assertEquals(302, page.code());
            return page.header("Location");
        }
    }

    /** The WebView is sent to the URL; under Robolectric it loads nothing, so its client is told. */
    private void followCallback(Activity web, String url) {
        WebView webView = web.findViewById(R.id.webview);
        // The returned boolean is ignored; the tests check what the client does when it takes the
        // URL over.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static List<String> shownAccounts(ControlCenter home) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) home.findViewById(R.id.twitterAccountsListView)).getAdapter();
        // A null adapter ends the loop at once and yields an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // String.valueOf uses each item's toString, which the contains checks expect to be the
            // account's user name.
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    private static List<String> storedAccounts() throws Exception {
        retrofit2.Response<ArrayList<MultipleTwitterCredentials>> response =
                APIClient.getClient().create(APIInterface.class).getTwitterAccounts().execute();
        // A 404 means the user has no accounts; it becomes an empty list so userNames is never
        // handed a null body.
        return userNames(response.code() == 404 ? new ArrayList<>() : response.body());
    }

    private static List<String> userNames(List<MultipleTwitterCredentials> accounts) {
        List<String> names = new ArrayList<>();
        for (MultipleTwitterCredentials account : accounts) {
            names.add(account.getUserName());
        }
        return names;
    }

    private static int count(List<String> names, String name) {
        int n = 0;
        for (String each : names) {
            // Exact equals, so names differing only in case count separately.
            if (each.equals(name)) n++;
        }
        return n;
    }
}
