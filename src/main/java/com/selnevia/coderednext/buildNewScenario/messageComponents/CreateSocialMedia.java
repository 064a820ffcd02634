/*
 * Edits the Twitter and Facebook texts of a scenario's message and saves them against the message
 * id. The submit handler checks only the shown fields and then starts saveTwitter. Its saved
 * callback calls saveFacebook, and that callback calls continueToNext(SOCIAL), so Facebook is
 * never sent before Twitter succeeds. Each part is created when its object is null and updated
 * otherwise, and a channel that was not chosen is skipped without a request.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.Facebook;
import com.selnevia.coderednext.objects.Twitter;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Social media part of the message: the Twitter text and the Facebook text, each shown only when
 * that channel was chosen. Twitter is saved first, then Facebook, then the next screen opens.
 */
public class CreateSocialMedia extends MessageComponentActivity {
    private EditText twitterEditText;
    private EditText facebookEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_social);

        LinearLayout twitterLayout = findViewById(R.id.twitterLinearLayout);
        LinearLayout facebookLayout = findViewById(R.id.facebookLinearLayout);
        twitterEditText = findViewById(R.id.editTwitterMessage);
        facebookEditText = findViewById(R.id.editFacebookMessage);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        // Visibility follows the message flags. A hidden field is also skipped by the copy switch,
        // the length check and the save chain.
        twitterLayout.setVisibility(buildScenario.message.twitter ? View.VISIBLE : View.GONE);
        facebookLayout.setVisibility(buildScenario.message.facebook ? View.VISIBLE : View.GONE);

        setCopyFirstTextVisibility(SOCIAL);

        // A part saved earlier fills its field even when its layout is hidden, but that text is
        // then neither checked nor sent.
        if (buildScenario.message.twitterObject != null) {
            twitterEditText.setText(buildScenario.message.twitterObject.TwitterText);
        }
        if (buildScenario.message.fbObject != null) {
            facebookEditText.setText(buildScenario.message.fbObject.facebookText);
        }

        // No character counter on this screen.
        final BodyWatcher twitterWatcher = new BodyWatcher(twitterEditText, null);
        final BodyWatcher facebookWatcher = new BodyWatcher(facebookEditText, null);

        copyFirstTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Nothing happens when the switch is turned off, so copied text stays.
                if (b) {
                    // Only the shown fields are filled.
                    String firstText = getFirstText(SOCIAL);
                    if (buildScenario.message.twitter) {
                        twitterWatcher.copy(firstText);
                    }
                    if (buildScenario.message.facebook) {
                        facebookWatcher.copy(firstText);
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loading blocks a second tap while a request is pending. It is cleared after the
                // last request and after any failure.
                if (!loading && !checkEditTextLengths()) {
                    loading = true;
                    // Every path of the chain ends in continueToNext or in a failed save. A
                    // message with neither channel chosen still moves on, with no request sent.
                    saveTwitter();
                }
            }
        });
    }

    /**
     * Creates the Twitter part when it is new, updates it otherwise, and then goes on to
     * Facebook. Without the Twitter channel it goes straight to Facebook.
     */
    private void saveTwitter() {
        if (!buildScenario.message.twitter) {
            saveFacebook();
            return;
        }

        // Create or update depends only on whether twitterObject is null. It is null before the
        // first success and again after a failed create.
        if (buildScenario.message.twitterObject == null) {

            showProgressDialog(getString(R.string.creating_twitter));
            // Attached before the request; a failed create clears it again.
            buildScenario.message.twitterObject = new Twitter(twitterEditText.getText().toString(), true);

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    // Sends the text stored on the object rather than reading the field again.
                    // messageCreated comes from the message screen.
                    return apiInterface.createTwitter(buildScenario.message.messageCreated.messageId, buildScenario.message.twitterObject.TwitterText);
                }

                @Override
                protected void saved() {
                    saveFacebook();
                }

                @Override
                protected void notSaved() {
                    // A null Twitter object makes the next submit create rather than update.
                    buildScenario.message.twitterObject = null;
                }
            });
        } else {

            showProgressDialog(getString(R.string.updating_twitter));
            // Edits stay in the object if the update fails.
            buildScenario.message.twitterObject.TwitterText = twitterEditText.getText().toString();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    return apiInterface.updateTwitter(buildScenario.message.messageCreated.messageId, buildScenario.message.twitterObject.TwitterText);
                }

                @Override
                protected void saved() {
                    // A successful update also goes on to Facebook. A failed one stops the chain
                    // here, and Facebook is not sent on this tap.
                    saveFacebook();
                }
            });
        }
    }

    /**
     * Creates the Facebook part when it is new, updates it otherwise, and then opens the next
     * screen. Without the Facebook channel it opens the next screen at once. A Twitter part saved
     * before a failed Facebook request stays, so the next tap updates it.
     */
    private void saveFacebook() {
        if (!buildScenario.message.facebook) {
            continueToNext(SOCIAL);
            return;
        }

        // The same create-or-update choice as for Twitter. On a failed create, notSaved clears
        // fbObject so the next tap creates again; a failed update keeps the edited text.
        if (buildScenario.message.fbObject == null) {

            showProgressDialog(getString(R.string.creating_facebook));
            buildScenario.message.fbObject = new Facebook(facebookEditText.getText().toString(), true);

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    return apiInterface.createFacebook(buildScenario.message.messageCreated.messageId, buildScenario.message.fbObject.facebookText);
                }

                @Override
                protected void saved() {
                    continueToNext(SOCIAL);
                }

                @Override
                protected void notSaved() {
                    buildScenario.message.fbObject = null;
                }
            });
        } else {

            showProgressDialog(getString(R.string.updating_facebook));
            buildScenario.message.fbObject.facebookText = facebookEditText.getText().toString();

            save(new PartRequest() {
                @Override
                protected Call<ResponseBody> call() {
                    return apiInterface.updateFacebook(buildScenario.message.messageCreated.messageId, buildScenario.message.fbObject.facebookText);
                }

                @Override
                protected void saved() {
                    continueToNext(SOCIAL);
                }
            });
        }
    }

    /**
     * Checks only the fields of the chosen channels. Returns true when there is an error.
     */
    private boolean checkEditTextLengths() {
        // Both checks always run, so with both channels chosen each field is checked on the same
        // tap rather than stopping at the first error. Example: Twitter failing its check and
        // Facebook passing gives true, and the save chain does not start.
        boolean error = false;

        if (buildScenario.message.twitter && checkEditTextLength(twitterEditText)) {
            error = true;
        }

        if (buildScenario.message.facebook && checkEditTextLength(facebookEditText)) {
            error = true;
        }

        return error;
    }
}
