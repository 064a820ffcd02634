/*
 * Edits the email part of a scenario's message and saves it against the message id that the
 * message screen obtained. The fields start from the saved Email when there is one, and the copy
 * switch can fill the body with the first text through BodyWatcher. On submit, saveEmail either
 * creates the part, attaching it first and removing it if the save fails, or updates the stored
 * object in place, and it calls continueToNext(EMAIL) once the save succeeds.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Email;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Email part of the message: reply-to address, subject and body.
 */
public class CreateEmail extends MessageComponentActivity {
    private EditText replyToEditText;
    private EditText subjectEditText;
    private EditText emailBodyEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_email);

        replyToEditText = findViewById(R.id.editEmailReplyTo);
        subjectEditText = findViewById(R.id.editEmailSubject);
        emailBodyEditText = findViewById(R.id.editTextMessage);
        TextView characterCount = findViewById(R.id.characterCount);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        setCopyFirstTextVisibility(EMAIL);

        // Only a part saved earlier fills the fields. The reply-to field shows emailSender.
        if (buildScenario.message.emailObject != null) {
            replyToEditText.setText(buildScenario.message.emailObject.emailSender);
            subjectEditText.setText(buildScenario.message.emailObject.emailSubject);
            emailBodyEditText.setText(buildScenario.message.emailObject.emailBody);
        }

        final BodyWatcher bodyWatcher = new BodyWatcher(emailBodyEditText, characterCount);

        copyFirstTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Copies only when switched on; turning the switch off leaves the copied text in
                // the body.
                if (b) {
                    bodyWatcher.copy(getFirstText(EMAIL));
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loading blocks a second tap while a request is pending. Only the body is
                // required; reply-to and subject may be left empty.
                if (!loading && !checkEditTextLength(emailBodyEditText)) {
                    loading = true;
                    saveEmail();
                }
            }
        });
    }

    private void saveEmail() {
        // Create or update is chosen only by whether emailObject is null. It is non-null after a
        // successful create and also after a failed update.
        if (buildScenario.message.emailObject == null) {

            showProgressDialog(getString(R.string.creating_email));
            // Attached before the request; a failed create clears it again.
            buildScenario.message.emailObject = createEmailObject();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    // Reads from the object attached just above, not from the fields, so the
                    // request sends exactly what is stored on the message. messageCreated must
                    // already be set.
                    return apiInterface.createEmail(buildScenario.message.messageCreated.messageId, buildScenario.message.emailObject.emailSender, buildScenario.message.emailObject.emailSubject, buildScenario.message.emailObject.emailBody);
                }

                @Override
                protected void saved() {
                    continueToNext(EMAIL);
                }

                @Override
                protected void notSaved() {
                    // A null email object makes the next submit create rather than update.
                    buildScenario.message.emailObject = null;
                }
            });
        } else {

            showProgressDialog(getString(R.string.updating_email));
            // Edits stay in the object if the update fails.
            updateEmailObject();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    return apiInterface.updateEmail(buildScenario.message.messageCreated.messageId, buildScenario.message.emailObject.emailSender, buildScenario.message.emailObject.emailSubject, buildScenario.message.emailObject.emailBody);
                }

                @Override
                protected void saved() {
                    continueToNext(EMAIL);
                }
            });
        }
    }

    /**
     * All three fields are copied, empty ones included, so clearing subject or reply-to sends an
     * empty string on update.
     */
    private void updateEmailObject() {
        buildScenario.message.emailObject.emailSender = replyToEditText.getText().toString();
        buildScenario.message.emailObject.emailSubject = subjectEditText.getText().toString();
        buildScenario.message.emailObject.emailBody = emailBodyEditText.getText().toString();
    }

    private Email createEmailObject() {
        // The arguments go sender (the reply-to field), then subject, then body.
        return new Email(replyToEditText.getText().toString(), subjectEditText.getText().toString(), emailBodyEditText.getText().toString());
    }
}
