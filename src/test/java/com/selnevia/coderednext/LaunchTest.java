/*
 * Drives the scenario review, launch and relaunch screens under Robolectric against the backend
 * the app's API client talks to, then checks both what the screens show and what the backend
 * stored. Each test logs in, builds an audience and a message through the API the way the building
 * steps do, and opens a screen with that state. The api field is set only by stored(), so stored()
 * must run before anything else in a test uses the API. Screen checks go through AppHost.waitUntil
 * because counts, details and launch results arrive asynchronously.
 */
package com.selnevia.coderednext;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.selnevia.coderednext.buildNewScenario.LaunchComplete;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.fragments.existingScenarios.RelaunchScenarios;
import com.selnevia.coderednext.fragments.existingScenarios.ScenarioDetailsFragment;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Email;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.objects.Scenario;
import com.selnevia.coderednext.objects.Sms;
import com.selnevia.coderednext.objects.Statistics;
import com.selnevia.coderednext.objects.Tdd;
import com.selnevia.coderednext.objects.Tts;
import com.selnevia.coderednext.statistics.MainStatistics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import host.AppHost;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    /**
     * Null until stored() creates it; every test here calls stored() before its first API call.
     */
    private APIInterface api;

    @Test
    public void reviewShowsWhatTheEarlierStepsStored() throws IOException {
        logIn();
        String name = unique("Review");
        BuildScenario b = stored(name);
        // A TTS part without a recording: the review fetches the audio the backend spoke for it.
        assertEquals(201, api.createTts(b.message.messageCreated.messageId, "Evacuate " + name, "English", "Male").execute().code());
        // Puts the part just created on the backend into the BuildScenario as well, so the object
        // handed to the review describes the same TTS part the backend holds.
        b.message.textToSpeech = new Tts("English", "Male", "Evacuate " + name);
        // Storage permissions are granted up front so opening the details does not stop at a
        // permission request; the recording-only test below covers the denied case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScenarioReview review = review(b);

        // Opening the details row loads the message parts; the test waits until the message name
        // shows before reading them.
        review.findViewById(R.id.see_details_row).performClick();
        AppHost.waitUntil(() -> review.findViewById(R.id.messageNameTextView).getVisibility() == View.VISIBLE);
        assertEquals("Evacuate " + name, text(review, R.id.textToSpeechVoiceBodyTextView));
        // For a TTS part the play button must be both shown and enabled.
        assertTrue(review.findViewById(R.id.play_button).isShown() && review.findViewById(R.id.play_button).isEnabled());
        assertEquals(name, text(review, R.id.scenario_name));
        assertEquals(review.getString(R.string.action_emergency_notification), text(review, R.id.database_type));
        // The audience is the seeded "Fire Department" group: Alice, David and Henry.
        assertEquals("3", text(review, R.id.total_counts));
        // These totals count per channel, not per contact: the same three contacts give 6 phone
        // entries, 3 text entries and 5 email entries.
        assertEquals("6", text(review, R.id.total_phone_counts));
        assertEquals("3", text(review, R.id.total_text_count));
        assertEquals("5", text(review, R.id.total_email_counts));
        String screen = AppHost.screenText(review);
        assertTrue(screen, screen.contains(name + " message"));
        assertTrue(screen, screen.contains("Shelter in place " + name));
        // The subject is shown after the localised subject label, so the check joins the two with
        // one space.
        assertTrue(screen, screen.contains(review.getString(R.string.subject) + " Alert " + name));
        assertTrue(screen, screen.contains("Avoid the area " + name));
        assertTrue(screen, screen.contains("TDD " + name));
        assertEquals(View.VISIBLE, review.findViewById(R.id.expiration_minutes_row).getVisibility());

        // Reviewing also saved the scenario; it is found by its unique name, points at the stored
        // message and keeps the emergency flag stored() set.
        Scenario saved = savedScenario(name);
        assertEquals(name + " message", api.message(saved.messageID).execute().body().name);
        assertTrue(saved.emergency);
    }

    @Test
    public void goingBackAndReviewingAgainUpdatesTheSameScenario() throws IOException {
        logIn();
        String name = unique("Update");
        ScenarioReview first = review(stored(name));
        // Back returns the BuildScenario as the result under the "BuildScenario" key, and the
        // returned copy already carries the scenarioID the review's save assigned.
        first.onBackPressed();
        BuildScenario back = (BuildScenario) shadowOf(first).getResultIntent().getSerializableExtra("BuildScenario");
        assertNotNull(back.scenario.scenarioID);

        // Reviewing again with that ID and the flag cleared must update the saved scenario, and
        // the screen switches to the general-notification label.
        back.scenario.emergency = false;
        ScenarioReview again = review(back);
        assertEquals(again.getString(R.string.action_general_notification), text(again, R.id.database_type));
        // Every scenario with this unique name is counted, so a second saved copy would fail the
        // count of exactly one.
        int found = 0;
        for (Scenario s : api.scenarios().execute().body()) {
            if (s.scenarioName.equals(name)) {
                found++;
                assertEquals(back.scenario.scenarioID, s.scenarioID);
                assertFalse(s.emergency);
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void launchingWithTheRightCodeCreatesALaunchAndOpensLaunchComplete() throws IOException {
        logIn();
        String name = unique("Launch");
        ScenarioReview review = review(stored(name));
        SwitchCompat autoRecall = review.findViewById(R.id.autoRecallSwitch);
        autoRecall.setChecked(true);
        ((Spinner) review.findViewById(R.id.expiration_minutes_spinner)).setSelection(5);
        AppHost.waitUntil(() -> !autoRecall.isEnabled());
        assertFalse(autoRecall.isChecked());

        enterLaunchCode(review, LAUNCH_CODE);
        // peekNextStartedActivity leaves the intent queued so AppHost.next can still open
        // LaunchComplete from it.
        AppHost.waitUntil(() -> shadowOf(review).peekNextStartedActivity() != null);
        LaunchComplete complete = (LaunchComplete) AppHost.next(review);

        String shown = text(complete, R.id.launchCodeTextView);
        assertTrue(shown, shown.startsWith(complete.getString(R.string.launch_id_colon)));
        // The launch ID is whatever follows the localised prefix; for the prefix followed by "42"
        // this parses to 42.
        int launchID = Integer.parseInt(shown.substring(complete.getString(R.string.launch_id_colon).length()));
        Launch launch = api.filterLaunchID(String.valueOf(launchID)).execute().body();
        assertEquals(name, launch.scenarioName);
        assertFalse(launch.isAutoRecall);
        // The launch keeps the message and the audience as they were when launched.
        Scenario saved = savedScenario(name);
        // The SMS body and the audience are changed only after the launch, so the SMS stat body
        // must still be the one that was launched.
        api.updateSms(saved.messageID, "", "", "Changed later").execute();
        api.addContactGroupToAudience(new Object(), saved.audienceID, 2).execute();
        assertEquals("Shelter in place " + name, api.getSmsStatMessage(launchID).execute().body().smsBody);
        Statistics stats = api.launchStats(launchID).execute().body();
        // Launch stats reflect the launched scenario: the chosen expiration, 3 SMS and 5 emails,
        // and no phone numbers counted.
        assertEquals("1 hour 15 minutes", stats.expirationMinutes);
        assertEquals(3, stats.smses);
        assertEquals(5, stats.emails);
        assertEquals(0, stats.phoneNumbers);

        // The statistics screen gets the launch ID under the "Launch ID" extra; returning home
        // starts ControlCenter and finishes LaunchComplete.
        complete.findViewById(R.id.viewStatisticsButton).performClick();
        Intent statistics = shadowOf(complete).getNextStartedActivity();
        assertEquals(MainStatistics.class.getName(), statistics.getComponent().getClassName());
        assertEquals(launchID, statistics.getIntExtra("Launch ID", 0));
        complete.findViewById(R.id.returnToControlCenterButton).performClick();
        Intent home = shadowOf(complete).getNextStartedActivity();
        assertEquals(ControlCenter.class.getName(), home.getComponent().getClassName());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void relaunchingASavedScenarioFromTheHomeTileCreatesALaunch() throws IOException {
        ControlCenter home = logIn();
        String name = unique("Relaunch");
        BuildScenario b = stored(name);
        // Saved straight through the API as a non-emergency scenario, so it shows in the relaunch
        // list without passing through the review.
        assertEquals(201, api.createScenario(name, b.audience.audienceID, b.message.messageCreated.messageId, false).execute().code());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        home.findViewById(R.id.launchExistingScenarioLayout).performClick();
        RelaunchScenarios relaunch = (RelaunchScenarios) AppHost.next(home);
        // Default qualifiers give the single-pane layout, so picking a scenario replaces the list
        // with its details.
        assertFalse(relaunch.mTwoPane);
        pick(relaunch, name);
        // The details count as loaded once the contact count is filled and the launch button is
        // visible.
        AppHost.waitUntil(() -> relaunch.findViewById(R.id.total_counts) != null && text(relaunch, R.id.total_counts).length() > 0
                && relaunch.findViewById(R.id.launchButton).getVisibility() == View.VISIBLE);
        assertEquals(name, text(relaunch, R.id.scenario_name));
        assertEquals("3", text(relaunch, R.id.total_counts));
        assertEquals("5", text(relaunch, R.id.total_email_counts));
        relaunch.findViewById(R.id.see_details_row).performClick();
        AppHost.waitUntil(() -> relaunch.findViewById(R.id.messageNameTextView).getVisibility() == View.VISIBLE);
        String screen = AppHost.screenText(relaunch);
        assertTrue(screen, screen.contains("Shelter in place " + name));
        assertTrue(screen, screen.contains("TDD " + name));

        ((SwitchCompat) relaunch.findViewById(R.id.autoRecallSwitch)).setChecked(true);
        // No expiration is chosen here, so the ticked auto-recall switch stays on and the launch
        // records isAutoRecall true, unlike the review test.
        enterLaunchCode(relaunch, LAUNCH_CODE);
        AppHost.waitUntil(() -> shadowOf(relaunch).peekNextStartedActivity() != null);
        LaunchComplete complete = (LaunchComplete) AppHost.next(relaunch);
        // Here the ID comes from the intent extra and the label is checked against it, the reverse
        // of the review test.
        int launchID = complete.getIntent().getIntExtra("Launch ID", 0);
        assertEquals(complete.getString(R.string.launch_id_colon) + launchID, text(complete, R.id.launchCodeTextView));
        Launch launch = api.filterLaunchID(String.valueOf(launchID)).execute().body();
        assertEquals(name, launch.scenarioName);
        assertTrue(launch.isAutoRecall);
        assertEquals(3, api.launchStats(launchID).execute().body().smses);
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheListAndTheDetailsShowSideBySide() throws IOException {
        ControlCenter home = logIn();
        String name = unique("Two pane");
        BuildScenario b = stored(name);
        // Saved as an emergency scenario so it lands in the list the large layout opens.
        api.createScenario(name, b.audience.audienceID, b.message.messageCreated.messageId, true).execute();

        home.findViewById(R.id.launchExistingScenarioLayout).performClick();
        RelaunchScenarios relaunch = (RelaunchScenarios) AppHost.next(home);
        // The "large" qualifier selects the two-pane layout.
        assertTrue(relaunch.mTwoPane);
        ListView list = relaunch.findViewById(android.R.id.list);
        // The first scenario is opened beside the list as soon as the list arrives.
        AppHost.waitUntil(() -> list.getAdapter() != null
                && relaunch.getSupportFragmentManager().findFragmentByTag("Details") != null);
        String first = ((Scenario) list.getAdapter().getItem(0)).scenarioName;
        // detail() reads from the side pane, so this compares the opened details with the list's
        // first row.
        AppHost.waitUntil(() -> first.equals(detail(relaunch, R.id.scenario_name)));
        assertEquals(View.VISIBLE, list.getVisibility());

        // Searching: no match says so; submitting a match opens its first result beside the list.
        SearchView search = searchView(relaunch);
        // Typing without submitting filters the list; with no match the list hides and the message
        // is the localised prefix, the query and a full stop.
        search.setQuery("no such scenario", false);
        assertEquals(relaunch.getString(R.string.no_scenarios_found_match) + "no such scenario.", text(relaunch, R.id.noScenariosTV));
        assertEquals(View.GONE, list.getVisibility());
        // The lower-cased name still matches, and submitting opens the single result beside the
        // list, which shows again.
        search.setQuery(name.toLowerCase(), true);
        assertEquals(1, list.getAdapter().getCount());
        AppHost.waitUntil(() -> name.equals(detail(relaunch, R.id.scenario_name)) && detail(relaunch, R.id.total_counts).length() > 0);
        assertEquals("3", detail(relaunch, R.id.total_counts));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void rotatingKeepsTheOpenDetailsAndTheLoadedList() throws IOException {
        logIn();
        String name = unique("Rotate");
        saveScenario(stored(name), name);
        // Built with a controller rather than from the home tile so the test can recreate it as a
        // rotation would.
        ActivityController<RelaunchScenarios> controller = Robolectric.buildActivity(RelaunchScenarios.class).setup();
        pick(controller.get(), name);
        AppHost.waitUntil(() -> controller.get().findViewById(R.id.total_counts) != null
                && text(controller.get(), R.id.total_counts).length() > 0);
        // The back-stack depth before recreation must survive it unchanged.
        int entries = controller.get().getSupportFragmentManager().getBackStackEntryCount();

        controller.recreate();
        RelaunchScenarios relaunch = controller.get();
        // After recreation the details fragment is the one restored in the created_scenarios
        // container.
        assertTrue(relaunch.getSupportFragmentManager().findFragmentById(R.id.created_scenarios) instanceof ScenarioDetailsFragment);
        assertEquals(entries, relaunch.getSupportFragmentManager().getBackStackEntryCount());
        AppHost.waitUntil(() -> "3".equals(text(relaunch, R.id.total_counts)));
        assertEquals(name, text(relaunch, R.id.scenario_name));
        // Still one pane: the details keep their title.
        assertEquals(relaunch.getString(R.string.launch_scenario), text(relaunch, R.id.title));

        // Back shows the list kept through the rotation, without asking the server again.
        relaunch.handleBack();
        // handleBack only queues the fragment change; executing pending transactions applies it
        // now so the list view exists for the checks.
        relaunch.getSupportFragmentManager().executePendingTransactions();
        ListView list = relaunch.findViewById(android.R.id.list);
        assertNotNull(list.getAdapter());
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void rotatingBeforeTheListAnswersAfterGoingBackStillShowsTheList() throws IOException {
        logIn();
        String name = unique("Rotate back");
        saveScenario(stored(name), name);
        ActivityController<RelaunchScenarios> controller = Robolectric.buildActivity(RelaunchScenarios.class).setup();
        pick(controller.get(), name);
        AppHost.waitUntil(() -> controller.get().findViewById(R.id.total_counts) != null
                && text(controller.get(), R.id.total_counts).length() > 0);

        // Back asks the server for the list again; the list that leaves cancels that request.
        controller.get().handleBack();
        // Recreated at once, before the list request started by back can answer; the new screen
        // must still end up with a list adapter.
        controller.recreate();
        AppHost.waitUntil(() -> controller.get().findViewById(android.R.id.list) != null
                && ((ListView) controller.get().findViewById(android.R.id.list)).getAdapter() != null);
    }

    @Test
    @Config(qualifiers = "large")
    public void rotatingWhileTheDetailsCountsLoadShowsThemAfterwards() throws IOException {
        logIn();
        String name = unique("Rotate two pane");
        saveScenario(stored(name), name);
        ActivityController<RelaunchScenarios> controller = Robolectric.buildActivity(RelaunchScenarios.class).setup();
        pick(controller.get(), name);

        // The picked scenario's counts are under way when the screen is rebuilt.
        controller.recreate();
        // The details pane is read through detail() because the list rows have their own
        // scenario_name.
        AppHost.waitUntil(() -> name.equals(detail(controller.get(), R.id.scenario_name))
                && detail(controller.get(), R.id.total_counts).length() > 0);
        assertEquals("3", detail(controller.get(), R.id.total_counts));
    }

    @Test
    public void aRecordingAloneWithoutStorageAccessStillShowsTheDetails() throws IOException {
        logIn();
        String name = unique("Recording only");
        BuildScenario b = stored(name);
        // A message whose only part is a recording: 800 samples at 8000 Hz, a tenth of a second of
        // audio.
        int messageID = api.createMessage(name + " recording").execute().body().messageId;
        assertEquals(201, api.uploadRecordedAudioMessage(messageID, MultipartBody.Part.createFormData("audio", "a.wav",
                RequestBody.create(MediaType.parse("audio/wav"), wav(new short[800])))).execute().code());
        api.createScenario(name, b.audience.audienceID, messageID, false).execute();
        RelaunchScenarios relaunch = Robolectric.buildActivity(RelaunchScenarios.class).setup().get();
        pick(relaunch, name);
        AppHost.waitUntil(() -> relaunch.findViewById(R.id.total_counts) != null && text(relaunch, R.id.total_counts).length() > 0);

        relaunch.findViewById(R.id.see_details_row).performClick();
        // Opening the details asks for storage access; the test answers the last request with
        // every permission denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(relaunch).getLastRequestedPermission();
        relaunch.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denied access must still show the message name, with the progress bar hidden and
        // playback disabled.
        AppHost.waitUntil(() -> relaunch.findViewById(R.id.messageNameTextView).getVisibility() == View.VISIBLE);
        assertEquals(name + " recording", text(relaunch, R.id.messageNameTextView));
        assertEquals(View.GONE, relaunch.findViewById(R.id.see_details_progress_bar).getVisibility());
        assertFalse(relaunch.findViewById(R.id.play_button).isEnabled());
    }

    @Test
    public void aWrongLaunchCodeShowsItsErrorAndStays() throws IOException {
        logIn();
        String name = unique("Wrong code");
        ScenarioReview review = review(stored(name));

        // An empty code: the positive button keeps the dialog open and puts the required-field
        // error on its text field.
        review.findViewById(R.id.launchButton).performClick();
        AlertDialog codeDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(codeDialog.isShowing());
        assertEquals(review.getString(R.string.error_field_required), editText(codeDialog.getWindow().getDecorView()).getError().toString());
        codeDialog.dismiss();

        // The code dialog is kept so the wait can tell it from the error dialog that follows,
        // skipping the progress dialog shown while the code is checked.
        AlertDialog wrongCode = enterLaunchCode(review, "9999");
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != wrongCode
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(review.getString(R.string.error_invalid_user_launchcode), shadowOf(error).getMessage().toString());
        // After the error the review stays open with nothing started, and no launch exists under
        // this name, so the filtered launch list answers 404.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(review.isFinishing());
        assertNull(shadowOf(review).peekNextStartedActivity());
        assertEquals(404, api.filteredLaunchList(0, 10, name).execute().code());
    }

    @Test
    public void theExpirationRowShowsOnlyWithTheLaunchExpirationFlag() throws IOException {
        logIn();
        // Written with commit before the review is built; with the flag off the expiration row is
        // gone and auto-recall stays usable.
        RuntimeEnvironment.getApplication().getSharedPreferences("Flags", 0).edit().putBoolean("hasLaunchExpiration", false).commit();
        ScenarioReview review = review(stored(unique("No expiration")));

        assertEquals(View.GONE, review.findViewById(R.id.expiration_minutes_row).getVisibility());
        assertTrue(review.findViewById(R.id.autoRecallSwitch).isEnabled());
    }

    // ---- helpers ----

    private static String unique(String prefix) {
        // The nanoTime suffix keeps names distinct between tests sharing one backend, so lookups
        // by name find only this test's data.
        return prefix + " " + System.nanoTime();
    }

    /**
     * An audience of the seeded "Fire Department" group and a message with SMS, e-mail and TDD
     * parts, stored through the app's API client as the earlier steps store them, in the
     * BuildScenario those steps hand to ScenarioReview.
     */
    private BuildScenario stored(String name) throws IOException {
        // Creates the API client used by the whole test, which is why stored() has to come first.
        api = APIClient.getClient().create(APIInterface.class);
        Audience audience = api.createAudience(name + " audience").execute().body();
        // Group 1 is added to the new audience; the create calls below each expect 201.
        assertEquals(201, api.addContactGroupToAudience(new Object(), audience.audienceID, 1).execute().code());
        MessageCreated created = api.createMessage(name + " message").execute().body();
        assertEquals(201, api.createSms(created.messageId, "", "", "Shelter in place " + name).execute().code());
        assertEquals(201, api.createEmail(created.messageId, "ops@example.com", "Alert " + name, "Avoid the area " + name).execute().code());
        assertEquals(201, api.createTdd(created.messageId, "TDD " + name).execute().code());

        // The BuildScenario mirrors what was just stored, including the stored message ID, so the
        // review works on the backend's message.
        BuildScenario b = new BuildScenario();
        b.audience = audience;
        b.message = new Message(false, true, true, true, false, false, false);
        b.message.messageCreated = created;
        b.message.textObject = new Sms("", "", "Shelter in place " + name);
        b.message.emailObject = new Email("ops@example.com", "Alert " + name, "Avoid the area " + name);
        b.message.tddObject = new Tdd("TDD " + name, true);
        // Starts as an emergency scenario; the review test reads that flag back from the saved
        // scenario.
        b.scenario = new Scenario(name, true);
        return b;
    }

    /** Opens ScenarioReview with the "Scenario" extra as its callers do; returns once the counts show. */
    private ScenarioReview review(BuildScenario b) {
        Bundle bundle = new Bundle();
        // The review takes its input under "Scenario" but hands it back under "BuildScenario".
        bundle.putSerializable("Scenario", b);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScenarioReview.class);
        intent.putExtras(bundle);
        ScenarioReview review = Robolectric.buildActivity(ScenarioReview.class, intent).setup().get();
        TextView contacts = review.findViewById(R.id.total_counts);
        // Returns only once the contact count is filled, so callers can read the counts at once.
        AppHost.waitUntil(() -> contacts.length() > 0);
        return review;
    }

    /** Saves a scenario of the stored audience and message, as the build steps save one. */
    private void saveScenario(BuildScenario b, String name) throws IOException {
        // Saved as a non-emergency scenario; anything but 201 fails the test here.
        assertEquals(201, api.createScenario(name, b.audience.audienceID, b.message.messageCreated.messageId, false).execute().code());
    }

    /** A PCM WAV file, 8000 Hz, 16-bit, mono, of those samples. */
    private static byte[] wav(short[] samples) {
        // A 44-byte header plus 2 bytes per sample, little-endian as WAV needs; for 800 samples
        // the buffer is 1644 bytes, the RIFF size 1636 (all bytes after its first 8) and the data
        // size 1600.
        ByteBuffer out = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // Format chunk: size 16, PCM format 1, one channel, 8000 samples per second, byte rate
        // 16000 (8000 × 2 bytes), block align 2 and 16 bits per sample.
        out.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples.length);
        for (short sample : samples) out.putShort(sample);
        // The buffer was sized exactly, so the whole backing array is the file.
        return out.array();
    }

    private Scenario savedScenario(String name) throws IOException {
        // Returns the first scenario with exactly this name; a missing one fails with an
        // AssertionError naming it.
        ArrayList<Scenario> all = api.scenarios().execute().body();
        for (Scenario s : all) {
            if (s.scenarioName.equals(name)) return s;
        }
        throw new AssertionError("no scenario " + name);
    }

    /** Waits for the scenario list and taps the named scenario. */
    private static void pick(RelaunchScenarios relaunch, String name) {
        ListView list = relaunch.findViewById(android.R.id.list);
        // Waits for a non-empty list, then clicks the matching row by position with a null view
        // and the position as its ID.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Scenario) list.getAdapter().getItem(i)).scenarioName.equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the list");
    }

    /** The list's search box, from the action bar's menu. */
    private static SearchView searchView(Activity activity) {
        // The toolbar is found in the window's view tree and its search item is expanded to get at
        // the SearchView.
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        return expandSearchView(bar.getMenu().findItem(R.id.action_search_scenarios));
    }

    /** Taps launch, types the code and taps the dialog's launch button. */
    private static AlertDialog enterLaunchCode(Activity screen, String code) {
        screen.findViewById(R.id.launchButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Fills the dialog's only text field with the code before tapping its positive button.
        editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static EditText editText(View view) {
        return find(view, EditText.class);
    }

    /** A text in the details pane beside the list (the list rows have their own scenario_name). */
    private static String detail(RelaunchScenarios relaunch, int id) {
        // Reading inside the detail container avoids matching a list row's view with the same ID.
        View pane = relaunch.findViewById(R.id.scenario_detail_container);
        return text(pane, id);
    }
}
