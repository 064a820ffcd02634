package com.selnevia.coderednext;

import android.app.Activity;

import com.selnevia.coderednext.http.APIClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import host.AppHost;
import okhttp3.OkHttpClient;

/**
 * Runs the app under Robolectric against one backend replacement per test run, started in this
 * process on a free port. The backend keeps its data between tests, so tests use names of their own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String USERNAME = "operator";
    public static final String PASSWORD = "Operator#2024";
    public static final String LAUNCH_CODE = "4321";

    @Before
    public void pointAppAtBackend() throws Exception {
        // System properties outlive Robolectric's per-configuration class loaders, so one server serves all.
        synchronized (System.class) {
            if (System.getProperty("test.backend.url") == null) {
                System.setProperty("test.backend.url", BackendServer.start(0).url());
            }
        }
        AppHost.pointAt(System.getProperty("test.backend.url"));
        AppHost.actAsAndroidForRetrofit();
    }

    /** Lets the app's requests still under way answer now, not into the next test's screens. */
    @After
    public void finishRequestsUnderWay() {
        if (APIClient.getClient() != null) {
            OkHttpClient client = (OkHttpClient) APIClient.getClient().callFactory();
            AppHost.waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        }
    }

    /** Logs in from the launcher as the seeded operator; returns ControlCenter. */
    protected ControlCenter logIn() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return (ControlCenter) AppHost.logIn(login, USERNAME, PASSWORD);
    }
}
