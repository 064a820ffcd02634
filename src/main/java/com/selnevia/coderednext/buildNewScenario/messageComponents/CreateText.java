/*
 * Collects the SMS body for the message and creates or updates the textObject part through the
 * shared save flow, then goes on from the TEXT position. A copy-first-text switch appears only
 * when an earlier text can exist. When checked, it fills the body from getFirstText(TEXT) through
 * BodyWatcher.copy, so this programmatic change does not uncheck the switch at once. Validation,
 * the progress dialog and the loading flag come from MessageComponentActivity.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Sms;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Text message (SMS) part of the message.
 */
public class CreateText extends MessageComponentActivity {
    private EditText textBodyEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_text);

        textBodyEditText = findViewById(R.id.editTextMessage);
        TextView characterCount = findViewById(R.id.characterCount);
        // Assigned to the inherited field so that BodyWatcher and setCopyFirstTextVisibility can
        // reach it. It has to be set before setCopyFirstTextVisibility runs, because that method
        // calls setVisibility on it.
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        // With TEXT (3), a chosen email or mobile channel or an existing text-to-speech part shows
        // the switch; the text channel itself does not, since 3 > 3 is false.
        setCopyFirstTextVisibility(TEXT);

        if (buildScenario.message.textObject != null) {
            textBodyEditText.setText(buildScenario.message.textObject.smsBody);
        }

        // Kept as a final local so the switch listener can call copy on it.
        final BodyWatcher bodyWatcher = new BodyWatcher(textBodyEditText, characterCount);

        copyFirstTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking leaves the body as it is; only checking copies text in.
                if (b) {
                    // getFirstText prefers the text-to-speech body, then email, then mobile; with
                    // both text to speech and email saved, the text-to-speech body is copied.
                    bodyWatcher.copy(getFirstText(TEXT));
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loading blocks a second tap while a request is pending.
                if (!loading && !checkEditTextLength(textBodyEditText)) {
                    loading = true;
                    saveText();
                }
            }
        });
    }

    private void saveText() {
        // A null textObject means no SMS part exists on the server yet, so this branch creates
        // one; otherwise the stored one is updated.
        if (buildScenario.message.textObject == null) {

            showProgressDialog(getString(R.string.creating_text));
            // Attached before the request; a failed create clears it again.
            buildScenario.message.textObject = createTextObject();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    // Sender and subject come from the stored object, which createTextObject fills
                    // with empty strings.
                    return apiInterface.createSms(buildScenario.message.messageCreated.messageId, buildScenario.message.textObject.smsSender, buildScenario.message.textObject.smsSubject, buildScenario.message.textObject.smsBody);
                }

                @Override
                protected void saved() {
                    continueToNext(TEXT);
                }

                @Override
                protected void notSaved() {
                    // A null text object makes the next submit create rather than update.
                    buildScenario.message.textObject = null;
                }
            });
        } else {

            showProgressDialog(getString(R.string.updating_text));
            // Edits stay in the object if the update fails.
            buildScenario.message.textObject.smsBody = textBodyEditText.getText().toString();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    return apiInterface.updateSms(buildScenario.message.messageCreated.messageId, buildScenario.message.textObject.smsSender, buildScenario.message.textObject.smsSubject, buildScenario.message.textObject.smsBody);
                }

                @Override
                protected void saved() {
                    continueToNext(TEXT);
                }
            });
        }
    }

    /**
     * The screen asks for the body only. Sender and subject are sent empty, which ScenarioReview
     * takes as "no reply-to and subject to show".
     */
    private Sms createTextObject() {
        return new Sms("", "", textBodyEditText.getText().toString());
    }
}
