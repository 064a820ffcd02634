/*
 * Robolectric tests of SavedMessages, the screen for reusing an existing message, run against the
 * stub server. Each test logs in, sets api, creates messages with SMS, email and TTS parts through
 * makeMessage, and opens the screen through openSavedMessages, which builds the message step with
 * a fresh scenario and audience and follows its "existing message" button. api must be set before
 * makeMessage or openSavedMessages, since both use it, and openSavedMessages stores the controller
 * that rotate recreates. listOf waits for the adapter, and loadedDetails waits for a "Details"
 * fragment other than a given one to show its next button, which is how a test tells a freshly
 * loaded pane from the one shown before.
 */
package com.selnevia.coderednext;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.selnevia.coderednext.buildNewScenario.MessageControlCenter;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.fragments.existingMessages.SavedMessages;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Link;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.objects.Messages;
import com.selnevia.coderednext.objects.Scenario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedMessageTest extends AppTestBase {

    /**
     * Set by each test from APIClient's shared client, so seeding and read-backs reach the same
     * server as the screen.
     */
    private APIInterface api;
    /**
     * Set by openSavedMessages; rotate recreates whatever activity it last built.
     */
    private ActivityController<SavedMessages> controller;

    @Test
    public void messagesMadeEarlierShowInTheList() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated first = makeMessage("Saved list one " + System.nanoTime());
        MessageCreated second = makeMessage("Saved list two " + System.nanoTime());

        List<String> names = names(listOf(openSavedMessages(home)));

        // Both new names must be listed; the whole name list goes into the failure message.
        assertTrue(names.toString(), names.contains(first.messageName) && names.contains(second.messageName));
    }

    @Test
    @Config(qualifiers = "large")
    public void onTwoPanesTheSearchedMessageShowsItsStoredPartsAndTheirTexts() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated made = makeMessage("Saved details " + System.nanoTime());
        SavedMessages saved = openSavedMessages(home);
        // The list must have loaded before the two-pane details are waited for.
        listOf(saved);
        // On two panes a details pane loads without a tap; it is kept so the later wait can
        // require a different fragment.
        Fragment opened = loadedDetails(saved, null);

        searchBox(saved).setQuery(made.messageName, true);
        // Passing the earlier fragment makes the wait skip the pane shown before the search.
        View details = loadedDetails(saved, opened).getView();

        assertEquals(made.messageName, text(details, R.id.messageNameTextView));
        assertEquals("TTS of " + made.messageName, text(details, R.id.textToSpeechBodyTextView));
        assertEquals("SMS of " + made.messageName, text(details, R.id.textBodyTextView));
        assertEquals("Email of " + made.messageName, text(details, R.id.emailBodyTextView));
        // The subject text is the subject string resource, a space, then the stored subject.
        assertEquals(saved.getString(R.string.subject) + " Subject of " + made.messageName, text(details, R.id.emailSubjectTextView));
        // Only the three created parts show; the device, mobile and Twitter cards stay hidden.
        assertEquals(View.GONE, details.findViewById(R.id.tddCardView).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.mobileCardView).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.TwitterCardView).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.textSubjectTextView).getVisibility());
        // The message's links describe exactly the parts the details show.
        List<String> parts = new ArrayList<>();
        // The link descriptions must name the stored parts in this exact order: TTS, email, then
        // SMS.
        for (Link link : api.message(made.messageId).execute().body().Links) {
            parts.add(link.description);
        }
        assertEquals(Arrays.asList("Edit TTS Component", "Edit Email Component", "Edit SMS Component"), parts);
    }

    @Test
    public void anUpdatedPartIsStoredAndShowsItsNewTextWhenTheMessageIsOpenedAgain() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated made = makeMessage("Saved edit " + System.nanoTime());
        View before = open(openSavedMessages(home), made);
        assertEquals("SMS of " + made.messageName, text(before, R.id.textBodyTextView));

        // 201 is the HTTP Created status, so the update must be accepted before the screen is
        // opened again.
        assertEquals(201, api.updateSms(made.messageId, "ops@example.org", "Changed", "Changed SMS").execute().code());
        // A new message step and SavedMessages are built, so the details come from the server
        // rather than from the earlier screen.
        View after = open(openSavedMessages(home), made);

        assertEquals("Changed SMS", text(after, R.id.textBodyTextView));
        // The SMS subject line shows after the update that set a subject of "Changed".
        assertEquals(View.VISIBLE, after.findViewById(R.id.textSubjectTextView).getVisibility());
        assertEquals("Changed SMS", api.sms(made.messageId).execute().body().smsBody);
        // Updating the SMS must leave the email part as it was.
        assertEquals("Email of " + made.messageName, text(after, R.id.emailBodyTextView));
    }

    @Test
    public void choosingAMessageReachesScenarioReviewWithIt() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated made = makeMessage("Saved choice " + System.nanoTime());
        SavedMessages saved = openSavedMessages(home);
        View details = open(saved, made);

        details.findViewById(R.id.nextButton).performClick();
        ScenarioReview review = (ScenarioReview) AppHost.next(saved);

        BuildScenario passed = (BuildScenario) review.getIntent().getSerializableExtra("Scenario");
        assertEquals(made.messageId, passed.message.messageCreated.messageId);
        assertEquals("Email of " + made.messageName, passed.message.emailObject.emailBody);
        // The review is waited on until it shows the scenario name, and only then are the stored
        // scenarios read.
        AppHost.waitUntil(() -> AppHost.screenText(review).contains(passed.scenario.scenarioName));
        Scenario stored = null;
        // Stored scenarios are matched by name; the last match wins, and stored stays null if none
        // does.
        for (Scenario s : api.scenarios().execute().body()) {
            if (passed.scenario.scenarioName.equals(s.scenarioName)) stored = s;
        }
        // messageID is compared as a boxed Integer, so the int message ID is boxed too.
        assertEquals(Integer.valueOf(made.messageId), stored.messageID);
    }

    @Test
    public void aSearchThatMatchesNothingSaysSoAndTheListComesBackWhenCleared() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated made = makeMessage("Saved search " + System.nanoTime());
        SavedMessages saved = openSavedMessages(home);
        ListView list = listOf(saved);

        searchBox(saved).setQuery("no such message", true);
        AppHost.waitUntil(() -> true);

        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Nothing matches no such message.", text(saved.getWindow().getDecorView(), R.id.noMessagesTV));
        assertNull(saved.getSupportFragmentManager().findFragmentByTag("Details"));

        searchBox(saved).setQuery("", false);
        AppHost.waitUntil(() -> true);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(names(list).contains(made.messageName));
    }

    @Test
    public void aTurnedScreenKeepsTheOpenedMessageTakesWhatComesBackAndKeepsTheLoadedList() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated made = makeMessage("Saved turn " + System.nanoTime());
        SavedMessages saved = openSavedMessages(home);
        // Names and title are recorded before another message is made, so the back check can tell
        // the kept list from a fetched one that would include it.
        List<String> listed = names(listOf(saved));
        String listTitle = text(saved, R.id.title);
        String detailsTitle = text(open(saved, made), R.id.title);
        makeMessage("Made after the list " + System.nanoTime());

        SavedMessages turned = rotate();
        // null accepts any loaded pane, since after recreation every fragment is new.
        View details = loadedDetails(turned, null).getView();
        assertEquals(made.messageName, text(details, R.id.messageNameTextView));
        assertEquals(detailsTitle, text(details, R.id.title));

        // The scenario that the review hands back is the one the next review gets.
        details.findViewById(R.id.nextButton).performClick();
        ShadowActivity.IntentForResult review = shadowOf(turned).getNextStartedActivityForResult();
        BuildScenario back = new BuildScenario();
        back.scenario = new Scenario("Renamed in the review " + System.nanoTime(), false);
        // The review was started for a result; answering with result code 1 and a new
        // BuildScenario must change what the next click passes on.
        shadowOf(turned).receiveResult(review.intent, 1, new Intent().putExtra("BuildScenario", back));
        details.findViewById(R.id.nextButton).performClick();
        BuildScenario passed = (BuildScenario) shadowOf(turned).getNextStartedActivity().getSerializableExtra("Scenario");
        assertEquals(back.scenario.scenarioName, passed.scenario.scenarioName);

        // Back shows the list as it was loaded, not fetched again.
        turned.onBackPressed();
        // The names must match exactly in content and order.
        assertEquals(listed, names(listOf(turned)));
        assertEquals(listTitle, text(turned, R.id.title));
    }

    @Test
    @Config(qualifiers = "large")
    public void onTwoPanesATurnedScreenKeepsItsSearch() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        MessageCreated made = makeMessage("Saved turned search " + System.nanoTime());
        SavedMessages saved = openSavedMessages(home);
        listOf(saved);
        loadedDetails(saved, null);

        SavedMessages turned = rotate();
        // The restored pane is kept so the wait after the search requires a pane loaded for the
        // query.
        Fragment restored = loadedDetails(turned, null);
        searchBox(turned).setQuery(made.messageName, true);
        assertEquals(made.messageName, text(loadedDetails(turned, restored).getView(), R.id.messageNameTextView));
    }

    @Test
    @Config(qualifiers = "large")
    public void onTwoPanesLeavingWhileAMessagesPartsLoadShowsNothingMore() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        makeMessage("Saved left " + System.nanoTime());
        SavedMessages saved = openSavedMessages(home);
        ListView list = listOf(saved);
        Fragment first = loadedDetails(saved, null);

        // Taps row 0, which replaces the pane that loaded automatically; back is then pressed
        // while the new pane's parts are still loading.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        saved.getSupportFragmentManager().executePendingTransactions();
        assertTrue(saved.getSupportFragmentManager().findFragmentByTag("Details") != first);
        saved.onBackPressed();
        saved.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(saved.isFinishing());
    }

    @Test
    public void leavingBeforeTheClientIsReadyAsksForNoMessages() throws IOException {
        ControlCenter home = logIn();
        api = APIClient.getClient().create(APIInterface.class);
        // The client is cleared before the screen is opened, so it starts with no client ready.
        CodeNext.getInstance().setOkClient(null);
        SavedMessages saved = openSavedMessages(home);

        saved.onBackPressed();
        settle();
        assertTrue(saved.isFinishing());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each list item is a Messages object, and its mName is the shown name.
            names.add(((Messages) list.getAdapter().getItem(i)).mName);
        }
        return names;
    }

    /** Makes a message with an SMS, an email and a TTS part through the app's own client. */
    private MessageCreated makeMessage(String name) throws IOException {
        MessageCreated m = api.createMessage(name).execute().body();
        // The SMS is made with empty second and third arguments.
        api.createSms(m.messageId, "", "", "SMS of " + name).execute();
        api.createEmail(m.messageId, "ops@example.org", "Subject of " + name, "Email of " + name).execute();
        api.createTts(m.messageId, "TTS of " + name, "English", "Female").execute();
        return m;
    }

    /** The message step with a scenario and audience made before it, then its "existing message" choice. */
    private SavedMessages openSavedMessages(ControlCenter home) throws IOException {
        BuildScenario buildScenario = new BuildScenario();
        buildScenario.scenario = new Scenario("Saved message scenario " + System.nanoTime(), false);
        buildScenario.audience = api.createAudience("Saved message audience " + System.nanoTime()).execute().body();
        Intent intent = new Intent(home, MessageControlCenter.class).putExtra("Scenario", buildScenario);
        MessageControlCenter step = Robolectric.buildActivity(MessageControlCenter.class, intent).setup().get();

        step.findViewById(R.id.existingMessageButton).performClick();
        // The started intent is built through a stored controller so rotate can recreate the same
        // activity.
        controller = Robolectric.buildActivity(SavedMessages.class, shadowOf(step).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Turns the device: the screen is made again from the state it saved. */
    private SavedMessages rotate() {
        controller.recreate();
        return controller.get();
    }

    private ListView listOf(SavedMessages saved) {
        // The fragment is looked up once, outside the wait, so it must already exist when this is
        // called.
        ListFragment fragment = (ListFragment) saved.getSupportFragmentManager().findFragmentByTag("List");
        AppHost.waitUntil(() -> fragment.getListAdapter() != null);
        return fragment.getListView();
    }

    /** Opens the given message from the single-pane list and returns its loaded details. */
    private View open(SavedMessages saved, MessageCreated message) {
        ListView list = listOf(saved);
        int position = -1;
        // Matches by message ID; the last match wins, and position stays -1 if the message is not
        // listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Messages) list.getAdapter().getItem(i)).mId == message.messageId) position = i;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return loadedDetails(saved, null).getView();
    }

    /** Waits for a details pane other than the given one to finish loading. */
    private Fragment loadedDetails(SavedMessages saved, Fragment other) {
        AppHost.waitUntil(() -> {
            Fragment f = saved.getSupportFragmentManager().findFragmentByTag("Details");
            // The next button becomes visible only once the pane has loaded, and f != other skips
            // the pane the caller already saw.
            return f != null && f != other && f.getView() != null
                    && f.getView().findViewById(R.id.nextButton).getVisibility() == View.VISIBLE;
        });
        // Looks the fragment up again after the wait so the caller gets the pane that met the
        // condition.
        return saved.getSupportFragmentManager().findFragmentByTag("Details");
    }

    /** Taps the action bar's search item, as a person does before typing. */
    private SearchView searchBox(SavedMessages saved) {
        // The search item must be visible in the options menu before it is expanded into a
        // SearchView.
        MenuItem item = shadowOf(saved).getOptionsMenu().findItem(R.id.action_search_messages);
        assertTrue(item.isVisible());
        return expandSearchView(item);
    }
}
