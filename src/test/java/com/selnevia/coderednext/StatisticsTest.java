/*
 * Robolectric tests of the statistics screens: finding launches by name, id, date and as the last
 * launch, paging launch and contact lists, refreshing phone results, stopping a launch with the
 * launch code, periodic polling and the details screens. Each test first makes a real launch on
 * the backend through launch(), then drives the screens from the statistics tile, getting every
 * started activity through AppHost.next or results(). Paging races are reproduced by holding the
 * main looper's MessageQueue monitor, so answers posted from network threads wait until the held
 * steps and a short idle have run. The api field is set by launch() and reused for direct backend
 * checks afterwards, so launch() must run first.
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnevia.coderednext.buildNewScenario.SavedAudienceMap;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.Polygon;
import com.selnevia.coderednext.objects.StatContact;
import com.selnevia.coderednext.objects.Statistics;
import com.selnevia.coderednext.statistics.ContactStatisticsDetails;
import com.selnevia.coderednext.statistics.ContactsStatistics;
import com.selnevia.coderednext.statistics.LaunchResults;
import com.selnevia.coderednext.statistics.MainStatistics;
import com.selnevia.coderednext.statistics.MessageStatistics;
import com.selnevia.coderednext.statistics.PhoneStatistics;
import com.selnevia.coderednext.statistics.SearchByDate;
import com.selnevia.coderednext.statistics.StatisticsDetails;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;


import host.AppHost;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsTest extends AppTestBase {

    /** A ring at sea where no seeded contact lives: the launch's map shows it, its contacts come from the all call. */
    static final String EMPTY_RING = "0 0,0.01 0,0.01 0.01,0 0.01,0 0";

    /**
     * Set only in launch(); a test that calls the backend through it without first making a launch
     * would find it null.
     */
    private APIInterface api;

    /**
     * Makes a launch through the app's own client: an audience of the ring plus the all call (public
     * contacts: Baker, Cruz, Ellis, Gill, Ivers, Lopez = 10 phones, 3 SMS, 5 e-mails, 2 TDDs; with the
     * contact groups too, all 12 seeded contacts = 12 e-mails), a message with every text part, a scenario.
     */
    private Launch launch(String name, boolean groups, int expirationMinutes) throws IOException {
        api = APIClient.getClient().create(APIInterface.class);
        int audience = api.createAudience(name).execute().body().audienceID;
        // Every setup call asserts 201, so a failed step stops the test here instead of surfacing
        // later as wrong counts.
        assertEquals(201, api.addPolygon(audience, EMPTY_RING).execute().code());
        // The groups flag decides whether the contact groups join the all call, which per the
        // comment above raises the e-mail count from 5 to 12.
        assertEquals(201, api.addAllCall(audience, true, groups).execute().code());
        int message = api.createMessage(name).execute().body().messageId;
        assertEquals(201, api.createSms(message, "City", "Alert", "SMS " + name).execute().code());
        assertEquals(201, api.createEmail(message, "city@example.com", "Subject " + name, "Email " + name).execute().code());
        assertEquals(201, api.createTts(message, "TTS " + name, "English", "Female").execute().code());
        assertEquals(201, api.createTdd(message, "TDD " + name).execute().code());
        assertEquals(201, api.createTwitter(message, "Tweet " + name).execute().code());
        assertEquals(201, api.createFacebook(message, "Post " + name).execute().code());
        assertEquals(201, api.createMobile(message, "Mobile " + name, "60").execute().code());
        int scenario = api.createScenario(name, audience, message, true).execute().body().scenarioID;
        // expirationMinutes goes straight to the backend; the name search test passes 75 and
        // expects the sixth entry of launch_expiration_times on screen.
        Launch launch = api.launchScenario(scenario, LAUNCH_CODE, false, expirationMinutes).execute().body();
        assertNotNull(launch);
        return launch;
    }

    /** Taps the calendar's cell for that day, as a person would. */
    private static boolean tapDay(View root, Calendar day) {
        // Only visible cells with a tag are compared; getDate is called reflectively on the tag,
        // so any tag class with a public getDate works.
        if (root instanceof CalendarCellView && root.getTag() != null && root.isShown()) {
            try {
                Method getDate = root.getTag().getClass().getMethod("getDate");
                // setAccessible lets invoke succeed even if the tag's class itself is not public.
                getDate.setAccessible(true);
                Calendar cell = Calendar.getInstance();
                cell.setTime((Date) getDate.invoke(root.getTag()));
                // Year plus day of year is compared, so the time of day in either Calendar never
                // matters.
                if (cell.get(Calendar.YEAR) == day.get(Calendar.YEAR) && cell.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    return root.performClick();
                }
            } catch (ReflectiveOperationException e) {
                // Turns the checked reflection failure into a test failure.
                throw new AssertionError(e);
            }
        }
        // Depth-first search that stops at the first matching cell and returns that cell's click
        // result.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapDay(((ViewGroup) root).getChildAt(i), day)) return true;
            }
        }
        // False when no visible cell matched, which the callers' assertTrue turns into a failure.
        return false;
    }

    private static String dialogText(Dialog dialog) {
        // Reads all text under the dialog's decor view, so title and message both count for the
        // contains checks.
        return AppHost.viewText(dialog.getWindow().getDecorView());
    }

    private Activity openStatistics() {
        ControlCenter home = logIn();
        home.findViewById(R.id.statisticsLayout).performClick();
        return AppHost.next(home);
    }

    /**
     * Opens LaunchResults from the screen that started it. On a device the screen's first frames,
     * which build its action bar menu, come long before the first page answers; here the local
     * server is faster, so answers are held off the main looper's queue until those frames ran.
     */
    private static LaunchResults results(Activity from) {
        // getNextStartedActivity consumes the intent, so a later peek on the same screen sees only
        // newer starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // MessageQueue enqueues under its own monitor, so while this block holds it, answers from
        // network threads block and the first frames built by setup and the 100 ms idle run first.
        synchronized (queue) {
            LaunchResults results = Robolectric.buildActivity(LaunchResults.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return results;
        }
    }

    private LaunchResults openSearch(int tile) {
        Activity center = openStatistics();
        center.findViewById(tile).performClick();
        LaunchResults results = results(center);
        // The search status disappears once the first page answered; searching before that would
        // race the initial load.
        AppHost.waitUntil(() -> results.findViewById(R.id.search_stats_status).getVisibility() != View.VISIBLE);
        return results;
    }

    private static void search(LaunchResults results, String query) {
        SearchView searchView = find(results.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the query, which is what sends the search.
        searchView.setQuery(query, true);
    }

    @Test
    public void aLaunchIsFoundByNameAndOpensItsStatistics() throws Exception {
        logIn();
        Launch made = launch("Flood Name " + System.nanoTime(), false, 75);

        LaunchResults results = openSearch(R.id.searchByNameLayout);
        // The name is lower-cased, so the test only passes if the search ignores case.
        search(results, made.scenarioName.toLowerCase());
        RecyclerView list = results.findViewById(R.id.launchList);
        // Waiting for row 0 to be laid out, not just counted, ensures screenText below can read
        // its text.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.getLayoutManager().findViewByPosition(0) != null);
        String screen = AppHost.screenText(results);
        assertTrue(screen, screen.contains(made.scenarioName));

        tapRow(list, 0);
        MainStatistics stats = (MainStatistics) AppHost.next(results);
        // The phone count fills only when the statistics answer arrives, so it is awaited first;
        // 10 is the public contacts' phones from launch().
        AppHost.waitUntil(() -> text(stats, R.id.phoneCountTextView).equals("10"));
        assertEquals(String.valueOf(made.launchID), text(stats, R.id.launchIDTextView));
        assertEquals(made.scenarioName, text(stats, R.id.scenarioNameTextView));
        assertEquals("Dana Reyes", text(stats, R.id.launchedByTextView));
        assertEquals("3", text(stats, R.id.textCountTextView));
        assertEquals("5", text(stats, R.id.emailCountTextView));
        assertEquals("2", text(stats, R.id.tddCountTextView));
        // No call has been placed yet, so no voice minutes are counted.
        assertEquals("0", text(stats, R.id.voiceMinutesTextView));
        assertEquals(stats.getResources().getStringArray(R.array.launch_expiration_times)[5],
                text(stats, R.id.launchExpirationMinutesTextView));
        // The launch was never stopped, so it still shows as in progress.
        assertEquals(View.VISIBLE, stats.findViewById(R.id.inProgressTextView).getVisibility());
    }

    @Test
    public void aLaunchIsFoundByIdByDateAndAsTheLastLaunch() throws Exception {
        logIn();
        Launch made = launch("Storm Id " + System.nanoTime(), false, 0);

        LaunchResults byId = openSearch(R.id.searchByLaunchIDLayout);
        search(byId, String.valueOf(made.launchID));
        RecyclerView list = byId.findViewById(R.id.launchList);
        AppHost.waitUntil(() -> AppHost.screenText(byId).contains(made.scenarioName));
        // Searching by id must match exactly one launch.
        assertEquals(1, list.getAdapter().getItemCount());

        Activity center = openStatistics();
        center.findViewById(R.id.searchByDateLayout).performClick();
        SearchByDate byDate = (SearchByDate) AppHost.next(center);
        // Taps today's cell; fails if the calendar does not show today.
        assertTrue(tapDay(byDate.getWindow().getDecorView(), Calendar.getInstance()));
        assertTrue(byDate.selectedDatesTextView.getText().toString().contains("-"));
        byDate.searchDatesButton.performClick();
        // The results screen is built from the intent the date search started.
        LaunchResults found = results(byDate);
        AppHost.waitUntil(() -> AppHost.screenText(found).contains(made.scenarioName));

        // The last launch is the one made above only while no other launch was made in between.
        center.findViewById(R.id.searchLastLaunchLayout).performClick();
        // That tile starts MainStatistics only after an answer, and peek waits without consuming
        // the intent AppHost.next reads.
        AppHost.waitUntil(() -> shadowOf(center).peekNextStartedActivity() != null);
        MainStatistics last = (MainStatistics) AppHost.next(center);
        assertEquals(String.valueOf(made.launchID), text(last, R.id.launchIDTextView));
    }

    /** Runs the main looper a little while the app's answers are held off its queue, as on a slow network. */
    private static void whileAnswersWait(Runnable steps) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            steps.run();
            // The idle runs queued UI work; answers still wait until the synchronized block ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Scrolls to the list's end and lays out the loading row that this adds. */
    private static void scrollToEnd(RecyclerView list) {
        // The first scroll reaches the end and makes the list add its loading row; the second
        // reaches that new last item so it is laid out too: 10 rows, scroll to 9, 11 items, scroll
        // to 10.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertNoLoadingRow(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Type 1 is the ordinary row here; any other type at some position is a leftover
            // loading row.
            assertEquals("row " + i, 1, list.getAdapter().getItemViewType(i));
        }
    }

    @Test
    public void aPageStillLoadingStaysInItsOwnLaunchList() throws Exception {
        logIn();
        String name = "Pages " + System.nanoTime();
        // Eleven launches, one more than a first page of 10, so the browse list has a further page
        // to load.
        for (int i = 0; i < 11; i++) {
            launch(name + " " + i, false, 0);
        }
        LaunchResults results = openSearch(R.id.searchByNameLayout);
        RecyclerView list = results.findViewById(R.id.launchList);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // Kept so the search's adapter can later be told apart by identity.
        RecyclerView.Adapter<?> browse = list.getAdapter();
        // Recorded so the end of the test can show that no new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();

        // Tapping the loading row opens nothing; a search sent meanwhile shows only its own rows.
        whileAnswersWait(() -> {
            scrollToEnd(list);
            // 11 is the 10 rows plus the loading row.
            assertEquals(11, list.getAdapter().getItemCount());
            tapRow(list, 10);
            // Null means tapping the loading row started no activity.
            assertNull(shadowOf(results).peekNextStartedActivity());
            search(results, name.toLowerCase());
        });
        // The search's own adapter holds 10 matching rows and must not inherit the browse list's
        // loading row.
        AppHost.waitUntil(() -> list.getAdapter() != browse && list.getAdapter().getItemCount() == 10
                && list.getVisibility() == View.VISIBLE);
        assertNoLoadingRow(list);
        assertTrue(AppHost.screenText(results).contains(name));

        // The search is cleared while its next page loads: the browse list keeps all its rows and pages on.
        whileAnswersWait(() -> {
            scrollToEnd(list);
            assertEquals(11, list.getAdapter().getItemCount());
            // Passing false clears only the text without submitting; the list reacts to the change
            // itself.
            find(results.getWindow().getDecorView(), SearchView.class).setQuery("", false);
        });
        // Waits until no HTTP call is running, so the page that was pending has answered before
        // the rows are counted.
        AppHost.waitUntil(() -> ((OkHttpClient) APIClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        assertEquals(10, list.getAdapter().getItemCount());
        assertNoLoadingRow(list);
        list.scrollToPosition(9);
        // Scrolling near the end must load the browse list's next page; a type 1 row at index 10
        // shows a real row arrived rather than a loading row.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 10 && list.getAdapter().getItemViewType(10) == 1);
        // No error dialog was opened anywhere along the way.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void clearingTheDatesDisablesTheSearchAndAnEmptyRangeFindsNothing() {
        Activity center = openStatistics();
        center.findViewById(R.id.searchByDateLayout).performClick();
        SearchByDate byDate = (SearchByDate) AppHost.next(center);

        byDate.clearSelectedButton.performClick();
        // With no dates selected the search button is disabled and the selection text hidden.
        assertFalse(byDate.searchDatesButton.isEnabled());
        assertEquals(View.GONE, byDate.selectedDatesTextView.getVisibility());

        // No launch was made a week ago.
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        assertTrue(tapDay(byDate.getWindow().getDecorView(), weekAgo));
        byDate.searchDatesButton.performClick();
        LaunchResults found = results(byDate);
        // The empty result is reported as a dialog over the results screen.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(found.getString(R.string.error_no_launches)));
    }

    /** Opens the newest launch's MainStatistics from the statistics tile, once its counts arrived. */
    private MainStatistics lastLaunch() {
        Activity center = openStatistics();
        center.findViewById(R.id.searchLastLaunchLayout).performClick();
        AppHost.waitUntil(() -> shadowOf(center).peekNextStartedActivity() != null);
        MainStatistics stats = (MainStatistics) AppHost.next(center);
        // Both fields filled shows the statistics answer has been applied, not just that the
        // screen opened.
        AppHost.waitUntil(() -> !text(stats, R.id.phoneCountTextView).isEmpty()
                && !text(stats, R.id.launchedByTextView).trim().isEmpty());
        return stats;
    }

    private StatisticsDetails details(MainStatistics stats) {
        stats.findViewById(R.id.seeStatsDetailsButton).performClick();
        StatisticsDetails details = (StatisticsDetails) AppHost.next(stats);
        // Details shows a dialog while loading; waiting for it to close keeps later taps from
        // landing under it.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return details;
    }

    @Test
    public void theContactListOfAChannelPagesThroughAllItsContacts() throws Exception {
        logIn();
        launch("Contacts " + System.nanoTime(), true, 0);
        StatisticsDetails details = details(lastLaunch());

        details.findViewById(R.id.emailRelativeLayout).performClick();
        ContactsStatistics contacts = (ContactsStatistics) AppHost.next(details);
        RecyclerView list = contacts.findViewById(R.id.contactList);
        // The first page has come in once at least 10 rows are present.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 10);
        // Scrolling to the last row loads the next page, which brings the total to the 12 e-mails
        // of a launch with groups.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        AppHost.waitUntil(() -> AppHost.screenText(contacts).contains("Lopez"));

        // The last row opens a dialog for that contact, whose name has to appear in it.
        tapRow(list, 11);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains("Lopez"));
    }

    @Test
    public void aPageStillLoadingStaysInItsOwnContactList() throws Exception {
        logIn();
        launch("Loading " + System.nanoTime(), true, 0);
        StatisticsDetails details = details(lastLaunch());
        details.findViewById(R.id.emailRelativeLayout).performClick();
        ContactsStatistics contacts = (ContactsStatistics) AppHost.next(details);
        RecyclerView list = contacts.findViewById(R.id.contactList);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        RecyclerView.Adapter<?> all = list.getAdapter();
        Toolbar bar = find(contacts.getWindow().getDecorView(), Toolbar.class);
        // The search lives in the toolbar menu, so the item is expanded before its SearchView can
        // take a query.
        SearchView searchView = expandSearchView(bar.getMenu().findItem(R.id.search));

        // Tapping the loading row opens nothing; a search sent meanwhile shows only its own rows.
        Dialog before = ShadowDialog.getLatestDialog();
        whileAnswersWait(() -> {
            scrollToEnd(list);
            assertEquals(11, list.getAdapter().getItemCount());
            tapRow(list, 10);
            // The same latest dialog as before means tapping the loading row opened none.
            assertEquals(before, ShadowDialog.getLatestDialog());
            // The query has to match at least a full page of 10, which the wait below checks.
            searchView.setQuery("example.com", true);
        });
        AppHost.waitUntil(() -> list.getAdapter() != all && list.getAdapter().getItemCount() == 10
                && list.getVisibility() == View.VISIBLE);
        assertNoLoadingRow(list);

        // The search is cleared while its next page loads: the full list keeps all its rows and pages on.
        whileAnswersWait(() -> {
            scrollToEnd(list);
            assertEquals(11, list.getAdapter().getItemCount());
            searchView.setQuery("", false);
        });
        AppHost.waitUntil(() -> ((OkHttpClient) APIClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        assertEquals(10, list.getAdapter().getItemCount());
        assertNoLoadingRow(list);
        list.scrollToPosition(9);
        // 12 rows with the last one ordinary: the full list's next page added rows 10 and 11 after
        // the clear.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 12 && list.getAdapter().getItemViewType(11) == 1);
        assertNoLoadingRow(list);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenContactPagesDoNotOverlap() throws Exception {
        logIn();
        launch("Large " + System.nanoTime(), true, 0);
        StatisticsDetails details = details(lastLaunch());
        details.findViewById(R.id.emailRelativeLayout).performClick();
        ContactsStatistics contacts = (ContactsStatistics) AppHost.next(details);
        RecyclerView list = contacts.findViewById(R.id.contactList);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 12);

        // All 12 came in the first page of 20; the next page starts after them and finds nothing.
        whileAnswersWait(() -> scrollToEnd(list));
        // The list ends on an ordinary row again once the empty next page answered and the loading
        // row was taken out.
        AppHost.waitUntil(() -> list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 1);
        // Still 12: the empty page added no repeated rows.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void thePhoneTileListsTheLaunchsPhoneTargets() throws Exception {
        logIn();
        launch("Phones " + System.nanoTime(), false, 0);
        StatisticsDetails details = details(lastLaunch());

        details.findViewById(R.id.phoneRelativeLayout).performClick();
        ContactsStatistics contacts = (ContactsStatistics) AppHost.next(details);
        RecyclerView list = contacts.findViewById(R.id.contactList);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // The status line is built from resources; no call was made, so every phone target is
        // still queued.
        String queued = contacts.getString(R.string.status) + ": " + contacts.getString(R.string.queued);
        assertTrue(AppHost.screenText(contacts), AppHost.screenText(contacts).contains("Brian Baker\n" + queued));

        // Baker's cell phone, as a person types it: only his row is left, and it opens the voice details.
        Toolbar bar = find(contacts.getWindow().getDecorView(), Toolbar.class);
        // Typed with punctuation as a person would, so the search has to match a formatted number.
        expandSearchView(bar.getMenu().findItem(R.id.search)).setQuery("(217) 555-0302", true);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        tapRow(list, 0);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Brian Baker", text(shown, R.id.nameTextView));
        assertTrue(text(shown, R.id.phoneNumberTextView), text(shown, R.id.phoneNumberTextView).contains("555-0302"));
        assertEquals(queued, text(shown, R.id.dispositionTextView));
        // No call was made, so there is no call length to show.
        assertEquals(View.GONE, shown.findViewById(R.id.callLengthTextView).getVisibility());
    }

    /**
     * Pulls the screen down from its top, as a finger does to refresh it. The layout asks for the
     * refresh when its spinner's animation ends, which Robolectric never reports, so that last
     * step is taken here.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Down at y 10, ten moves of 60 px each to y 610, then up at t + 110 ms: a 600 px drag
        // starting at the top.
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 610, 0));
        // Confirms the gesture was taken as a refresh before the listener is called directly.
        assertTrue(layout.isRefreshing());
        // mListener is SwipeRefreshLayout's private listener field; calling it stands in for the
        // animation end Robolectric never reports.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void aPhoneRefreshThatFailsStopsItsSpinner() throws Exception {
        logIn();
        Launch made = launch("Refresh " + System.nanoTime(), false, 0);
        // The screen is built by hand from the backend's statistics and the launch id, the two
        // extras PhoneStatistics reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneStatistics.class)
                .putExtra("Statistics", api.launchStats(made.launchID).execute().body()).putExtra("Launch ID", made.launchID);
        PhoneStatistics phone = Robolectric.buildActivity(PhoneStatistics.class, intent).setup().get();
        SwipeRefreshLayout swipe = phone.findViewById(R.id.phone_stats_swipe_layout);
        // Recorded so the wait below only accepts a dialog opened by the refresh.
        Dialog before = ShadowDialog.getLatestDialog();
        // Runs startup work queued by setup before the gesture starts.
        shadowOf(Looper.getMainLooper()).idle();

        // No call was tried yet, so the server has no voice results.
        pullToRefresh(swipe);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        String shown = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(phone.getString(R.string.error_no_voice_results)));
        // The spinner must stop even though the refresh failed.
        assertFalse(swipe.isRefreshing());
    }

    /** Types the code into MainStatistics' stop dialog and taps Stop. */
    private static void stopWith(MainStatistics stats, String code) {
        assertEquals(View.VISIBLE, stats.findViewById(R.id.stopLaunchButton).getVisibility());
        stats.findViewById(R.id.stopLaunchButton).performClick();
        // The latest alert dialog is the stop prompt the button just opened.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new showing alert that is not a progress dialog, which skips the progress
        // shown while the stop request runs and lands on the answer.
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    @Test
    public void stoppingALaunchWithTheLaunchCodeEndsIt() throws Exception {
        logIn();
        Launch made = launch("Stop " + System.nanoTime(), false, 0);
        MainStatistics stats = lastLaunch();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.inProgressTextView).getVisibility());

        stopWith(stats, LAUNCH_CODE);
        String shown = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(stats.getString(R.string.stop_command)));
        // A non-null end time at the backend shows the launch really stopped, not just the screen.
        assertNotNull(api.launchStats(made.launchID).execute().body().getEndTime());

        // Reopening the last launch shows the ended state as a fresh screen loads it.
        MainStatistics again = lastLaunch();
        AppHost.waitUntil(() -> again.findViewById(R.id.endTimeTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.stopLaunchButton).getVisibility());
    }

    @Test
    public void aWrongLaunchCodeDoesNotStopTheLaunch() throws Exception {
        logIn();
        Launch made = launch("Wrong code " + System.nanoTime(), false, 0);
        MainStatistics stats = lastLaunch();

        // The test expects this code to be refused as invalid.
        stopWith(stats, "9999");
        String shown = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(stats.getString(R.string.error_invalid_user_launchcode)));
        // A null end time means the launch is still running at the backend.
        assertNull(api.launchStats(made.launchID).execute().body().getEndTime());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.inProgressTextView).getVisibility());
    }

    /** Lets the main looper run for that many milliseconds of real time, as the polling timers count it. */
    private static void waitFor(long millis) {
        // Counts wall-clock time while waitUntil keeps running the main looper, so the screens'
        // timers fire as they would on a device.
        long start = System.currentTimeMillis();
        AppHost.waitUntil(() -> System.currentTimeMillis() - start >= millis);
    }

    @Test
    public void aRunningLaunchsStatisticsAreAskedForAgainEveryTenSeconds() throws Exception {
        logIn();
        Launch made = launch("Poll " + System.nanoTime(), false, 0);
        MainStatistics stats = lastLaunch();
        // Stopped directly at the backend, so the screen can only learn of it by asking again.
        assertEquals(201, api.stopLaunch(made.launchID, LAUNCH_CODE).execute().code());

        // The next poll comes 10 s after the first answer: nothing within 3 s, the end after that.
        waitFor(3000);
        // Three seconds in, no poll has come yet, so the screen still shows the launch as in
        // progress.
        assertEquals(View.VISIBLE, stats.findViewById(R.id.inProgressTextView).getVisibility());
        AppHost.waitUntil(() -> stats.findViewById(R.id.endTimeTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingARunningLaunchsStatisticsStopsAskingForThem() throws Exception {
        logIn();
        Launch made = launch("Leave " + System.nanoTime(), false, 0);
        MainStatistics stats = lastLaunch();
        stats.findViewById(R.id.seeStatsDetailsButton).performClick();
        ActivityController<StatisticsDetails> details = Robolectric.buildActivity(StatisticsDetails.class,
                shadowOf(stats).getNextStartedActivity()).setup();
        // Waits for the details screen's loading dialog to close before leaving it.
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        details.get().onBackPressed();
        // Details is taken through pause, stop and destroy as leaving it would, so any polling it
        // set up should end.
        details.pause().stop().destroy();
        stats.onBackPressed();
        assertEquals(201, api.stopLaunch(made.launchID, LAUNCH_CODE).execute().code());

        // Past the next 10-second poll, neither left screen has asked again and seen the end.
        waitFor(12000);
        assertEquals(View.GONE, stats.findViewById(R.id.endTimeTextView).getVisibility());
        // A refresh that is still enabled is taken to mean details never applied the ended launch.
        assertTrue(details.get().swipeRefreshLayout.isEnabled());
    }

    @Test
    public void theDetailsScreensShowTheLaunchedMessageAndArea() throws Exception {
        logIn();
        String name = "Parts " + System.nanoTime();
        launch(name, false, 0);
        StatisticsDetails details = details(lastLaunch());

        details.findViewById(R.id.messageDetailsButton).performClick();
        Activity message = AppHost.next(details);
        AppHost.waitUntil(() -> AppHost.screenText(message).contains("Mobile " + name));
        String screen = AppHost.screenText(message);
        // Every text part launch() created has to appear on the message screen.
        for (String part : new String[]{"SMS ", "Email ", "Subject ", "TDD ", "Tweet ", "Post "}) {
            assertTrue(screen, screen.contains(part + name));
        }

        details.findViewById(R.id.socialRelativeLayout).performClick();
        Activity social = AppHost.next(details);
        AppHost.waitUntil(() -> AppHost.screenText(social).contains("Post " + name));
        assertTrue(AppHost.screenText(social).contains("Tweet " + name));

        details.findViewById(R.id.tddRelativeLayout).performClick();
        Activity tdd = AppHost.next(details);
        // The two TDD targets of the public contacts.
        assertEquals("2", text(tdd, R.id.count));

        details.findViewById(R.id.viewMapButton).performClick();
        // peek reads the intent without consuming it, so AppHost.next can still open the map
        // afterwards.
        Intent map = shadowOf(details).peekNextStartedActivity();
        assertEquals(SavedAudienceMap.class.getName(), map.getComponent().getClassName());
        // The polygon passed to the map holds a corner of EMPTY_RING.
        assertTrue(((Polygon) map.getSerializableExtra("Polygon")).points.contains("0.01 0.01"));
        assertNotNull(AppHost.next(details));
    }

    @Test
    public void playingTheVoiceBeforeStorageIsAllowedSaysItCannotBePlayed() throws Exception {
        logIn();
        launch("Voice " + System.nanoTime(), false, 0);
        StatisticsDetails details = details(lastLaunch());
        details.findViewById(R.id.messageDetailsButton).performClick();
        Activity message = AppHost.next(details);
        AppHost.waitUntil(() -> message.findViewById(R.id.ttsCardView).getVisibility() == View.VISIBLE);

        // The storage prompt is not answered yet, so there is no audio file to play.
        message.findViewById(R.id.play_button).performClick();
        String shown = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown, shown.contains(message.getString(R.string.error_audio_play)));
    }

    @Test
    public void theScreensNoneStartsOpenFromTheirExtras() throws Exception {
        logIn();
        String name = "Extras " + System.nanoTime();
        Launch made = launch(name, false, 0);
        Statistics statistics = api.launchStats(made.launchID).execute().body();

        // Built by hand from backend data with the extras MessageStatistics reads, since no screen
        // in the app starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageStatistics.class)
                .putExtra("Title", RuntimeEnvironment.getApplication().getString(R.string.text_messages))
                .putExtra("Count", statistics.smses)
                .putExtra("Message", api.getSmsStatMessage(made.launchID).execute().body().getSmsBody());
        Activity sms = Robolectric.buildActivity(MessageStatistics.class, intent).setup().get();
        assertEquals("SMS " + name, text(sms, R.id.message));
        assertEquals("3", text(sms, R.id.count));

        intent = new Intent(RuntimeEnvironment.getApplication(), PhoneStatistics.class)
                .putExtra("Statistics", statistics).putExtra("Launch ID", made.launchID);
        Activity phone = Robolectric.buildActivity(PhoneStatistics.class, intent).setup().get();
        assertEquals("10", text(phone, R.id.phone_count));

        // First SMS target ordered by last name ascending, from a page of 10 starting at 0.
        StatContact contact = api.smsStatsContacts(made.launchID, 0, 10, "lastname asc").execute().body().get(0);
        intent = new Intent(RuntimeEnvironment.getApplication(), ContactStatisticsDetails.class)
                .putExtra("StatContact", contact).putExtra("ContactType", "sms");
        Activity detail = Robolectric.buildActivity(ContactStatisticsDetails.class, intent).setup().get();
        assertEquals("Brian Baker", text(detail, R.id.nameTextView));
    }
}
