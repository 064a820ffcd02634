/*
 * Covers logging in through the login screen and the silent re-login RetroFitAdapter performs from
 * stored credentials, then checks which OkClient CodeNext ends up holding. The silent-login tests
 * clear CodeNext's client so that getRetroInterface(false, ...) has to log in again from the saved
 * "Login Credentials".
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.statistics.StatisticsControlCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import retrofit.client.OkClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void loginFromTheLauncherReachesTheHomeTiles() {
        ControlCenter home = logIn();

        assertNotNull(home);
        assertNotNull(APIClient.getClient());
        String screen = AppHost.screenText(home);
        assertTrue(screen, screen.contains(home.getString(R.string.statistics)));
        // A successful login leaves the "API" flag and the map flag set.
        assertTrue(home.getSharedPreferences("Flags", 0).getBoolean("API", false));
        assertTrue(CodeNext.getInstance().getFlag().map);
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithItsError() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // AppHost.logIn returns null when no home screen opens.
        assertNull(AppHost.logIn(login, USERNAME, "wrong"));
        TextView error = login.findViewById(R.id.loginErrorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.error_login_refused), error.getText().toString());
        // A refused login stores no client.
        assertNull(CodeNext.getInstance().okClient);
    }

    @Test
    public void storedCredentialsLogInAgainSilentlyAndAWrongStoredPasswordDoesNot() throws Exception {
        logIn();
        // Clearing the client forces the next call to log in again from the stored credentials.
        CodeNext.getInstance().setOkClient(null);

        RetroFitAdapter.getRetroInterface(false, RuntimeEnvironment.getApplication());
        AppHost.waitUntil(() -> CodeNext.getInstance().okClient != null);
        assertEquals(RetroFitAdapter.getOkClient(), CodeNext.getInstance().okClient);

        CodeNext.getInstance().setOkClient(null);
        // Stores an encrypted wrong password in the place the silent login reads it from.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login Credentials", 0).edit()
                .putString("Password", Crypto.encrypt("CRYPTO_KEY_PLACEHOLDER", "wrong")).commit();
        RetroFitAdapter.getRetroInterface(false, RuntimeEnvironment.getApplication());
        // Nothing signals a refused silent login, so the test waits a fixed 1.5 seconds before
        // checking that no client was stored.
        long end = System.currentTimeMillis() + 1500;
        AppHost.waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(CodeNext.getInstance().okClient);
    }

    @Test
    public void aSilentLoginStoresItsOwnClientWhenAnotherStartsBeforeItsAnswer() throws Exception {
        logIn();
        CodeNext.getInstance().setOkClient(null);

        RetroFitAdapter.getRetroInterface(false, RuntimeEnvironment.getApplication());
        // The client of the first silent login, taken before its answer arrives; the second login
        // with the wrong password starts while the first is pending.
        OkClient loggedIn = RetroFitAdapter.getOkClient();
        RuntimeEnvironment.getApplication().getSharedPreferences("Login Credentials", 0).edit()
                .putString("Password", Crypto.encrypt("CRYPTO_KEY_PLACEHOLDER", "wrong")).commit();
        RetroFitAdapter.getRetroInterface(false, RuntimeEnvironment.getApplication());
        AppHost.waitUntil(() -> CodeNext.getInstance().okClient != null);
        // The first login's own client must be the one stored.
        assertSame(loggedIn, CodeNext.getInstance().okClient);
    }

    @Test
    public void aTileOpensItsScreen() {
        ControlCenter home = logIn();

        home.findViewById(R.id.statisticsLayout).performClick();
        assertEquals(StatisticsControlCenter.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
