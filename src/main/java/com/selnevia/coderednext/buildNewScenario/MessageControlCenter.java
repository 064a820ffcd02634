/*
 * Takes the channels of a scenario's message from seven check boxes, then either creates a new
 * message on the server or brings an existing one in line with the new choice before moving on. A
 * first submit builds a Message, attaches it to buildScenario and sends createMessage. The 201
 * body is stored as messageCreated, and continueToNext opens the next screen. A later submit, on a
 * message that already has messageCreated, rewrites its flags and then deletes, one request at a
 * time, the saved parts of channels now unticked. The loading flag, shared with the parent class,
 * stops taps from starting a second request while one is pending, and failures clear it again.
 */
package com.selnevia.coderednext.buildNewScenario;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.messageComponents.MessageComponentActivity;
import com.selnevia.coderednext.fragments.existingMessages.SavedMessages;
import com.selnevia.coderednext.objects.Flag;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MessageCreated;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Message step of the scenario builder. The user either picks the channels of a new message,
 * which is created on the server here, or goes on to choose an existing message.
 */
public class MessageControlCenter extends MessageComponentActivity {
    /**
     * Each box stands for one channel and matches one boolean flag on Message. The mobile, Twitter
     * and Facebook boxes may be hidden and unticked by setChannelVisibility.
     */
    private CheckBox voiceCheckBox;
    private CheckBox textCheckBox;
    private CheckBox emailCheckBox;
    private CheckBox tddCheckBox;
    private CheckBox mobileCheckBox;
    private CheckBox twitterCheckBox;
    private CheckBox facebookCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_control_center);

        voiceCheckBox = findViewById(R.id.voiceCheckBox);
        textCheckBox = findViewById(R.id.textCheckBox);
        emailCheckBox = findViewById(R.id.emailCheckBox);
        tddCheckBox = findViewById(R.id.tddCheckBox);
        mobileCheckBox = findViewById(R.id.mobileCheckBox);
        twitterCheckBox = findViewById(R.id.twitterCheckBox);
        facebookCheckBox = findViewById(R.id.facebookCheckBox);

        Button nextButton = findViewById(R.id.nextButton);
        Button existingMessageButton = findViewById(R.id.existingMessageButton);

        // A new message made here earlier keeps its channels when the user comes back. An
        // existing message picked from the saved list has no channel flags to show.
        if (buildScenario.message != null && !buildScenario.message.existingMessage) {
            voiceCheckBox.setChecked(buildScenario.message.voice);
            textCheckBox.setChecked(buildScenario.message.text);
            emailCheckBox.setChecked(buildScenario.message.email);
            tddCheckBox.setChecked(buildScenario.message.tdd);
            mobileCheckBox.setChecked(buildScenario.message.mobile);
            twitterCheckBox.setChecked(buildScenario.message.twitter);
            facebookCheckBox.setChecked(buildScenario.message.facebook);
        }

        // Runs after the restore above, so a channel the account lacks is unticked even if a saved
        // message had it on. A later update then turns that flag off, and deleteUncheckedParts
        // removes its saved part.
        setChannelVisibility();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loading blocks a second tap while the message is being created.
                if (!loading) {
                    if (!channelChecked()) {
                        ErrorManager.showCustomError(MessageControlCenter.this, false, getString(R.string.error_no_message_channel));
                        return;
                    }

                    // A new message is created when none exists, when the current one was picked
                    // from the saved list (it is replaced, not changed), or when an earlier
                    // attempt left no messageCreated. Example: on a first visit message is null,
                    // so this branch runs; on coming back after a 201, messageCreated is set and
                    // existingMessage is false, so the update branch runs instead.
                    if (buildScenario.message == null || buildScenario.message.existingMessage || buildScenario.message.messageCreated == null) {
                        loading = true;
                        showProgressDialog(getString(R.string.creating_message));
                        // The message is attached before the request. If creation fails,
                        // messageFailure clears it, so the next tap creates again.
                        buildScenario.message = createMessageObject();

                        // When okClientExist() is false, the request waits one second on a Handler
                        // tied to the UI thread, where onClick runs, before it is sent; otherwise
                        // it goes out at once.
                        if (!okClientExist()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    createMessage();
                                }
                            }, 1000L);
                        } else {
                            createMessage();
                        }
                    } else {
                        // The message already exists on the server; the chosen channels change,
                        // and the saved part of each channel unticked here is deleted from it.
                        updateMessageObject();
                        // Must run after updateMessageObject, because it decides what to delete
                        // from the flags just written. loading is set only if a delete request is
                        // actually sent.
                        deleteUncheckedParts();
                    }
                }
            }
        });

        existingMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!loading) {
                    // The saved message list puts the chosen message on the scenario itself.
                    Intent intent = new Intent(MessageControlCenter.this, SavedMessages.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Scenario", buildScenario);
                    intent.putExtras(bundle);
                    // Uses the same request code 1 that continueToNext uses for
                    // VoiceControlCenter.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * The request carries only the generated name, none of the channel flags. The call is kept in
     * saveCallback, a field shared with the parent class.
     */
    private void createMessage() {
        Call<MessageCreated> call = apiInterface.createMessage(buildScenario.message.name);
        saveCallback = call;

        call.enqueue(new Callback<MessageCreated>() {
            @Override
            public void onResponse(Call<MessageCreated> call, Response<MessageCreated> response) {
                int responseCode = response.code();
                // Only a 201 with a body counts as created. Its messageId is what every channel
                // screen and the review use.
                if (responseCode == HttpURLConnection.HTTP_CREATED && response.body() != null) {
                    buildScenario.message.messageCreated = response.body();
                    continueToNext();
                } else {
                    messageFailure(responseCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<MessageCreated> call, Throwable t) {
                call.cancel();
                // A transport failure has no HTTP code. Passing 0 falls through to the generic 500
                // dialog.
                messageFailure(0, null);
            }
        });
    }

    /**
     * Shows the error dialog, drops the message that was not created, dismisses the progress dialog
     * and clears loading.
     */
    private void messageFailure(int responseCode, ResponseBody responseBody) {
        showError(responseCode, responseBody);
        // A null message makes the next submit create one again.
        buildScenario.message = null;
        resetProgressLayoutVisibility();
    }

    /**
     * Voice opens VoiceControlCenter with the scenario under "Scenario" and request code 1;
     * otherwise the first chosen channel opens as from a screen before email.
     */
    private void continueToNext() {
        if (!buildScenario.message.voice) {
            continueToNext(VOICE);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);
        Intent nextIntent = new Intent(MessageControlCenter.this, VoiceControlCenter.class);
        nextIntent.putExtras(bundle);
        startActivityForResult(nextIntent, 1);

        // Clears loading, so returning to this screen allows another submit.
        resetProgressLayoutVisibility();
    }

    /**
     * Deletes on the server, one at a time, the saved part of each channel that is no longer
     * chosen, and takes it off the message after the 200 answer; then goes on. Any other answer
     * shows its error and stays on this screen.
     */
    private void deleteUncheckedParts() {
        // Handles one unticked channel per call and calls itself again from the 200 callback, so
        // deletes run strictly one after another in this order: text-to-speech, WAV, text, email,
        // TDD, mobile, Twitter, Facebook. Example: with email and Twitter unticked and both saved,
        // the first call deletes email, the second deletes Twitter, and the third finds nothing
        // and calls continueToNext.
        final Message message = buildScenario.message;
        int messageId = message.messageCreated.messageId;
        Call<ResponseBody> call;
        final Runnable drop;
        // The TTS drop also nulls recordedWAVFile, so the next pass skips the WAV branch and no
        // second voice delete is sent.
        if (!message.voice && message.textToSpeech != null) {
            call = apiInterface.deleteTtsComponent(messageId);
            // The review keeps the spoken text's audio as the recorded file.
            drop = () -> {
                message.textToSpeech = null;
                message.recordedWAVFile = null;
            };
        } else if (!message.voice && message.recordedWAVFile != null) {
            call = apiInterface.deleteWavComponent(messageId);
            drop = () -> message.recordedWAVFile = null;
        } else if (!message.text && message.textObject != null) {
            call = apiInterface.deleteSmsComponent(messageId);
            drop = () -> message.textObject = null;
        } else if (!message.email && message.emailObject != null) {
            call = apiInterface.deleteEmailComponent(messageId);
            drop = () -> message.emailObject = null;
        } else if (!message.tdd && message.tddObject != null) {
            call = apiInterface.deleteTddComponent(messageId);
            drop = () -> message.tddObject = null;
        } else if (!message.mobile && message.mobileObject != null) {
            call = apiInterface.deleteMobileComponent(messageId);
            drop = () -> message.mobileObject = null;
        } else if (!message.twitter && message.twitterObject != null) {
            call = apiInterface.deleteTwitterComponent(messageId);
            drop = () -> message.twitterObject = null;
        } else if (!message.facebook && message.fbObject != null) {
            call = apiInterface.deleteFacebookComponent(messageId);
            drop = () -> message.fbObject = null;
        } else {
            // Every chain ends here, including one with nothing to delete, in which case loading
            // was never set.
            continueToNext();
            return;
        }

        // Set again on every pass that sends a request.
        loading = true;
        showProgressDialog(getString(R.string.updating_message));
        saveCallback = call;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only exactly 200 counts. Any other code, even another 2xx, stops the chain and
                // keeps that part on the message.
                if (response.code() == 200) {
                    // The part leaves the message only after the server confirms the delete. A
                    // failed delete therefore leaves it in place, and the next tap tries it again.
                    drop.run();
                    deleteUncheckedParts();
                } else {
                    showError(response.code(), response.errorBody());
                    resetProgressLayoutVisibility();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                showError(0, null);
                resetProgressLayoutVisibility();
            }
        });
    }

    /**
     * Reads the boxes rather than the Message, so it sees the current ticks before
     * createMessageObject or updateMessageObject copies them.
     */
    private boolean channelChecked() {
        return voiceCheckBox.isChecked() || textCheckBox.isChecked() || emailCheckBox.isChecked() || tddCheckBox.isChecked()
                || mobileCheckBox.isChecked() || twitterCheckBox.isChecked() || facebookCheckBox.isChecked();
    }

    private Message createMessageObject() {
        // The constructor takes its arguments by position, and here tdd comes before email, so
        // this order has to match the constructor's.
        Message message = new Message(voiceCheckBox.isChecked(), textCheckBox.isChecked(), tddCheckBox.isChecked(),
                emailCheckBox.isChecked(), mobileCheckBox.isChecked(), twitterCheckBox.isChecked(), facebookCheckBox.isChecked());
        // The name is the prefix followed by the date and time, as the audiences are named.
        message.name = getString(R.string.message_default_name) + getCurrentDate();

        return message;
    }

    /**
     * Changes flags only. Saved parts of unticked channels stay until deleteUncheckedParts removes
     * them.
     */
    private void updateMessageObject() {
        buildScenario.message.voice = voiceCheckBox.isChecked();
        buildScenario.message.text = textCheckBox.isChecked();
        buildScenario.message.tdd = tddCheckBox.isChecked();
        buildScenario.message.email = emailCheckBox.isChecked();
        buildScenario.message.mobile = mobileCheckBox.isChecked();
        buildScenario.message.twitter = twitterCheckBox.isChecked();
        buildScenario.message.facebook = facebookCheckBox.isChecked();
    }

    /**
     * Month first, 24-hour time, in the device's current time zone and locale.
     */
    private String getCurrentDate() {
        final Calendar c = Calendar.getInstance();

        // The slashes, colons and space of this pattern all end up in the message name sent to the
        // server.
        java.text.DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());

        return df.format(c.getTime());
    }

    /**
     * Mobile, Twitter and Facebook are offered only when the account has those features.
     */
    private void setChannelVisibility() {
        Flag flag = CodeNext.getInstance().getFlag();

        if (!flag.mobile) {
            // Unticked as well as hidden, so a hidden channel never counts as chosen in
            // channelChecked or in the flags copied from the boxes.
            mobileCheckBox.setChecked(false);
            mobileCheckBox.setVisibility(View.GONE);
        }
        if (!flag.twitter) {
            twitterCheckBox.setChecked(false);
            twitterCheckBox.setVisibility(View.GONE);
        }
        if (!flag.facebook) {
            facebookCheckBox.setChecked(false);
            facebookCheckBox.setVisibility(View.GONE);
        }
    }
}
