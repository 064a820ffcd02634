/*
 * Walks the message-building screens from MessageControlCenter through each ticked channel's
 * screen to ScenarioReview, typing bodies and tapping next, then reads every part back from the
 * backend by the message ID in the "Scenario" extra. Each next tap stores or updates its part
 * before the following screen opens, so tapNext waits for the started intent instead of assuming
 * it. Going back is simulated by back(), which hands the result to the earlier screen itself.
 * Other cases cover re-editing a part, unticking a channel, the copy switch, body validation and a
 * create the backend refuses.
 */
package com.selnevia.coderednext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.selnevia.coderednext.buildNewScenario.MessageControlCenter;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateEmail;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateMobile;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateSocialMedia;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateTDD;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateText;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Email;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.objects.Scenario;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagePartsTest extends AppTestBase {

    /** The audience the scenario goes to; only the review needs one. */
    private Audience audience;

    @Test
    public void eachPartIsStoredAndTheFlowGoesOnToScenarioReview() throws Exception {
        logIn();
        List<String> screens = new ArrayList<>();
        // Set before the flow starts because messageControlCenter copies the audience into the
        // scenario, and only the review needs it.
        audience = APIClient.getClient().create(APIInterface.class).createAudience("Parts flow " + System.nanoTime()).execute().body();
        // startMessage already returns the email screen, so the screens list records only the
        // screens after it.
        Activity screen = startMessage("Parts flow", R.id.emailCheckBox, R.id.mobileCheckBox, R.id.textCheckBox,
                R.id.twitterCheckBox, R.id.facebookCheckBox, R.id.tddCheckBox);

        type(screen, R.id.editEmailReplyTo, "ops@example.com");
        type(screen, R.id.editEmailSubject, "Water main");
        type(screen, R.id.editTextMessage, "Email: boil water");
        screen = tapNext(screen, screens);
        type(screen, R.id.editMobileMessage, "Mobile: boil water");
        ((Spinner) screen.findViewById(R.id.expiration_time_spinner)).setSelection(4);
        screen = tapNext(screen, screens);
        type(screen, R.id.editTextMessage, "Text: boil water");
        screen = tapNext(screen, screens);
        type(screen, R.id.editTwitterMessage, "Tweet: boil water");
        type(screen, R.id.editFacebookMessage, "Post: boil water");
        screen = tapNext(screen, screens);
        type(screen, R.id.editTextMessage, "TDD: boil water");
        screen = tapNext(screen, screens);

        // Twitter and Facebook share one screen, so six channels give five screens after the email
        // one.
        assertEquals(Arrays.asList(CreateMobile.class.getName(), CreateText.class.getName(), CreateSocialMedia.class.getName(),
                CreateTDD.class.getName(), ScenarioReview.class.getName()), screens);
        Activity reviewScreen = screen;
        reviewScreen.findViewById(R.id.see_details_row).performClick();
        AppHost.waitUntil(() -> reviewScreen.findViewById(R.id.messageNameTextView).getVisibility() == View.VISIBLE);
        String review = AppHost.screenText(screen);
        for (String body : new String[]{"Email: boil water", "Mobile: boil water", "Text: boil water", "Tweet: boil water",
                "Post: boil water", "TDD: boil water"}) {
            assertTrue(review, review.contains(body));
        }

        // The message ID comes from the review's extra, the same message every part was stored on.
        int id = ((BuildScenario) screen.getIntent().getSerializableExtra("Scenario")).message.messageCreated.messageId;
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        Email email = api.email(id).execute().body();
        assertEquals("ops@example.com", email.emailSender);
        assertEquals("Water main", email.emailSubject);
        assertEquals("Email: boil water", email.emailBody);
        assertEquals("Mobile: boil water", api.mobile(id).execute().body().mobileBody);
        assertEquals("1440", api.mobile(id).execute().body().expirationTime);
        assertEquals("Text: boil water", api.sms(id).execute().body().smsBody);
        assertEquals("Tweet: boil water", api.twitter(id).execute().body().TwitterText);
        assertEquals("Post: boil water", api.facebook(id).execute().body().facebookText);
        assertEquals("TDD: boil water", api.tdd(id).execute().body().tddText);
    }

    @Test
    public void aPartOpenedAgainIsUpdatedOnTheSameMessage() throws Exception {
        logIn();
        Activity email = startMessage("Parts update", R.id.emailCheckBox, R.id.textCheckBox);
        type(email, R.id.editTextMessage, "First email");
        Activity text = tapNext(email, new ArrayList<>());

        // Back from the text screen hands the scenario, with its email part, back to the email screen.
        Intent started = text.getIntent();
        // back() returns the scenario to the email screen, which now knows its email part exists.
        back(text, email);
        type(email, R.id.editTextMessage, "Second email");
        text = tapNext(email, new ArrayList<>());
        // Because the part already exists, the second tap updates it, as the progress message
        // shows.
        assertEquals(email.getString(R.string.updating_email),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        int id = ((BuildScenario) text.getIntent().getSerializableExtra("Scenario")).message.messageCreated.messageId;
        // Both passes used the same message, and the backend holds the second body.
        assertEquals(id, ((BuildScenario) started.getSerializableExtra("Scenario")).message.messageCreated.messageId);
        assertEquals("Second email", APIClient.getClient().create(APIInterface.class).email(id).execute().body().emailBody);
    }

    @Test
    public void aChannelUntickedAfterItsPartWasSavedLosesThePart() throws Exception {
        logIn();
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        audience = api.createAudience("Parts untick " + System.nanoTime()).execute().body();
        // Stopping at MessageControlCenter lets the test untick a channel there later.
        Activity mcc = messageControlCenter("Parts untick", R.id.textCheckBox, R.id.facebookCheckBox);
        Activity text = tapNext(mcc, new ArrayList<>());
        type(text, R.id.editTextMessage, "Text: road closed");
        Activity social = tapNext(text, new ArrayList<>());
        type(social, R.id.editFacebookMessage, "Post: road closed");
        Activity review = tapNext(social, new ArrayList<>());
        // Back through every screen to MessageControlCenter, each handing the scenario, with its
        // saved parts, to the one before.
        back(review, social);
        back(social, text);
        back(text, mcc);

        ((CheckBox) mcc.findViewById(R.id.textCheckBox)).setChecked(false);
        social = tapNext(mcc, new ArrayList<>());
        Activity reviewScreen = tapNext(social, new ArrayList<>());
        reviewScreen.findViewById(R.id.see_details_row).performClick();
        AppHost.waitUntil(() -> reviewScreen.findViewById(R.id.messageNameTextView).getVisibility() == View.VISIBLE);
        String shown = AppHost.screenText(reviewScreen);
        assertTrue(shown, shown.contains("Post: road closed") && !shown.contains("Text: road closed"));
        int id = ((BuildScenario) reviewScreen.getIntent().getSerializableExtra("Scenario")).message.messageCreated.messageId;
        // The unticked part is gone from the backend, while the Facebook part stays.
        assertEquals(404, api.sms(id).execute().code());
        assertEquals("Post: road closed", api.facebook(id).execute().body().facebookText);
    }

    @Test
    public void theCopySwitchFillsAPartWithTheFirstTextWritten() {
        logIn();
        Activity email = startMessage("Parts copy", R.id.emailCheckBox, R.id.mobileCheckBox, R.id.textCheckBox, R.id.tddCheckBox);
        // Nothing comes before the email without a voice part, so it has nothing to copy.
        assertEquals(View.GONE, email.findViewById(R.id.copyTextSwitch).getVisibility());
        type(email, R.id.editTextMessage, "Email comes first");
        Activity mobile = tapNext(email, new ArrayList<>());
        type(mobile, R.id.editMobileMessage, "Mobile comes second");
        Activity text = tapNext(mobile, new ArrayList<>());

        // On the text screen the switch copies the first text written, the email body, not the
        // mobile one.
        SwitchCompat copy = text.findViewById(R.id.copyTextSwitch);
        copy.setChecked(true);
        assertEquals("Email comes first", text(text, R.id.editTextMessage));
        assertTrue(copy.isChecked());
        // Editing the copied text turns the switch off again.
        type(text, R.id.editTextMessage, "Text of its own");
        assertFalse(copy.isChecked());
        Activity tdd = tapNext(text, new ArrayList<>());

        ((SwitchCompat) tdd.findViewById(R.id.copyTextSwitch)).setChecked(true);
        assertEquals("Email comes first", text(tdd, R.id.editTextMessage));
    }

    @Test
    public void anEmptyOrTooLongBodyIsNotSent() throws Exception {
        logIn();
        Activity text = startMessage("Parts empty", R.id.textCheckBox);

        // A body of only spaces counts as empty.
        type(text, R.id.editTextMessage, "   ");
        text.findViewById(R.id.nextButton).performClick();
        assertEquals(text.getString(R.string.error_field_required), ((EditText) text.findViewById(R.id.editTextMessage)).getError());

        // 8001 characters, one over the 8000 limit: the counter shows the length error while
        // typing, and next puts the same error on the field.
        char[] tooLong = new char[8001];
        Arrays.fill(tooLong, 'a');
        type(text, R.id.editTextMessage, new String(tooLong));
        assertEquals(text.getString(R.string.error_field_length_8000), text(text, R.id.characterCount));
        text.findViewById(R.id.nextButton).performClick();
        assertEquals(text.getString(R.string.error_field_length_8000), ((EditText) text.findViewById(R.id.editTextMessage)).getError());

        // Nothing was started and no SMS part was stored, so the backend answers 404.
        assertNull(shadowOf(text).getNextStartedActivity());
        int id = ((BuildScenario) text.getIntent().getSerializableExtra("Scenario")).message.messageCreated.messageId;
        assertEquals(404, APIClient.getClient().create(APIInterface.class).sms(id).execute().code());
    }

    @Test
    public void aCreateThatIsNotAcceptedStaysAndCreatesAgain() {
        logIn();
        // Built by hand so the email screen opens directly with a message ID the backend does not
        // know.
        BuildScenario scenario = new BuildScenario();
        scenario.scenario = new Scenario("Parts refused " + System.nanoTime(), false);
        scenario.message = new Message(false, false, false, true, false, false, false);
        // A message the backend does not know: its email part is answered with 404, not 201.
        scenario.message.messageCreated = new MessageCreated(999999, "Unknown");
        Activity email = open(CreateEmail.class, scenario);
        type(email, R.id.editTextMessage, "Refused email");

        email.findViewById(R.id.nextButton).performClick();
        // Waits until the progress dialog has been replaced by the error dialog, whose message
        // view holds the error text.
        AppHost.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(email.getString(R.string.error_message),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertNull(shadowOf(email).getNextStartedActivity());

        // The refused part was dropped, so the next tap creates it again rather than updating it.
        ShadowDialog.getLatestDialog().dismiss();
        email.findViewById(R.id.nextButton).performClick();
        // The progress message shows a create again, not an update.
        assertEquals(email.getString(R.string.creating_email),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Opens MessageControlCenter for a new scenario, ticks the channels and returns the first part screen. */
    private Activity startMessage(String name, int... channels) {
        // Returns the first part screen opened from MessageControlCenter.
        return tapNext(messageControlCenter(name, channels), new ArrayList<>());
    }

    private Activity messageControlCenter(String name, int... channels) {
        // The nanoTime suffix keeps the name unique; audience is null in tests that never set it.
        BuildScenario scenario = new BuildScenario();
        scenario.scenario = new Scenario(name + " " + System.nanoTime(), false);
        scenario.audience = audience;
        Activity mcc = open(MessageControlCenter.class, scenario);
        for (int channel : channels) {
            ((CheckBox) mcc.findViewById(channel)).setChecked(true);
        }
        return mcc;
    }

    /** Back from the screen hands its scenario to the screen that started it. */
    private static void back(Activity screen, Activity to) {
        // The starting intent is kept because receiveResult matches the result to the original
        // request by that intent.
        Intent started = screen.getIntent();
        screen.onBackPressed();
        // Robolectric does not deliver the result itself, so the result code and intent are handed
        // to the earlier screen here.
        shadowOf(to).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps next, waits for the screen it opens, notes its class and opens it. */
    private Activity tapNext(Activity screen, List<String> screens) {
        screen.findViewById(R.id.nextButton).performClick();
        // Waits for the started intent, records its class, then AppHost.next opens it from the
        // same queued intent.
        AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        screens.add(shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());
        return AppHost.next(screen);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
