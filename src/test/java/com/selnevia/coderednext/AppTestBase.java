/*
 * Gives Robolectric app tests a shared backend, a login helper, and helpers that read, find and
 * tap views. Before each test the backend is started once per JVM and the app is pointed at its
 * URL. After each test the app's OkHttp dispatcher is drained, so no reply lands in the next test.
 * Subclasses chain logIn, open and the view helpers, and wait through AppHost or settle before
 * asserting.
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.objects.BuildScenario;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;
import host.AppHost;
import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against one backend replacement per test run, started in this
 * process on a free port. The backend keeps its data between tests, so tests use names of their own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Credentials of the account the backend seeds; logIn signs in with them.
     */
    public static final String USERNAME = "operator";
    public static final String PASSWORD = "Operator#2024";
    public static final String LAUNCH_CODE = "4321";

    @Before
    public void pointAppAtBackend() throws Exception {
        // System properties outlive Robolectric's per-configuration class loaders, so one server serves all.
        synchronized (System.class) {
            // Locking on System.class makes check-then-start a single step, so tests racing
            // through their first setup start only one server. Port 0 lets the system choose a
            // free port.
            if (System.getProperty("test.backend.url") == null) {
                System.setProperty("test.backend.url", BackendServer.start(0).url());
            }
        }
        // Runs before every test, not only when the server starts, so each fresh app setup targets
        // the same URL.
        AppHost.pointAt(System.getProperty("test.backend.url"));
        AppHost.actAsAndroidForRetrofit();
    }

    /** Lets the app's requests still under way answer now, not into the next test's screens. */
    @After
    public void finishRequestsUnderWay() {
        // getClient is null-checked here, unlike in settle, so a test that never built a client
        // still passes teardown.
        if (APIClient.getClient() != null) {
            OkHttpClient client = (OkHttpClient) APIClient.getClient().callFactory();
            AppHost.waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        }
    }

    /** Lets a few seconds pass and every request under way answer. */
    protected static void settle() {
        // Advances the main looper's clock by 2 s and runs tasks due by then, such as the 1000 ms
        // delay in SocialStatistics, before waiting on the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OkHttpClient client = (OkHttpClient) APIClient.getClient().callFactory();
        AppHost.waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
    }

    /** Logs in from the launcher as the seeded operator; returns ControlCenter. */
    protected ControlCenter logIn() {
        // setup() runs create, start and resume, so the login views exist before AppHost fills
        // them.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return (ControlCenter) AppHost.logIn(login, USERNAME, PASSWORD);
    }

    /** Opens the screen with the "Scenario" extra as the earlier steps pass it on. */
    protected static Activity open(Class<? extends Activity> type, BuildScenario scenario) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("Scenario", scenario);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The first view of that type in the tree under the given view, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, with children visited in index order. The given view is checked first, so
        // it wins if it matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Expands the action bar's search item and returns its search box. */
    protected static SearchView expandSearchView(MenuItem item) {
        item.expandActionView();
        // If the item's action view is not a SearchView, the cast throws ClassCastException.
        return (SearchView) item.getActionView();
    }

    /** Taps the list's row at that position, as a finger does. */
    protected static void tapRow(RecyclerView list, int position) {
        // findViewByPosition returns null for a row that is not laid out, so callers wait for the
        // row first.
        View row = list.getLayoutManager().findViewByPosition(position);
        // getLeft and getTop are in the list's own coordinates, the ones dispatchTouchEvent on the
        // list expects. One pixel in lands inside the row.
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 10 ms after the down, at the same point, reads as a tap rather than a long press
        // or a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
