/*
 * Collects the text-to-speech body and voice for the scenario's message, and prefills both from an
 * existing textToSpeech part. On submit it creates or updates that part through the shared save
 * flow of MessageComponentActivity. The Next button validates the body with checkEditTextLength,
 * sets loading and calls saveTts. saveTts builds a PartRequest whose call reads the Tts held in
 * buildScenario.message, and a 201 answer moves on with continueToNext(VOICE). getVoice and
 * getVoiceSelected convert between the spinner position and the stored voice string, so the two
 * must agree.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Tts;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Text-to-speech part of the voice channel: the text to be read out and the voice reading it.
 */
public class CreateTTS extends MessageComponentActivity {
    private EditText ttsBodyEditText;
    /**
     * Read on every save, where getVoice maps its selected position to the voice string.
     */
    private Spinner voiceSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_tts);

        ttsBodyEditText = findViewById(R.id.editTextMessage);
        TextView characterCount = findViewById(R.id.characterCount);
        voiceSpinner = findViewById(R.id.voice_spinner);

        Button nextButton = findViewById(R.id.nextButton);

        if (buildScenario.message.textToSpeech != null) {
            ttsBodyEditText.setText(buildScenario.message.textToSpeech.textBody);
            // Restores the spinner from tts.language, which holds the voice; for example "female"
            // in any case selects position 1.
            voiceSpinner.setSelection(getVoiceSelected(buildScenario.message.textToSpeech.language));
        }

        // The watcher registers itself on the field in its constructor, so no reference is kept.
        // This screen never assigns copyFirstTextSwitch, so the watcher only updates the counter
        // and clears the field error.
        new BodyWatcher(ttsBodyEditText, characterCount);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loading blocks a second tap while a request is pending. It is cleared after
                // both success and failure.
                if (!loading && !checkEditTextLength(ttsBodyEditText)) {
                    loading = true;
                    saveTts();
                }
            }
        });
    }

    // In Tts the field names are swapped: voice holds the language (JSON "Language") and language
    // holds the voice. So the form field "Language" gets tts.voice and "Voice" gets tts.language.

    private void saveTts() {
        // A null textToSpeech means no part has been created for this message yet, so this branch
        // creates one; otherwise the stored part is updated.
        if (buildScenario.message.textToSpeech == null) {

            showProgressDialog(getString(R.string.creating_tts));
            // Attached before the request; a failed create clears it again.
            buildScenario.message.textToSpeech = createTtsObject();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    // call() runs only when the request is sent, which may be a second later, so
                    // it reads the scenario fields as they are at that moment.
                    return apiInterface.createTts(buildScenario.message.messageCreated.messageId, buildScenario.message.textToSpeech.textBody, buildScenario.message.textToSpeech.voice, buildScenario.message.textToSpeech.language);
                }

                @Override
                protected void saved() {
                    continueToNext(VOICE);
                }

                @Override
                protected void notSaved() {
                    // A null text-to-speech object makes the next submit create rather than update.
                    buildScenario.message.textToSpeech = null;
                }
            });
        } else {

            showProgressDialog(getString(R.string.updating_tts));
            // Edits stay in the object if the update fails.
            buildScenario.message.textToSpeech.textBody = ttsBodyEditText.getText().toString();
            // Only the body and the voice change on update; tts.voice keeps the language it was
            // given at creation.
            buildScenario.message.textToSpeech.language = getVoice();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    return apiInterface.updateTts(buildScenario.message.messageCreated.messageId, buildScenario.message.textToSpeech.textBody, buildScenario.message.textToSpeech.voice, buildScenario.message.textToSpeech.language);
                }

                @Override
                protected void saved() {
                    continueToNext(VOICE);
                }
            });
        }
    }

    private Tts createTtsObject() {
        // The no-argument constructor keeps the default language, "English", in tts.voice.
        Tts tts = new Tts();
        tts.textBody = ttsBodyEditText.getText().toString();
        tts.language = getVoice();

        return tts;
    }

    /**
     * Keep this in step with getVoiceSelected and the spinner's item order: position 1 gives
     * "Female", any other position "Male".
     */
    private String getVoice() {
        switch (voiceSpinner.getSelectedItemPosition()) {
            case 1:
                return "Female";
            default:
                return "Male";
        }
    }

    /**
     * The inverse of getVoice. An unrecognised value selects position 0, "Male".
     */
    private int getVoiceSelected(String voice) {
        // Called with a null voice, equalsIgnoreCase returns false, so a missing voice also
        // selects position 0.
        if ("Female".equalsIgnoreCase(voice)) {
            return 1;
        }
        return 0;
    }
}
