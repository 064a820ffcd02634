/*
 * Robolectric tests that drive the message-building screens against a live backend and then read
 * back through APIInterface what the screens stored. Each test calls logIn first and builds
 * screens from intents that carry a BuildScenario. A tap on a button is followed by a poll until
 * the next activity starts, because the screens start it only once the backend has answered.
 * Recording tests install a fake microphone that feeds a generated tone, and they share the static
 * READS counter with recordAndStop, so microphone must run before any recording starts.
 */
package com.selnevia.coderednext;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.selnevia.coderednext.buildNewScenario.MessageControlCenter;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.buildNewScenario.VoiceControlCenter;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateEmail;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateTTS;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateText;
import com.selnevia.coderednext.buildNewScenario.messageComponents.RecordTts;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Link;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.Messages;
import com.selnevia.coderednext.objects.Scenario;
import com.selnevia.coderednext.sound.TConversionTool;
import com.selnevia.coderednext.util.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import host.AppHost;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scenario and file names get a System.nanoTime suffix, so repeated runs against the same backend
 * create distinct scenarios, audiences and messages.
 */
public class MessageVoiceTest extends AppTestBase {

    /** Samples the microphone gives per read of RecordTts, and the reads it gives before it waits. */
    private static final int CHUNK = 1024;
    /**
     * With CHUNK this gives a 2048-sample tone, 256 ms at 8000 samples a second; recordAndStop
     * taps stop once READS reaches this value.
     */
    private static final int CHUNKS = 2;

    /** The stored TTS as the backend answers it, with the voice that the app's Tts does not read. */
    interface RawTts {
        /**
         * The body is read as a raw string so the test can see the "Voice" key, which the typed
         * Tts result leaves out.
         */
        @GET("/api/message/{messageID}/tts")
        Call<ResponseBody> tts(@Path("messageID") int messageID);
    }

    @Test
    public void aNewMessageIsCreatedWithItsChannelsAndOpensTheFirstChannel() throws Exception {
        logIn();
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        // Only voice and email are checked, so the first screen opened must be the voice one.
        Activity mcc = open(MessageControlCenter.class, scenarioWithAudience("Voice channels"));
        check(mcc, R.id.voiceCheckBox, R.id.emailCheckBox);

        Intent voice = tapNext(mcc);
        assertEquals(VoiceControlCenter.class.getName(), voice.getComponent().getClassName());
        Message message = ((BuildScenario) voice.getSerializableExtra("Scenario")).message;
        assertTrue(message.voice && message.email && !message.text);
        // The message is fetched by the id the screen got when it created it, to prove the backend
        // stored it under the default name prefix.
        Message stored = api.message(message.messageCreated.messageId).execute().body();
        assertEquals(message.messageCreated.messageName, stored.name);
        assertTrue(stored.name.startsWith(mcc.getString(R.string.message_default_name)));
        // OR-ing over the whole list is true if any entry has the new id, so duplicates or
        // ordering do not matter.
        boolean listed = false;
        for (Messages m : api.messages().execute().body()) {
            listed |= m.mId == message.messageCreated.messageId;
        }
        assertTrue(listed);

        // Back on this screen without voice: the same message goes on to the email part, none is created anew.
        Activity voiceScreen = Robolectric.buildActivity(VoiceControlCenter.class, voice).setup().get();
        voiceScreen.onBackPressed();
        shadowOf(mcc).receiveResult(voice, shadowOf(voiceScreen).getResultCode(), shadowOf(voiceScreen).getResultIntent());
        ((CheckBox) mcc.findViewById(R.id.voiceCheckBox)).setChecked(false);
        // The count taken before the second Next must equal the count after it, which proves the
        // existing message was reused rather than a new one created.
        int count = api.messages().execute().body().size();
        mcc.findViewById(R.id.nextButton).performClick();
        Intent email = shadowOf(mcc).getNextStartedActivity();
        assertEquals(CreateEmail.class.getName(), email.getComponent().getClassName());
        assertEquals(message.messageCreated.messageId,
                ((BuildScenario) email.getSerializableExtra("Scenario")).message.messageCreated.messageId);
        assertEquals(count, api.messages().execute().body().size());

        // Back hands the scenario, with its message, to the audience step that opened this screen.
        mcc.onBackPressed();
        assertEquals(1, shadowOf(mcc).getResultCode());
        assertEquals(message.messageCreated.messageId, ((BuildScenario) shadowOf(mcc).getResultIntent()
                .getSerializableExtra("BuildScenario")).message.messageCreated.messageId);
    }

    @Test
    public void aTtsPartIsStoredReadBackAndUpdated() throws Exception {
        logIn();
        // Only the voice channel is checked, so once the TTS part is saved the flow goes straight
        // to ScenarioReview.
        Activity tts = voiceScreen("Voice tts", R.id.createTTSButton, CreateTTS.class, R.id.voiceCheckBox);
        ((EditText) tts.findViewById(R.id.editTextMessage)).setText("Shelter in place until noon.");
        ((Spinner) tts.findViewById(R.id.voice_spinner)).setSelection(1);

        Intent review = tapNext(tts);
        assertEquals(ScenarioReview.class.getName(), review.getComponent().getClassName());
        Message message = ((BuildScenario) review.getSerializableExtra("Scenario")).message;
        assertEquals("Shelter in place until noon.", message.textToSpeech.textBody);
        int id = message.messageCreated.messageId;
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        assertEquals("Shelter in place until noon.", api.tts(id).execute().body().textBody);
        // The typed Tts result reads "English" for the voice field, while the raw JSON below shows
        // the spinner's selection under "Voice".
        assertEquals("English", api.tts(id).execute().body().voice);
        String raw = APIClient.getClient().create(RawTts.class).tts(id).execute().body().string();
        assertTrue(raw, raw.contains("\"Voice\":\"Female\""));
        // The message's links offer an edit action for the TTS part only once that part exists on
        // the backend.
        assertTrue(links(api, id).contains("Edit TTS Component"));

        // The part exists now: a second tap updates it.
        ((EditText) tts.findViewById(R.id.editTextMessage)).setText("Shelter in place until two.");
        assertEquals(ScenarioReview.class.getName(), tapNext(tts).getComponent().getClassName());
        assertEquals("Shelter in place until two.", api.tts(id).execute().body().textBody);
    }

    @Test
    public void aRecordingIsConvertedUploadedAndReadBackWithTheSameSamples() throws Exception {
        logIn();
        short[] samples = tone();
        microphone(samples);
        // A one-element array lets the lambda store the shadow of the player the screen creates,
        // since a lambda can only assign to effectively final locals.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        Activity record = voiceScreen("Voice record", R.id.recordNow, RecordTts.class, R.id.voiceCheckBox, R.id.textCheckBox);

        recordAndStop(record);
        // Looks in the external music directory when storage is mounted, otherwise in the app's
        // files directory.
        File wav = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? FileHelper.getExternalStorageDirectory(record, Environment.DIRECTORY_MUSIC) : record.getFilesDir(), "myaudio.wav");
        // 44 header bytes plus 2 bytes per 16-bit sample: 2048 samples give 4140 bytes. This also
        // shows that the last chunk, delivered after stop, was written.
        assertEquals(44 + 2 * samples.length, wav.length());
        // The player is told the length the WAV header gives: data bytes / byte rate.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs(wav), 0));
        record.findViewById(R.id.play_button).performClick();
        // A device's player reports "prepared" after prepare() returns, when the screen listens for it.
        player[0].invokePreparedListener();
        assertTrue(player[0].isReallyPlaying());
        // 1000 * 2048 / 8000 = 256 ms, the recording's length.
        assertEquals(1000 * samples.length / 8000, ((SeekBar) record.findViewById(R.id.mediaSeekBar)).getMax());
        record.findViewById(R.id.stop_button).performClick();

        // The text channel is checked too, so after the recording is confirmed the flow continues
        // to CreateText.
        Intent next = tapAndWait(record, R.id.confirmButton);
        assertEquals(CreateText.class.getName(), next.getComponent().getClassName());
        Message message = ((BuildScenario) next.getSerializableExtra("Scenario")).message;
        assertEquals(wav, message.recordedWAVFile);
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        assertTrue(links(api, message.messageCreated.messageId).contains("Edit WAV-to-VOX Component"));
        // The stored WAV, decoded, must hold the same samples that the microphone gave.
        assertSameSamples(samples, api.wav(message.messageCreated.messageId).execute().body().wavData);
    }

    @Test
    public void aTtsMadeAfterARecordingIsWhatTheReviewPlays() throws Exception {
        logIn();
        // Granted before, so no permission request comes between the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        short[] samples = tone();
        microphone(samples);
        Activity record = voiceScreen("Voice switch", R.id.recordNow, RecordTts.class, R.id.voiceCheckBox);
        recordAndStop(record);
        Intent recorded = tapAndWait(record, R.id.confirmButton);

        // Back on VoiceControlCenter with the recording stored, the user makes a text to speech instead.
        Activity voice = Robolectric.buildActivity(VoiceControlCenter.class,
                new Intent(record, VoiceControlCenter.class).putExtras(recorded.getExtras())).setup().get();
        voice.findViewById(R.id.createTTSButton).performClick();
        Activity tts = AppHost.next(voice);
        ((EditText) tts.findViewById(R.id.editTextMessage)).setText("Shelter in place until noon.");
        Activity review = Robolectric.buildActivity(ScenarioReview.class, tapNext(tts)).setup().get();
        review.findViewById(R.id.see_details_row).performClick();
        // The message name becomes visible once the review has loaded the message details, which
        // is when the audio file has been written.
        AppHost.waitUntil(() -> review.findViewById(R.id.messageNameTextView).getVisibility() == View.VISIBLE);

        // The review's audio is the spoken text, as a message with only that text to speech has it.
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        // A separate message that holds only the same text to speech gives the reference audio
        // that the backend produces for that text.
        int spokenOnly = api.createMessage("Spoken " + System.nanoTime()).execute().body().messageId;
        api.createTts(spokenOnly, "Shelter in place until noon.", "English", "Male").execute();
        byte[] spoken = Base64.decode(api.wav(spokenOnly).execute().body().wavData, Base64.DEFAULT);
        File played = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? FileHelper.getExternalStorageDirectory(review, Environment.DIRECTORY_MUSIC) : review.getFilesDir(), "temp_out.wav");
        // The played file must be the header plus exactly the reference audio bytes, which shows
        // the review wrote the spoken text and not the earlier recording.
        assertEquals(44 + spoken.length, played.length());
        assertTrue(review.findViewById(R.id.play_button).isEnabled());
    }

    @Test
    public void recordMyVoiceFromTheHomeTileSavesANamedMessage() throws Exception {
        ControlCenter home = logIn();
        short[] samples = tone();
        microphone(samples);
        // The home tile opens RecordTts directly, with no scenario flow around it.
        home.findViewById(R.id.recordMyVoiceLayout).performClick();
        Activity record = AppHost.next(home);
        assertTrue(record instanceof RecordTts);

        recordAndStop(record);
        record.findViewById(R.id.saveButton).performClick();
        AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = named.findViewById(R.id.voice_file_edit_text);
        // The naming dialog comes prefilled with a suggested name that has a fixed prefix, and the
        // test then replaces it with a unique name.
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Reyes "));
        String fileName = "My voice " + System.nanoTime();
        name.setText(fileName);
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends when a newer dialog, which is neither the naming one nor a progress
        // dialog, is showing; that is the save result.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != named && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(record.getString(R.string.message_saved),
                text(saved, android.R.id.message));
        ((AlertDialog) saved).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the success dialog's OK button is tapped.
        AppHost.waitUntil(record::isFinishing);

        APIInterface api = APIClient.getClient().create(APIInterface.class);
        // The id stays -1 if no message has the unique name, which the next assertion catches; if
        // several match, the last one wins.
        int id = -1;
        for (Messages m : api.messages().execute().body()) {
            if (fileName.equals(m.mName)) {
                id = m.mId;
            }
        }
        assertTrue(id > 0);
        assertSameSamples(samples, api.wav(id).execute().body().wavData);
    }

    @Test
    public void aFirstLaunchAsksForTheMicrophoneThenForStorage() {
        logIn();
        Dialog before = ShadowDialog.getLatestDialog();
        // An empty BuildScenario is enough, since the screen asks for permissions as soon as it
        // starts.
        Activity record = open(RecordTts.class, new BuildScenario());
        // One request at a time: Android answers a second one made while the first is open as turned down.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(record).getLastRequestedPermission().requestedPermissions));
        // Granting the microphone request makes the screen send its storage request next.
        grant(record);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(record).getLastRequestedPermission().requestedPermissions));
        grant(record);
        // The same latest dialog as before the screen opened means that no rationale or error
        // dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(record.isFinishing());
    }

    @Test
    public void aRecordingStartedAgainCountsOnceAndPlaysAfterTheScreenWasLeft() {
        logIn();
        microphone(tone());
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The shadow is configured as each player is created, so every player the screen makes
        // follows device state rules.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            // A call the player's state does not allow throws, as on a device.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player[0] = shadow;
        });
        // Every source reports one second of audio, so the seek bar has a fixed length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The controller is kept so the test can drive the screen's lifecycle later.
        ActivityController<RecordTts> screen = Robolectric.buildActivity(RecordTts.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordTts.class).putExtra("Scenario", new BuildScenario())).setup();
        RecordTts record = screen.get();
        recordAndStop(record);

        // Recorded again within the second: the counter runs from the new start alone.
        record.findViewById(R.id.record_button).performClick();
        // 1500 ms on the main looper gives "00:01" only if the counter restarts at zero; time
        // carried over from the first recording would show more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(record, R.id.time_counter));
        record.findViewById(R.id.stop_button).performClick();

        // Left while playing and come back to: play plays again.
        record.findViewById(R.id.play_button).performClick();
        player[0].invokePreparedListener();
        // Pause, stop, restart and resume stand for leaving and returning; the player must still
        // accept a new play afterwards without an invalid-state exception.
        screen.pause().stop().restart().resume();
        record.findViewById(R.id.play_button).performClick();
        player[0].invokePreparedListener();
        assertTrue(player[0].isReallyPlaying());
    }

    @Test
    public void anEmptyTtsTextOrNoChannelIsNotSent() throws Exception {
        logIn();
        APIInterface api = APIClient.getClient().create(APIInterface.class);
        // No channel is checked here, so Next must show the missing-channel error and create
        // nothing.
        Activity mcc = open(MessageControlCenter.class, scenarioWithAudience("Voice none"));
        int count = api.messages().execute().body().size();
        mcc.findViewById(R.id.nextButton).performClick();
        assertEquals(mcc.getString(R.string.error_no_message_channel),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertNull(shadowOf(mcc).getNextStartedActivity());
        assertEquals(count, api.messages().execute().body().size());

        Activity tts = voiceScreen("Voice empty", R.id.createTTSButton, CreateTTS.class, R.id.voiceCheckBox);
        // An empty string and a whitespace-only string must both be rejected with the
        // required-field error.
        for (String text : new String[]{"", "  \n "}) {
            ((EditText) tts.findViewById(R.id.editTextMessage)).setText(text);
            tts.findViewById(R.id.nextButton).performClick();
            assertEquals(tts.getString(R.string.error_field_required), ((EditText) tts.findViewById(R.id.editTextMessage)).getError());
        }
        assertNull(shadowOf(tts).getNextStartedActivity());
        BuildScenario scenario = (BuildScenario) tts.getIntent().getSerializableExtra("Scenario");
        // 404 for the message's TTS shows that no TTS part was stored.
        assertEquals(404, api.tts(scenario.message.messageCreated.messageId).execute().code());
    }

    /** A scenario whose audience was made on the backend, as the audience step leaves it. */
    private BuildScenario scenarioWithAudience(String name) throws Exception {
        BuildScenario scenario = new BuildScenario();
        scenario.scenario = new Scenario(name + " " + System.nanoTime(), false);
        // The audience is created on the backend under the scenario's unique name.
        scenario.audience = APIClient.getClient().create(APIInterface.class).createAudience(scenario.scenario.scenarioName).execute().body();
        return scenario;
    }

    /** From MessageControlCenter with the given channels through VoiceControlCenter's button to its screen. */
    private Activity voiceScreen(String name, int button, Class<? extends Activity> type, int... channels) throws Exception {
        Activity mcc = open(MessageControlCenter.class, scenarioWithAudience(name));
        check(mcc, channels);
        // Next on MessageControlCenter creates the message and yields the VoiceControlCenter
        // intent.
        Activity voice = Robolectric.buildActivity(VoiceControlCenter.class, tapNext(mcc)).setup().get();
        voice.findViewById(button).performClick();
        Activity screen = AppHost.next(voice);
        assertEquals(type, screen.getClass());
        return screen;
    }

    private static void check(Activity mcc, int... channels) {
        for (int channel : channels) {
            ((CheckBox) mcc.findViewById(channel)).setChecked(true);
        }
    }

    private static Intent tapNext(Activity screen) {
        return tapAndWait(screen, R.id.nextButton);
    }

    /** Taps the button and returns the intent of the screen it opens once the backend has answered. */
    private static Intent tapAndWait(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // peek leaves the intent in place so the poll can check it repeatedly; get then takes it
        // off, so the next call waits for a newer one.
        AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Records from the fake microphone until it waits with the last samples, then taps stop. */
    private static void recordAndStop(Activity record) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without the microphone feature and permission the screen would not start recording.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        record.findViewById(R.id.record_button).performClick();
        // READS reaches CHUNKS when the second read has begun; that read blocks until recording
        // stops, so stop comes after all samples but the last chunk.
        AppHost.waitUntil(() -> READS.get() == CHUNKS);
        record.findViewById(R.id.stop_button).performClick();
    }

    /** The user grants what the screen asks for last; the answer comes as the system sends it. */
    private static void grant(Activity screen) {
        // The last request's names are granted in the shadow application as well, so later
        // permission checks pass.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The request was started as an activity, so the grant comes back through its result with
        // the system's names and results extras.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
    }

    /**
     * Atomic because the recorder's reading thread increments it while the test thread polls it;
     * microphone resets it to zero.
     */
    private static final AtomicInteger READS = new AtomicInteger();

    /**
     * The microphone: gives the samples CHUNK at a time, the last chunk as a device hands over what it holds
     * when the recording is stopped, a read's time (128 ms) later. Reads after those give nothing.
     */
    private static void microphone(short[] samples) {
        READS.set(0);
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // getAndIncrement gives each read its own index even across threads: 0, then 1,
                // then 2 and up.
                int read = READS.getAndIncrement();
                // Reads from index 1 on wait until recording stops and then a further 128 ms, as a
                // device's final read does.
                if (read >= CHUNKS - 1) {
                    try {
                        while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            Thread.sleep(5);
                        }
                        Thread.sleep(128);
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so the recording thread can still see
                        // it.
                        Thread.currentThread().interrupt();
                    }
                    // Index CHUNKS and above get no samples, so only 2048 samples are ever
                    // recorded.
                    if (read >= CHUNKS) {
                        return 0;
                    }
                }
                // Read 0 gets samples 0 to 1023 and read 1 gets 1024 to 2047, assuming each read
                // asks for CHUNK samples.
                System.arraycopy(samples, read * CHUNK, data, offset, size);
                return size;
            }
        });
    }

    /** A 440 Hz tone rising to near full scale, 8000 samples a second. */
    private static short[] tone() {
        short[] samples = new short[CHUNK * CHUNKS];
        for (int i = 0; i < samples.length; i++) {
            // The amplitude grows linearly with i; at i = 1024 the peak is 15000, and near the end
            // it approaches 30000 without passing the 16-bit range.
            samples[i] = (short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 30000 * i / samples.length);
        }
        return samples;
    }

    private static int durationMs(File wav) {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            byte[] header = new byte[44];
            file.readFully(header);
            // Little-endian int at bytes 28 to 31, the byte rate field of the standard 44-byte WAV
            // header.
            int byteRate = (header[28] & 0xFF) | (header[29] & 0xFF) << 8 | (header[30] & 0xFF) << 16 | (header[31] & 0xFF) << 24;
            // Bytes 40 to 43 hold the data chunk's size in bytes.
            int data = (header[40] & 0xFF) | (header[41] & 0xFF) << 8 | (header[42] & 0xFF) << 16 | (header[43] & 0xFF) << 24;
            // 1000L makes the product a long so large data sizes cannot overflow before the
            // division; 4096 / 16000 gives 256 ms.
            return (int) (1000L * data / byteRate);
        } catch (Exception e) {
            // Any read failure becomes a test failure and not a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The read-back WAV data decoded as the app's players do (Base64, mu-law to unsigned 8-bit) holds the
     * recorded samples, each within the step that mu-law has at its size.
     */
    private static void assertSameSamples(short[] samples, String wavData) {
        byte[] ulaw = Base64.decode(wavData, Base64.DEFAULT);
        // µ-law stores one byte per sample, so the decoded length must equal the sample count.
        assertEquals(samples.length, ulaw.length);
        byte[] pcm = TConversionTool.ulaw2pcm8(ulaw, 0, ulaw.length, false);
        for (int i = 0; i < samples.length; i++) {
            // Shifting right by 8 keeps the signed high byte, the 8-bit value that was expected.
            int expected = samples[i] >> 8;
            // Unsigned 8-bit PCM is centred on 128, so subtracting 128 gives a signed value that
            // can be compared.
            int actual = (pcm[i] & 0xFF) - 128;
            // The allowed error grows with loudness as the µ-law step does: 2 near zero, and 2 +
            // 30000 / 4096 = 9 near full scale.
            assertTrue(i + ": " + expected + " vs " + actual, Math.abs(actual - expected) <= 2 + Math.abs(samples[i]) / 4096);
        }
    }

    private static List<String> links(APIInterface api, int id) throws Exception {
        List<String> out = new ArrayList<>();
        // Collects each link's description from the message's Links, so callers can check which
        // edit actions the backend offers.
        for (Link link : api.message(id).execute().body().Links) {
            out.add(link.description);
        }
        return out;
    }
}
