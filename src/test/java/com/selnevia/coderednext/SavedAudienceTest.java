/*
 * Robolectric tests of the step where a scenario reuses a saved audience, run against the stub
 * server that the app's own client talks to. Each test first calls openSavedAudiences, which saves
 * an audience and walks from the home screen to SavedAudiences; the fields it fills (api,
 * audience, group, corners, seededContacts, controller) hold what later assertions compare with.
 * choose waits until the "Details" fragment has loaded, while tap only starts the load, so the
 * leaving tests can press back mid-request. rotate needs openSavedAudiences to have stored the
 * controller first, and the "large" qualifier switches the tests to the two-pane layout.
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnevia.coderednext.buildNewScenario.MessageControlCenter;
import com.selnevia.coderednext.buildNewScenario.SavedAudienceContactGroups;
import com.selnevia.coderednext.buildNewScenario.SavedAudienceMap;
import com.selnevia.coderednext.fragments.existingAudience.SavedAudiences;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.ContactGroup;
import com.selnevia.coderednext.objects.Scenario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import host.AppHost;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedAudienceTest extends AppTestBase {

    /**
     * Built from APIClient's shared client, so what the tests seed and read back goes through the
     * same server the screen reads from.
     */
    private APIInterface api;
    /**
     * The audience created for the current test; its name and ID are what the list, details and
     * passed scenario are checked against.
     */
    private Audience audience;
    /**
     * The first contact group the server returns, attached to the audience so the contact group
     * row has data behind it.
     */
    private ContactGroup group;
    /** The polygon's corners as lon/lat pairs: a box around every seeded contact. */
    private double[][] corners;
    /**
     * Count of contacts in the seed file, set by boxAroundSeedContacts; the details' total is
     * expected to equal it because the polygon encloses every one of them.
     */
    private int seededContacts;
    /**
     * Kept so rotate can recreate the same SavedAudiences activity that openSavedAudiences built.
     */
    private ActivityController<SavedAudiences> controller;

    /**
     * Logs in, saves an audience with a polygon and a contact group through the app's client, and
     * opens SavedAudiences the way a user does: home tile, scenario name, saved audience, continue.
     */
    private SavedAudiences openSavedAudiences() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        // The nanoTime suffix keeps the name unique across tests sharing one stub server, so
        // positionOf and the search find this audience and not one left by an earlier test.
        audience = api.createAudience("Saved audience " + System.nanoTime()).execute().body();
        corners = boxAroundSeedContacts();
        StringBuilder points = new StringBuilder();
        // Joins the corners as "lon lat" pairs split by commas, with a comma only before the
        // second and later pairs: corners {1,2} and {3,2} give "1.0 2.0,3.0 2.0".
        for (double[] c : corners) points.append(points.length() > 0 ? "," : "").append(c[0]).append(' ').append(c[1]);
        // 201 is the HTTP Created status, so the polygon must be stored before the screen is
        // opened.
        assertEquals(201, api.addPolygon(audience.audienceID, points.toString()).execute().code());
        // Takes element 0, so the server must already hold at least one contact group.
        group = api.contactGroups().execute().body().get(0);
        assertEquals(201, api.addContactGroupToAudience(new Object(), audience.audienceID, group.groupId).execute().code());

        home.findViewById(R.id.buildNewScenarioLayout).performClick();
        Activity build = AppHost.next(home);
        ((EditText) build.findViewById(R.id.scenarioNameEditText)).setText("Use saved " + audience.audienceName);
        ((CheckBox) build.findViewById(R.id.savedAudienceCheckBox)).setChecked(true);
        build.findViewById(R.id.continueButton).performClick();
        // The intent the continue button started is built through a kept controller rather than
        // followed another way, so rotate can later recreate this exact activity.
        controller = Robolectric.buildActivity(SavedAudiences.class, shadowOf(build).getNextStartedActivity()).setup();
        SavedAudiences saved = controller.get();
        // The adapter is set only once the audience list has loaded; every test reads the list
        // through it afterwards.
        AppHost.waitUntil(() -> list(saved).getListAdapter() != null);
        return saved;
    }

    /** Turns the device: the screen is made again from the state it saved. */
    private SavedAudiences rotate() {
        controller.recreate();
        return controller.get();
    }

    /** Taps the audience's row, so its details start loading. */
    private void tap(SavedAudiences saved, String name) {
        ListFragment list = list(saved);
        int position = positionOf(list, name);
        // Clicks with the adapter's own view for the row and passes the position as both position
        // and id.
        list.getListView().performItemClick(list.getListAdapter().getView(position, null, list.getListView()), position, position);
        // Runs pending fragment transactions so the "Details" fragment exists when the caller
        // presses back.
        saved.getSupportFragmentManager().executePendingTransactions();
    }

    /** Taps the search icon in the action bar and returns the search box it opens. */
    private static SearchView openSearch(SavedAudiences saved) {
        saved.findViewById(R.id.action_search_messages).performClick();
        // The search box is only reachable after the action item expands, so the tree is polled
        // until a shown SearchView appears.
        AppHost.waitUntil(() -> searchView(saved.getWindow().getDecorView()) != null);
        return searchView(saved.getWindow().getDecorView());
    }

    /**
     * Depth-first walk of the view tree that returns the first SearchView that is shown; hidden
     * ones are skipped so a collapsed box is never returned.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView && view.isShown()) return (SearchView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private double[][] boxAroundSeedContacts() throws IOException {
        // Reads the same seed file the stub server loads, with the path relative to the test's
        // working directory.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Minimums start at the largest possible longitude and latitude and maximums at the
        // smallest, so the first contact sets all four bounds.
        double minLon = 180, minLat = 90, maxLon = -180, maxLat = -90;
        seededContacts = 0;
        for (JsonElement e : seed.getAsJsonArray("Contacts")) {
            double lon = e.getAsJsonObject().get("Longitude").getAsDouble(), lat = e.getAsJsonObject().get("Latitude").getAsDouble();
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            seededContacts++;
        }
        // A half-degree margin keeps contacts on the edge strictly inside: contacts at lon 10 and
        // 12, lat 40 and 41 give a box from 9.5 to 12.5 and from 39.5 to 41.5.
        minLon -= 0.5; minLat -= 0.5; maxLon += 0.5; maxLat += 0.5;
        // Corners run south-west, south-east, north-east, north-west; itsMapShowsThePolygonPoints
        // relies on this order.
        return new double[][]{{minLon, minLat}, {maxLon, minLat}, {maxLon, maxLat}, {minLon, maxLat}};
    }

    private static ListFragment list(SavedAudiences saved) {
        return (ListFragment) saved.getSupportFragmentManager().findFragmentByTag("List");
    }

    /**
     * Returns -1 when the name is absent; choose asserts on that, tap does not.
     */
    private int positionOf(ListFragment list, String name) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++)
            if (((Audience) list.getListAdapter().getItem(i)).audienceName.equals(name)) return i;
        return -1;
    }

    /** Taps the audience's row and waits until its details have loaded. */
    private View choose(SavedAudiences saved, String name) {
        ListFragment list = list(saved);
        int position = positionOf(list, name);
        assertTrue(name + " is listed", position >= 0);
        ListView listView = list.getListView();
        listView.performItemClick(list.getListAdapter().getView(position, null, listView), position, position);
        // The next button shows only after the details have loaded, so its visibility marks the
        // end of the load.
        AppHost.waitUntil(() -> saved.findViewById(R.id.nextButton) != null
                && saved.findViewById(R.id.nextButton).getVisibility() == View.VISIBLE);
        return saved.getSupportFragmentManager().findFragmentByTag("Details").getView();
    }

    @Test
    public void aSavedAudienceIsListedShowsItsCountsAndGoesOnToTheMessageStep() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        // Without the "large" qualifier the screen is single-pane, so details replace the list
        // after a tap.
        assertFalse(saved.mTwoPane);

        View details = choose(saved, audience.audienceName);
        // Counts are read back from the server so the phone, email and text figures are compared
        // with what it stored rather than with fixed numbers.
        AudienceCounts stored = api.audienceCounts(audience.audienceID).execute().body();
        assertEquals(audience.audienceName, text(details, R.id.audience_name));
        assertEquals(String.valueOf(seededContacts), text(details, R.id.total_counts));
        assertEquals(stored.phone, text(details, R.id.total_phone_counts));
        assertEquals(stored.email, text(details, R.id.total_email_counts));
        assertEquals(stored.sms, text(details, R.id.total_text_count));
        // The map and contact group rows show only with data behind them; no all call was set.
        assertEquals(View.VISIBLE, details.findViewById(R.id.mapRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.contactGroupRelativeLayout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.allCallCardView).getVisibility());

        details.findViewById(R.id.nextButton).performClick();
        Intent next = shadowOf(saved).getNextStartedActivity();
        assertEquals(MessageControlCenter.class.getName(), next.getComponent().getClassName());
        // The "Scenario" extra must carry the chosen audience, the name typed on the build screen,
        // and the saved-audience choice.
        BuildScenario scenario = (BuildScenario) next.getSerializableExtra("Scenario");
        assertEquals(audience.audienceID, scenario.savedAudience.audienceID);
        assertEquals("Use saved " + audience.audienceName, scenario.scenario.scenarioName);
        assertTrue(scenario.isSavedAudienceChecked());
    }

    @Test
    public void aTurnedScreenKeepsTheChosenAudienceWhatComesBackToItAndTheLoadedList() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        // The count and title are taken before another audience is created, so the back check can
        // tell the kept list from a fetched one, which would also contain the new audience.
        int listed = list(saved).getListAdapter().getCount();
        String listTitle = text(list(saved).getView(), R.id.title);
        String detailsTitle = text(choose(saved, audience.audienceName), R.id.title);
        api.createAudience("Made after the list " + System.nanoTime()).execute();

        SavedAudiences turned = rotate();
        AppHost.waitUntil(() -> turned.findViewById(R.id.nextButton) != null
                && turned.findViewById(R.id.nextButton).getVisibility() == View.VISIBLE);
        View details = turned.getSupportFragmentManager().findFragmentByTag("Details").getView();
        assertEquals(audience.audienceName, text(details, R.id.audience_name));
        assertEquals(detailsTitle, text(details, R.id.title));

        // The scenario that the message step hands back is the one the next step gets.
        details.findViewById(R.id.nextButton).performClick();
        // The message step is started for a result; answering it with result code 1 and a new
        // BuildScenario under "BuildScenario" must change what the next click passes on.
        ShadowActivity.IntentForResult step = shadowOf(turned).getNextStartedActivityForResult();
        BuildScenario back = new BuildScenario();
        back.scenario = new Scenario("Renamed in the message step " + System.nanoTime(), false);
        shadowOf(turned).receiveResult(step.intent, 1, new Intent().putExtra("BuildScenario", back));
        details.findViewById(R.id.nextButton).performClick();
        BuildScenario passed = (BuildScenario) shadowOf(turned).getNextStartedActivity().getSerializableExtra("Scenario");
        assertEquals(back.scenario.scenarioName, passed.scenario.scenarioName);

        // Back shows the list as it was loaded, not fetched again.
        turned.onBackPressed();
        // After back the list fragment comes back, and the wait covers both its view and its
        // adapter being in place.
        AppHost.waitUntil(() -> list(turned).getView() != null && list(turned).getListAdapter() != null);
        assertEquals(listed, list(turned).getListAdapter().getCount());
        assertEquals(listTitle, text(list(turned).getView(), R.id.title));
    }

    @Test
    @Config(qualifiers = "large")
    public void onTwoPanesATurnedScreenKeepsItsSearch() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        // On two panes the first row is chosen automatically, so the wait ensures details exist
        // before the screen is recreated.
        AppHost.waitUntil(() -> saved.getSupportFragmentManager().findFragmentByTag("Details") != null);

        SavedAudiences turned = rotate();
        // Passing true submits the query, which on two panes must choose the matching audience
        // after recreation.
        openSearch(turned).setQuery(audience.audienceName, true);
        AppHost.waitUntil(() -> {
            View details = turned.getSupportFragmentManager().findFragmentByTag("Details").getView();
            return details != null && text(details, R.id.audience_name).equals(audience.audienceName);
        });
    }

    @Test
    public void leavingWhileTheAudiencesLoadShowsNothingMore() {
        logIn();
        BuildScenario scenario = new BuildScenario();
        scenario.scenario = new Scenario("Left at once " + System.nanoTime(), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedAudiences.class).putExtra("Scenario", scenario);
        // The lifecycle is driven by hand and the list is not waited for, so back is pressed while
        // the audiences are still loading.
        SavedAudiences saved = Robolectric.buildActivity(SavedAudiences.class, intent).create().start().postCreate(null).resume().get();

        saved.onBackPressed();
        saved.getSupportFragmentManager().executePendingTransactions();
        // Pending work is let run after leaving so that any late response would reach the
        // finishing activity before the check.
        settle();
        assertTrue(saved.isFinishing());
    }

    @Test
    public void leavingWhileTheDetailsLoadShowsNothingMore() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        // tap does not wait, so the details are still loading when back is pressed.
        tap(saved, audience.audienceName);

        saved.onBackPressed();
        saved.getSupportFragmentManager().executePendingTransactions();
        settle();
        // The details fragment must be gone, not added later by the finished load.
        assertNull(saved.getSupportFragmentManager().findFragmentByTag("Details"));
    }

    @Test
    @Config(qualifiers = "large")
    public void onTwoPanesLeavingBeforeTheClientIsReadySendsNoDetailsRequests() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        AppHost.waitUntil(() -> saved.findViewById(R.id.nextButton) != null
                && saved.findViewById(R.id.nextButton).getVisibility() == View.VISIBLE);
        // The app's OkHttp client is cleared before the tap, so the row is chosen while no client
        // is ready.
        CodeNext.getInstance().setOkClient(null);
        tap(saved, audience.audienceName);

        saved.onBackPressed();
        saved.getSupportFragmentManager().executePendingTransactions();
        // Advances the main looper by one second of simulated time so delayed work has a chance to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The OkHttpClient behind APIClient's Retrofit client; zero running plus queued calls
        // means no details request was sent.
        OkHttpClient client = (OkHttpClient) APIClient.getClient().callFactory();
        assertEquals(0, client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount());
    }

    @Test
    public void itsMapShowsThePolygonPoints() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        choose(saved, audience.audienceName).findViewById(R.id.mapRelativeLayout).performClick();

        SavedAudienceMap map = (SavedAudienceMap) AppHost.next(saved);
        MapView mapView = map.findViewById(R.id.map);
        // Waits until the first graphics overlay holds something, since the polygon is drawn after
        // the details load.
        AppHost.waitUntil(() -> !mapView.getGraphicsOverlays().get(0).getGraphics().isEmpty());
        List<Graphic> graphics = mapView.getGraphicsOverlays().get(0).getGraphics();
        assertEquals(1, graphics.size());
        List<Point> drawn = ((com.esri.arcgisruntime.geometry.Polygon) graphics.get(0).getGeometry()).getPoints();
        // The closed ring is drawn without its repeated first point: corners 1, 2, 3, then 0.
        assertEquals(corners.length, drawn.size());
        for (int i = 0; i < corners.length; i++) {
            // Drawn point i matches corner i+1, wrapping round: with four corners, i = 3 reads
            // corner 0.
            double[] corner = corners[(i + 1) % corners.length];
            assertEquals(corner[0], drawn.get(i).getX(), 1e-9);
            assertEquals(corner[1], drawn.get(i).getY(), 1e-9);
        }
    }

    @Test
    public void itsContactGroupsShow() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        choose(saved, audience.audienceName).findViewById(R.id.contactGroupRelativeLayout).performClick();

        SavedAudienceContactGroups groups = (SavedAudienceContactGroups) AppHost.next(saved);
        AppHost.waitUntil(() -> AppHost.screenText(groups).contains(group.groupName));
        // Exactly one group was added to the audience, so the list holds one item.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) groups.findViewById(R.id.contactgroupList)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPanesShowTheDetailsBesideTheListAndASubmittedSearchChoosesItsMatch() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        // The "large" qualifier makes the screen two-pane.
        assertTrue(saved.mTwoPane);
        // The first row is chosen at once, so the detail pane is never empty.
        AppHost.waitUntil(() -> saved.getSupportFragmentManager().findFragmentByTag("Details") != null);

        SearchView search = openSearch(saved);
        search.setQuery(audience.audienceName, true);
        AppHost.waitUntil(() -> {
            View details = saved.getSupportFragmentManager().findFragmentByTag("Details").getView();
            return details != null && text(details, R.id.audience_name).equals(audience.audienceName)
                    && text(details, R.id.total_counts).equals(String.valueOf(seededContacts));
        });
        // Unlike single-pane, the list stays visible beside the chosen details.
        assertEquals(View.VISIBLE, saved.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void aSearchThatMatchesNothingSaysSoAndClearingItBringsTheListBack() throws Exception {
        SavedAudiences saved = openSavedAudiences();
        int all = list(saved).getListAdapter().getCount();
        SearchView search = openSearch(saved);

        // Passing false filters the list without submitting the query.
        search.setQuery("no such audience", false);
        View listView = saved.findViewById(android.R.id.list);
        assertEquals(View.GONE, listView.getVisibility());
        // The message is the string resource followed by the query and a full stop.
        assertEquals(saved.getString(R.string.no_messages_found_match) + "no such audience.",
                text(saved, R.id.noAudiencesTextView));
        // No details are shown when nothing matches.
        assertNull(saved.getSupportFragmentManager().findFragmentByTag("Details"));

        // An empty query restores the whole list, so the count must match the one taken before the
        // search.
        search.setQuery("", false);
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(all, list(saved).getListAdapter().getCount());
    }
}
