/*
 * Base activity for the message-part screens of the scenario builder. onCreate builds the API
 * interface and loads the BuildScenario from saved state or from the launching intent. Subclasses
 * show the progress dialog, set loading and pass a PartRequest to save, which sends it and routes
 * a 201 to saved and any other outcome through saveFailure. continueToNext starts the next
 * channel's screen for a result, and onActivityResult takes back the scenario as edited there.
 * Back, up and onDestroy hand the current scenario to the previous screen with result code 1.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the channel picker and the text-to-speech, email, text and social media screens share: the
 * scenario hand-off, saving a part (create or update), the error dialogs and the way on to the next
 * channel.
 */
public abstract class MessageComponentActivity extends AppCompatActivity {
    // Positions in the channel order; each screen goes on from its own.
    protected static final int VOICE = 0;
    protected static final int EMAIL = 1;
    protected static final int MOBILE = 2;
    protected static final int TEXT = 3;
    /**
     * The comparisons in continueToNext, setCopyFirstTextVisibility and getFirstText depend on
     * these positions rising in channel order.
     */
    protected static final int SOCIAL = 4;

    /**
     * Replaced as a whole when a later screen returns it in onActivityResult, so subclasses read
     * their parts through this field each time.
     */
    protected BuildScenario buildScenario;
    protected APIInterface apiInterface;
    /**
     * Set by subclasses before calling save; only resetProgressLayoutVisibility clears it.
     */
    protected boolean loading = false;
    // Null on screens without the switch.
    protected SwitchCompat copyFirstTextSwitch;
    /**
     * Created on first use by showProgressDialog; null until then.
     */
    private ProgressDialog progressDialog;
    // The request under way; handing the scenario back cancels it.
    protected Call<?> saveCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        // Runs inside super.onCreate, so buildScenario is already set when subclass onCreate code
        // reads it.
        getBuildScenarioObject(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * One create or update request of a part.
     */
    protected abstract class PartRequest {
        /**
         * Invoked only at send time, so the call must be built from the current scenario fields.
         */
        protected abstract Call<ResponseBody> call();

        // Runs after 201 Created.
        protected abstract void saved();

        // Runs after any other answer; a create drops its unsaved object here.
        protected void notSaved() {
        }
    }

    /**
     * Sends the request, one second later when CodeNext has no okClient yet. Only 201 Created
     * counts as success, for update and create alike.
     */
    protected void save(final PartRequest request) {
        // When the client is missing, okClientExist has already started
        // RetroFitAdapter.getRetroInterface. After the one-second delay, send runs without
        // checking the client again.
        if (!okClientExist()) {
            // new Handler() binds to the current thread's looper, the main thread here, so the
            // delayed send also runs on it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back or up within the delay has closed the screen.
                    if (!isFinishing()) {
                        send(request);
                    }
                }
            }, 1000L);
        } else {
            send(request);
        }
    }

    private void send(final PartRequest request) {
        Call<ResponseBody> call = request.call();
        // Stored so that handBackScenario and onDestroy can cancel the request in flight.
        saveCallback = call;

        // On Android, Retrofit delivers these callbacks on the main thread, so saved and notSaved
        // may touch views and start activities.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Example: an update answered with 200 OK goes to saveFailure and, through the
                // default branch of showError, shows the 500 dialog.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    request.saved();
                } else {
                    saveFailure(responseCode, response.errorBody(), request);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // onDestroy, back and up cancel the pending call; a closed screen shows no error.
                if (call.isCanceled()) {
                    return;
                }
                call.cancel();
                // Code 0 stands for "no HTTP answer" and falls to the default 500 dialog in
                // showError.
                saveFailure(0, null, request);
            }
        });
    }

    /**
     * Returns false when CodeNext's okClient is null, after calling
     * RetroFitAdapter.getRetroInterface, so the caller defers the request.
     */
    protected boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lets the request drop its unsaved object after the error dialog, then dismisses the progress
     * dialog and clears loading.
     */
    private void saveFailure(int responseCode, ResponseBody responseBody, PartRequest request) {
        showError(responseCode, responseBody);
        request.notSaved();
        resetProgressLayoutVisibility();
    }

    /**
     * Shows one dialog chosen by status code; 0 (no answer) and any other code show the 500 one.
     */
    protected void showError(int responseCode, ResponseBody responseBody) {
        if (responseCode == 500) {
            ErrorManager.show500Error(this, false);
        } else if (responseCode == 400) {
            ErrorManager.show400Error(this);
        } else if (responseCode == 408) {
            // Of all the dialogs, only the timeout one receives the scenario.
            ErrorManager.showTimeoutError(this, false, buildScenario);
        } else if (responseCode == 599) {
            ErrorManager.showInternetError(this);
        } else if (responseCode == 401) {
            // Read the error body text so the access message can be detected
            String errorText = null;
            if (responseBody != null) {
                try {
                    // string() consumes the body. A read failure is treated like a missing body
                    // and leads to the login-expired dialog.
                    errorText = responseBody.string();
                } catch (IOException e) {
                    errorText = null;
                }
            }
            if (errorText != null && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this);
            } else {
                ErrorManager.showLoginExpired(this);
            }
        } else {
            ErrorManager.show500Error(this, false);
        }
    }

    protected void showProgressDialog(String message) {
        // One dialog is reused for every request; only its message changes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(message);
        // Not cancelable, so the dialog stays until a request callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void resetProgressLayoutVisibility() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Clearing loading here is what lets the Next button submit again after a failure or after
        // returning from the next screen.
        loading = false;
    }

    /**
     * Opens the first chosen channel after position, in this order: email, mobile, text, social
     * media when Twitter or Facebook is on, TDD, otherwise review. It gets the scenario under
     * "Scenario" and request code 1.
     */
    protected void continueToNext(int position) {
        Class<?> next;
        // Example: CreateTTS passes VOICE (0). With email and mobile off and text on, the first
        // two tests fail and CreateText opens. TDD and review have no position test, so every
        // screen can reach them.
        if (position < EMAIL && buildScenario.message.email) {
            next = CreateEmail.class;
        } else if (position < MOBILE && buildScenario.message.mobile) {
            next = CreateMobile.class;
        } else if (position < TEXT && buildScenario.message.text) {
            next = CreateText.class;
        } else if (position < SOCIAL && (buildScenario.message.twitter || buildScenario.message.facebook)) {
            next = CreateSocialMedia.class;
        } else if (buildScenario.message.tdd) {
            next = CreateTDD.class;
        } else {
            next = ScenarioReview.class;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);
        Intent nextIntent = new Intent(this, next);
        nextIntent.putExtras(bundle);
        // Request code 1 is not read back; onActivityResult looks only at the result code.
        startActivityForResult(nextIntent, 1);

        // Clears loading, so returning to this screen allows another submit.
        resetProgressLayoutVisibility();
    }

    /**
     * Returns true, and shows the error on the field, when its text is empty, whitespace only or
     * longer than 8000 characters.
     */
    protected boolean checkEditTextLength(EditText editText) {
        // Whitespace-only text counts as empty.
        if (editText.length() < 1 || editText.getText().toString().replaceAll("\\s+", "").length() < 1) {
            editText.setError(getString(R.string.error_field_required));
            return true;
        } else if (editText.length() > 8000) {
            editText.setError(getString(R.string.error_field_length_8000));
            return true;
        }

        return false;
    }

    /**
     * The switch shows when a text can come before the channel at position: the text-to-speech
     * part, or a chosen email, mobile or text channel before it.
     */
    protected void setCopyFirstTextVisibility(int position) {
        // This tests the channel flags, while getFirstText tests the saved part objects. A chosen
        // channel whose part is not yet saved therefore shows the switch but adds no text to copy.
        if (buildScenario.message.textToSpeech != null
                || (position > EMAIL && buildScenario.message.email)
                || (position > MOBILE && buildScenario.message.mobile)
                || (position > TEXT && buildScenario.message.text)) {
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        } else {
            copyFirstTextSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * The first text made before the channel at position, in this order: text to speech, email,
     * mobile, then SMS. Returns "" when there is none.
     */
    protected String getFirstText(int position) {
        // Text to speech is taken first for any position, since it comes before all other
        // channels.
        if (buildScenario.message.textToSpeech != null) {
            return buildScenario.message.textToSpeech.textBody;
        } else if (position > EMAIL && buildScenario.message.emailObject != null) {
            return buildScenario.message.emailObject.emailBody;
        } else if (position > MOBILE && buildScenario.message.mobileObject != null) {
            return buildScenario.message.mobileObject.mobileBody;
        } else if (position > TEXT && buildScenario.message.textObject != null) {
            return buildScenario.message.textObject.smsBody;
        }
        return "";
    }

    /**
     * Watches a body field: shows the characters left of 8000 when there is a counter, clears the
     * field's error once its length is right, and unchecks the copy-first-text switch when the
     * user edits the copied text.
     */
    protected class BodyWatcher implements TextWatcher {
        private final EditText bodyEditText;
        private final TextView characterCount;
        /**
         * True only between copy's setText and the one onTextChanged call that setText triggers.
         */
        private boolean justChecked = false;

        protected BodyWatcher(EditText bodyEditText, TextView characterCount) {
            this.bodyEditText = bodyEditText;
            this.characterCount = characterCount;
            bodyEditText.addTextChangedListener(this);
        }

        protected void copy(String text) {
            // Set before setText, because setText calls onTextChanged synchronously.
            justChecked = true;
            bodyEditText.setText(text);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (characterCount != null) {
                // Example: 7990 characters show the remaining-characters text followed by 10; 8003
                // characters give -3 and the red length error.
                int remainingLength = 8000 - charSequence.length();

                // A negative remainder means more than 8000 characters and shows the length error
                // in red.
                if (remainingLength < 0) {
                    characterCount.setText(getString(R.string.error_field_length_8000));
                    characterCount.setTextColor(ContextCompat.getColor(MessageComponentActivity.this, R.color.red));
                } else {
                    characterCount.setText(getResources().getString(R.string.characters_remaining) + remainingLength);
                    characterCount.setTextColor(Color.BLACK);
                }
            }

            // Lengths 1 to 7999 clear the error. An error already set stays when the field is
            // empty or holds exactly 8000 characters.
            if (charSequence.length() >= 1 && charSequence.length() < 8000) {
                bodyEditText.setError(null);
            }

            if (copyFirstTextSwitch != null && copyFirstTextSwitch.getVisibility() == View.VISIBLE && copyFirstTextSwitch.isChecked()) {
                // justChecked lets the programmatic copy through once; any later edit by the
                // user unchecks the switch.
                if (!justChecked) {
                    copyFirstTextSwitch.setChecked(false);
                } else {
                    justChecked = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    //
    // onCreate HELPERS
    //

    private void getBuildScenarioObject(Bundle savedInstanceState) {
        // Saved state uses the key "BuildScenario" while the launching intent uses "Scenario".
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent when the screen is recreated.
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        if (buildScenario == null) {
            // Read when there is no saved state or it held no scenario.
            buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
        }
    }

    //
    // Android Override Methods
    //

    private void handBackScenario() {
        // Pending requests are cancelled before the scenario is handed back.
        if (saveCallback != null) {
            saveCallback.cancel();
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        // Result code 1 is what onActivityResult on the previous screen checks before replacing
        // its copy of the scenario.
        setResult(1, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        handBackScenario();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;
            case android.R.id.home:
                // Up navigation does the same as onBackPressed.
                handBackScenario();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (saveCallback != null) {
            saveCallback.cancel();
        }

        resetProgressLayoutVisibility();
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            handBackScenario();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Result code 1 carries the scenario as edited by the next screen and replaces this copy.
        if (resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under "BuildScenario", the key getBuildScenarioObject reads first.
        savedInstanceState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(savedInstanceState);
    }
}
