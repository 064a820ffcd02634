// Stand-in for the app's host (an Android device): runs the app under Robolectric against a running
// backend replacement, does what a person does at the login screen and prints what each screen shows.
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.LoginActivity;
import com.selnevia.coderednext.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Usage: AppHost USERNAME PASSWORD [SERVER_URL]; the URL defaults to the app's server_url setting. */
    public static void main(String[] args) {
        System.setProperty("host.username", args[0]);
        System.setProperty("host.password", args[1]);
        if (args.length > 2) {
            System.setProperty("host.url", args[2]);
        }
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println("Host stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        actAsAndroidForRetrofit();
        String url = System.getProperty("host.url");
        if (url != null) {
            pointAt(url);
        }
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity next = logIn(login, System.getProperty("host.username"), System.getProperty("host.password"));
        System.out.println(screenText(next == null ? login : next));
    }

    /**
     * Retrofit 2 hands answers to the main thread only on a Dalvik VM; the host says it is one while
     * Retrofit looks, as a device would.
     */
    public static void actAsAndroidForRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, retrofit2.Retrofit.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Points the app at a backend replacement other than the one its setting names. */
    public static void pointAt(String url) {
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        CodeNext.Base_URL = base + "/";
        CodeNext.API_Retro = base + "/api";
    }

    /**
     * Types the credentials and taps login as a person would; returns the screen the app opens, or
     * null when it stays on the login screen (its error is then shown there).
     */
    public static Activity logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        View error = login.findViewById(R.id.loginErrorTextView);
        waitUntil(() -> login.isFinishing() || error.getVisibility() == View.VISIBLE);
        return login.isFinishing() ? next(login) : null;
    }

    /**
     * Runs the main looper until the condition holds, letting network answers arrive and moving the
     * looper's clock on so that delayed posts run too; 20 s at most.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Creates, starts and resumes the activity that the given one started last, or returns null. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's title and the texts of its visible views, one a line. */
    public static String screenText(Activity activity) {
        return "[" + activity.getClass().getSimpleName() + "] " + activity.getTitle() + "\n" + viewText(activity.getWindow().getDecorView());
    }

    /** The texts of the view's visible views, one a line. */
    public static String viewText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
