/*
 * Drives the new-scenario flow through its screens as a user would: from the home tile, through
 * the map or the contact-group list, to the start of MessageControlCenter. It then checks the
 * audience the backend stored by calling the API directly. The helpers chain: buildScenario logs
 * in and fills the first step, openMap continues to a loaded map, tap and save draw and submit a
 * shape, and startedMessageControlCenter takes the scenario from the final intent. Scenario names
 * carry System.nanoTime so runs do not collide on the shared backend.
 */
package com.selnevia.coderednext;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.selnevia.coderednext.buildNewScenario.BuildNewScenarioActivity;
import com.selnevia.coderednext.buildNewScenario.ContactGroupsActivity;
import com.selnevia.coderednext.buildNewScenario.MessageControlCenter;
import com.selnevia.coderednext.buildNewScenario.NewScenarioMap;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.AllCall;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.ContactGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seeded contacts (stubs/server/seed.json) near the map's first view, Dealey Plaza in Dallas:
 * Anders, Baker and Cruz within 0.6 miles of it; Ford and Ellis by Klyde Warren Park.
 */
public class BuildScenarioTest extends AppTestBase {

    /** Home tile "build new scenario", the name typed and the audience choice ticked, then Continue. */
    private BuildNewScenarioActivity buildScenario(String name, int... choices) {
        // Logs in anew on each call, so every test starts from a fresh ControlCenter.
        ControlCenter home = logIn();
        home.findViewById(R.id.buildNewScenarioLayout).performClick();
        BuildNewScenarioActivity build = (BuildNewScenarioActivity) AppHost.next(home);
        ((EditText) build.findViewById(R.id.scenarioNameEditText)).setText(name);
        // performClick toggles a checkbox, so passing the same id twice leaves it unticked.
        for (int choice : choices) {
            build.findViewById(choice).performClick();
        }
        // Continue is pressed even when the step should refuse it; the refusal test relies on
        // this.
        build.findViewById(R.id.continueButton).performClick();
        return build;
    }

    private NewScenarioMap openMap(String name, int... moreChoices) {
        // For example, openMap(name, groups) produces the choices {mapping, groups}, so the
        // mapping box is always ticked first.
        int[] choices = new int[moreChoices.length + 1];
        choices[0] = R.id.mappingCheckBox;
        System.arraycopy(moreChoices, 0, choices, 1, moreChoices.length);
        NewScenarioMap map = (NewScenarioMap) AppHost.next(buildScenario(name, choices));
        // The loading dialog closes once the basemap and the locator have loaded.
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return map;
    }

    /** A finger down and up on the map at (x, y), then the wait for the tap to be confirmed. */
    private static void tap(View map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at one point form a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 500 ms idle runs past the double-tap window, so the map reports the tap as a single
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Save on the map; returns the counts dialog once the backend's counts are shown. */
    private static Dialog save(NewScenarioMap map) {
        map.findViewById(R.id.nextButton).performClick();
        // contactsNum exists only in the counts dialog, so this wait outlasts any earlier dialog
        // that is still the latest.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.contactsNum) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for MessageControlCenter to be started; returns its scenario, checked against the request code. */
    private static BuildScenario startedMessageControlCenter(Activity from, int requestCode) {
        // Waits until the head of the started-for-result queue is MessageControlCenter. The get
        // below consumes that entry, so a second call needs a second start.
        AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && MessageControlCenter.class.getName().equals(
                shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(MessageControlCenter.class.getName(), started.intent.getComponent().getClassName());
        // The request code shows which screen started it: 1 from the map and the all-call step, 4
        // from the groups screen.
        assertEquals(requestCode, started.requestCode);
        return (BuildScenario) started.intent.getSerializableExtra("Scenario");
    }

    private static <T> T body(retrofit2.Call<T> call) throws Exception {
        // execute runs synchronously on the test thread, outside the app's dispatcher.
        retrofit2.Response<T> response = call.execute();
        assertEquals(200, response.code());
        return response.body();
    }

    @Test
    public void aCircleDrawnWhereTheMapOpensReachesTheContactsInside() throws Exception {
        // The circle is drawn around the screen centre, which is where the map opens.
        NewScenarioMap map = openMap("Circle " + System.nanoTime());
        View mapView = map.findViewById(R.id.map);

        map.findViewById(R.id.circleButton).performClick();
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        Dialog counts = save(map);

        // Anders (3 phones, 2 e-mails, 1 SMS), Baker (2, 1, 1), Cruz (1 phone).
        assertEquals("3", text(counts, R.id.contactsNum));
        assertEquals("6", text(counts, R.id.phoneNum));
        assertEquals("3", text(counts, R.id.emailNum));
        assertEquals("2", text(counts, R.id.smsNum));

        counts.findViewById(R.id.nextDialogButton).performClick();
        BuildScenario scenario = startedMessageControlCenter(map, 1);
        // A tolerance of 1e-3 degrees is about 111 m of latitude, enough to absorb the
        // pixel-to-map conversion of the tap.
        assertEquals(0.6, scenario.circle.radius, 1e-9);
        assertEquals(32.779167, scenario.circle.latitude, 1e-3);
        assertEquals(-96.808891, scenario.circle.longitude, 1e-3);
        // The counts saved on the scenario and the counts the backend reports for its audience ID
        // must agree.
        assertEquals("3", scenario.audience.audienceCounts.contacts);
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        assertEquals("3", body(api.audienceCounts(scenario.audience.audienceID)).contacts);
    }

    @Test
    public void aPolygonDrawnAroundASearchedAddressReachesTheContactsInside() throws Exception {
        NewScenarioMap map = openMap("Polygon " + System.nanoTime());
        View mapView = map.findViewById(R.id.map);

        map.findViewById(R.id.search).performClick();
        ((SearchView) map.findViewById(R.id.map_search)).setQuery("Klyde Warren", true);
        // The query was submitted with true, as the keyboard's search key does. Row 0 appears only
        // once the search results arrive.
        RecyclerView places = map.findViewById(R.id.search_list);
        AppHost.waitUntil(() -> places.getLayoutManager().findViewByPosition(0) != null);
        tapRow(places, 0);
        // The list is hidden once the map has moved to the chosen address.
        AppHost.waitUntil(() -> places.getVisibility() == View.GONE);

        // A square of 300 px around the address (at the search's scale about 0.3 miles across),
        // and a stray fifth tap taken back with undo.
        map.findViewById(R.id.polygonButton).performClick();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        tap(mapView, x - 150, y - 150);
        tap(mapView, x + 150, y - 150);
        tap(mapView, x + 150, y + 150);
        tap(mapView, x - 150, y + 150);
        tap(mapView, x, y + 40);
        map.findViewById(R.id.undoButton).performClick();
        Dialog counts = save(map);

        // Ellis (2 phones, 1 e-mail) and Ford (1 phone, 1 SMS).
        assertEquals("2", text(counts, R.id.contactsNum));
        assertEquals("3", text(counts, R.id.phoneNum));
        assertEquals("1", text(counts, R.id.emailNum));
        assertEquals("1", text(counts, R.id.smsNum));

        counts.findViewById(R.id.nextDialogButton).performClick();
        BuildScenario scenario = startedMessageControlCenter(map, 1);
        // Drawing a polygon leaves no circle on the scenario.
        assertNull(scenario.circle);
        assertEquals(5, scenario.polygon.points.split(",").length);
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        assertEquals("2", body(api.audienceCounts(scenario.audience.audienceID)).contacts);
    }

    @Test
    public void locateMeCentresTheMapOnTheUserAndItsUpdatesEndWithTheMap() {
        // Permissions are granted before the map opens, so it can request location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The intent is taken directly instead of through AppHost.next, so the controller is kept
        // for the lifecycle calls at the end.
        Intent intent = shadowOf(buildScenario("Locate me " + System.nanoTime(), R.id.mappingCheckBox)).getNextStartedActivity();
        ActivityController<NewScenarioMap> controller = Robolectric.buildActivity(NewScenarioMap.class, intent).setup();
        NewScenarioMap map = controller.get();
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The user is by Klyde Warren Park, not where the map opens.
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7893);
        here.setLongitude(-96.8016);
        // Only the GPS provider is given a last-known fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        map.findViewById(R.id.locate_me_button).performClick();
        // Waits for the latest dialog to close again after locate me is pressed.
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        MapView mapView = map.findViewById(R.id.map);
        // The screen centre is converted to map coordinates and projected to WGS84, where x is
        // longitude and y is latitude.
        Point centre = (Point) GeometryEngine.project(mapView.screenToLocation(
                new android.graphics.Point(mapView.getWidth() / 2, mapView.getHeight() / 2)), SpatialReferences.getWgs84());
        assertEquals(32.7893, centre.getY(), 1e-3);
        assertEquals(-96.8016, centre.getX(), 1e-3);

        // Driving the lifecycle through destroy must unregister every location listener the map
        // added.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void contactGroupsTickedAreStoredOnTheAudience() throws Exception {
        BuildNewScenarioActivity build = buildScenario("Groups " + System.nanoTime(), R.id.contactGroupsCheckBox);
        ContactGroupsActivity groups = (ContactGroupsActivity) AppHost.next(build);
        ListView list = groups.findViewById(R.id.contact_groups_list);
        // getChildCount counts only rows the ListView has laid out, so three rows mean all seeded
        // groups are on screen.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        assertTrue(AppHost.screenText(groups).contains("School Staff"));

        // Continue with nothing ticked shows an error dialog and starts nothing.
        groups.findViewById(R.id.continueButton).performClick();
        assertEquals(groups.getString(R.string.error_no_contact_group_selected), latestDialogMessage());

        // Rows are ticked through contact_layout, the clickable part of each row.
        list.getChildAt(0).findViewById(R.id.contact_layout).performClick();
        list.getChildAt(2).findViewById(R.id.contact_layout).performClick();
        groups.findViewById(R.id.continueButton).performClick();

        BuildScenario scenario = startedMessageControlCenter(groups, 4);
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        ArrayList<String> names = new ArrayList<>();
        // The order compared is the order in which the backend returns the audience's groups.
        for (ContactGroup group : body(api.contactGroupInAudience(scenario.audience.audienceID))) {
            names.add(group.groupName);
        }
        assertEquals("[Fire Department, Public Works]", names.toString());
        // Fire Department has three members and Public Works three others.
        assertEquals("6", body(api.audienceCounts(scenario.audience.audienceID)).contacts);
    }

    @Test
    public void groupsChosenWithAMapAreAddedToTheMapsAudience() throws Exception {
        NewScenarioMap map = openMap("Map and groups " + System.nanoTime(), R.id.contactGroupsCheckBox);
        View mapView = map.findViewById(R.id.map);
        map.findViewById(R.id.circleButton).performClick();
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        // Next in the counts dialog leads to the groups screen, because groups were also ticked on
        // the first step.
        save(map).findViewById(R.id.nextDialogButton).performClick();

        ContactGroupsActivity groups = (ContactGroupsActivity) AppHost.next(map);
        ListView list = groups.findViewById(R.id.contact_groups_list);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // The ticked group joins the circle's audience rather than replacing it, so the count
        // below is the union of both.
        list.getChildAt(1).findViewById(R.id.contact_layout).performClick();
        groups.findViewById(R.id.continueButton).performClick();

        BuildScenario scenario = startedMessageControlCenter(groups, 4);
        assertNotNull(scenario.circle);
        // Anders, Baker and Cruz in the circle; School Staff adds Ellis, Kim and Lopez (Baker is in both).
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        assertEquals("6", body(api.audienceCounts(scenario.audience.audienceID)).contacts);
        // Exactly one group is stored on the audience.
        assertEquals(1, body(api.contactGroupInAudience(scenario.audience.audienceID)).size());
    }

    @Test
    public void allCallReachesThePublicDataAndEveryGroup() throws Exception {
        BuildNewScenarioActivity build = buildScenario("All call " + System.nanoTime(), R.id.allCallCheckBox);

        // All call skips the other screens: Continue starts MessageControlCenter straight from the
        // first step, with request code 1.
        BuildScenario scenario = startedMessageControlCenter(build, 1);
        assertTrue(scenario.allCallChecked);
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        // Both flags of the all-call audience must be set on the backend.
        AllCall allCall = body(api.allCall(scenario.audience.audienceID));
        assertTrue(allCall.publicData);
        assertTrue(allCall.contactGroups);
        AudienceCounts counts = body(api.audienceCounts(scenario.audience.audienceID));
        assertEquals("12", counts.contacts);
    }

    @Test
    public void aBlankNameOrNoAudienceChoiceIsRefusedOnTheFirstStep() {
        // A name of spaces only counts as blank, so the field shows its required error and no
        // screen starts.
        BuildNewScenarioActivity build = buildScenario("   ", R.id.mappingCheckBox);
        EditText name = build.findViewById(R.id.scenarioNameEditText);
        assertEquals(build.getString(R.string.error_field_required), String.valueOf(name.getError()));
        assertNull(shadowOf(build).getNextStartedActivity());

        name.setText("Nobody " + System.nanoTime());
        // buildScenario already ticked the mapping box, so this click unticks it and leaves no
        // audience choice.
        build.findViewById(R.id.mappingCheckBox).performClick();
        assertFalse(((CheckBox) build.findViewById(R.id.mappingCheckBox)).isChecked());
        build.findViewById(R.id.continueButton).performClick();
        assertEquals(build.getString(R.string.error_no_audience_choice), latestDialogMessage());
        assertNull(shadowOf(build).getNextStartedActivity());
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is already closed, so a stale dialog's text is never read.
        assertTrue(dialog.isShowing());
        return text(dialog, android.R.id.message);
    }
}
