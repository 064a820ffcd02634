/*
 * Lets the user write the text of a scenario message's tdd component, limited to 8000 characters,
 * and saves it to the server before opening the review screen. The BuildScenario comes from saved
 * state or the launching intent. It is edited in place, passed to ScenarioReview, and handed back
 * to the caller under result code 1. A Next tap creates the component if the message has none yet,
 * or updates it otherwise. The loading flag and a progress dialog allow one request at a time. An
 * optional switch fills the text box with the body of the first other message channel.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.selnevia.coderednext.http.CallbackManager;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Tdd;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateTDD extends AppCompatActivity {

    private EditText messageTextEditText;
    /**
     * Shared scenario state: the Next handler and resetTdd change its tddObject,
     * onSaveInstanceState stores it, and onActivityResult replaces it when the review screen
     * returns result 1.
     */
    private BuildScenario buildScenario;
    private CallbackManager callbackManager = new CallbackManager();
    private ProgressDialog progressDialog;
    private TextView characterCount;
    /**
     * True from an accepted Next tap until resetProgressLayoutVisibility runs; while it is true,
     * Next taps do nothing.
     */
    private boolean loading = false;
    /**
     * Set when the copy switch turns on, so the text change caused by the copy does not turn the
     * switch off again; the next text change clears it.
     */
    private boolean justChecked = false;
    /**
     * Handles to the requests in flight, kept so back, up and onDestroy can cancel them.
     */
    private Call<ResponseBody> updateTddCallback;
    private Call<ResponseBody> createTddCallback;
    private SwitchCompat copyFirstTextSwitch;
    private APIInterface apiInterface;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_tdd);
        apiInterface = APIClient.getClient().create(APIInterface.class);
        //Grab passed in objects if the Activity was killed
        getBuildScenarioObject(savedInstanceState);
        //UI stuff
        messageTextEditText = findViewById(R.id.editTextMessage);
        characterCount = findViewById(R.id.characterCount);
        Button nextButton = findViewById(R.id.nextButton);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);
        // Reads buildScenario, so it relies on getBuildScenarioObject having run above.
        setCopyFirstTextVisibility();
        //If a tdd component already exists, pre-set the messageText with its text
        if (buildScenario.message.tddObject != null) {
            // The watcher is added after this, so this prefill neither updates the counter nor
            // touches the switch.
            messageTextEditText.setText(buildScenario.message.tddObject.tddText);
        }
        messageTextEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Check for the amount of characters remaining
                int remainder = 8000 - s.length();
                // Worked cases: 7995 characters gives a remainder of 5 and the default branch
                // shows the remaining count in black; 8003 gives -3 and shows the length error in
                // red. Cases 1 and 0 give the same text and color as the non-negative default
                // branch.
                switch (remainder) {
                    case 1:
                    {
                        String messageCount = getResources().getString(R.string.characters_remaining) + remainder;
                        characterCount.setText(messageCount);
                        characterCount.setTextColor(Color.BLACK);
                        break;
                    }
                    case 0:
                    {
                        String messageCount = getResources().getString(R.string.characters_remaining) + remainder;
                        characterCount.setText(messageCount);
                        characterCount.setTextColor(Color.BLACK);
                        break;
                    }
                    default:
                    {
                        if (remainder < 0) {
                            characterCount.setText(getString(R.string.error_field_length_8000));
                            characterCount.setTextColor(ContextCompat.getColor(CreateTDD.this, R.color.red));
                        } else {
                            String messageCount = getResources().getString(R.string.characters_remaining) + remainder;
                            characterCount.setText(messageCount);
                            characterCount.setTextColor(Color.BLACK);
                        }
                        break;
                    }
                }
                // An error set by checkEditTextLengths is cleared only while the length is 1 to
                // 7999; at 8000 or more it stays.
                if ( (s.length() >= 1) && (s.length() < 8000) ) {
                    //Check edit text
                    messageTextEditText.setError(null);
                }
                //Check the copyFirstTextSwitch
                if (copyFirstTextSwitch.getVisibility() == View.VISIBLE) {
                    // Any edit made while the switch is on turns it off, so the switch stays on
                    // only while the text is the copied text. The single change caused by the copy
                    // itself is let through by justChecked.
                    if (copyFirstTextSwitch.isChecked() ) {
                        if (!justChecked) {
                            copyFirstTextSwitch.setChecked(false);
                        } else
                            justChecked = false;
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        copyFirstTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off leaves the copied text in place.
                if (isChecked) {
                    justChecked = true;
                    messageTextEditText.setText(getFirstText());
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    // A true result means validation failed and the error is already shown, so no
                    // request is sent.
                    if (checkEditTextLengths()) {
                        return;
                    } else {
                        // Blocks repeated taps while a request is in flight.
                        // resetProgressLayoutVisibility clears it on both success and failure.
                        loading = true;
                        // A null tddObject means no component has been saved for this message yet.
                        if (buildScenario.message.tddObject == null) { //NEW tdd component
                            showProgressDialog(getString(R.string.creating_tdd));
                            //Create new object
                            buildScenario.message.tddObject = createTddObject();
                            // With no HTTP client yet, okClientExist starts building one, and the
                            // request is sent after a 1000 ms delay instead.
                            if (okClientExist())
                                createTdd();
                            else
                            {
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Back or up within the delay has closed the screen.
                                        if (!isFinishing())
                                            createTdd();
                                    }
                                }, 1000);
                            }
                        } else //Update existing component
                        {
                            showProgressDialog(getString(R.string.updating_tdd));
                            // The existing object takes the new text before the request, and an
                            // update failure does not reset it, so it keeps that text.
                            buildScenario.message.tddObject.tddText = messageTextEditText.getText().toString();
                            if (okClientExist())
                                updateTddComponent();
                            else
                            {
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!isFinishing())
                                            updateTddComponent();
                                    }
                                }, 1000);
                            }
                        }
                    }
                }
            }
        });
        //Keeps the keyboard hidden when the activity is opened
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Returns true when the CodeNext singleton already has an okClient. Otherwise it calls
     * RetroFitAdapter.getRetroInterface(false, this) and returns false so the caller waits before
     * sending.
     */
    private boolean okClientExist()
    {
        if (CodeNext.getInstance().okClient == null)
        {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        }
        return true;

    }


    private void updateTddComponent() {
        // Reads buildScenario.message.messageCreated.messageId, so the message must have been
        // created in an earlier step.
        updateTddCallback =  apiInterface.updateTdd(buildScenario.message.messageCreated.messageId, buildScenario.message.tddObject.tddText);
        updateTddCallback.enqueue(new Callback< ResponseBody>() {
            @Override
            public void onResponse(Call< ResponseBody> call, Response< ResponseBody> response) {
                int statusCode = response.code();
                // Only 201 counts as success here, as it does for create; any other code, 200
                // included, goes to tddFailure.
                if (statusCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNextPage();
                } else
                {
                    tddFailure(statusCode, response.errorBody(), false);
                }

            }
            @Override
            public void onFailure(Call< ResponseBody> call, Throwable t) {
                // onDestroy, back and up cancel pending calls; a closed screen shows no error.
                if (call.isCanceled())
                    return;
                // The status 0 passed on falls to the final else in tddFailure, which shows the
                // generic 500 error.
                call.cancel();
                tddFailure(0, null, false);
            }
        });
    }


    private void createTdd() {
        // Same flow as updateTddComponent, except a failure clears tddObject so the component is
        // treated as not created.
        createTddCallback = apiInterface.createTdd(buildScenario.message.messageCreated.messageId, buildScenario.message.tddObject.tddText);
        createTddCallback.enqueue(new Callback< ResponseBody>() {
            @Override
            public void onResponse(Call< ResponseBody> call, Response< ResponseBody> response) {
                int statusCode = response.code();
                if (statusCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNextPage();
                } else
                {
                    tddFailure(statusCode, response.errorBody(), true);
                }
            }
            @Override
            public void onFailure(Call< ResponseBody> call, Throwable t) {
                // onDestroy, back and up cancel pending calls; a closed screen shows no error.
                if (call.isCanceled())
                    return;
                call.cancel();
                tddFailure(0, null, true);
            }
        });
    }

    /**
     * Maps the status to an ErrorManager dialog: 500, 400, 408, 599 and 401 each have their own,
     * and any other code, 0 included, shows the 500 error. It then clears tddObject if asked and
     * always dismisses the dialog and clears loading.
     */
    private void tddFailure(int statusCode, ResponseBody errorBody, boolean resetComponent)
    {
        if (statusCode == 500)
            ErrorManager.show500Error(this, false);
        else if (statusCode == 400)
            ErrorManager.show400Error(this);
        else if (statusCode == 408)
            ErrorManager.showTimeoutError(this, false, buildScenario);
        else if (statusCode == 599)
            ErrorManager.showInternetError(this);
        else if (statusCode == 401)
        {
            //Read the error body text to tell a denied API feature from an expired login
            String errorText = null;
            if (errorBody != null) {
                try {
                    // string() reads the error body once. An IOException leaves errorText null,
                    // which leads to the login-expired dialog.
                    errorText = errorBody.string();
                } catch (IOException e) {
                    errorText = null;
                }
            }
            // Only this exact phrase in the body selects the access-denied dialog; any other 401
            // is treated as an expired login.
            if (errorText != null && errorText.contains("Your account does not have access to the API feature."))
                ErrorManager.showAccessDenied(this);
            else
                ErrorManager.showLoginExpired(this);
        }
        else
            ErrorManager.show500Error(this, false);
        if (resetComponent)
            resetTdd();

        resetProgressLayoutVisibility();
    }



    /**
     * Returns true on an error. Worked cases: "  \n" still has length 3, but it is empty once
     * whitespace is stripped, so it gets the required error. 8001 characters gets the length
     * error. Exactly 8000 passes.
     */
    private boolean checkEditTextLengths() {
        boolean error = false;
        //check for the length of the message EditText
        if ((messageTextEditText.length() < 1) || messageTextEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
            messageTextEditText.setError(getString(R.string.error_field_required));
            error = true;
        } else if (messageTextEditText.length() > 8000) {
            messageTextEditText.setError(getString(R.string.error_field_length_8000));
            error = true;
        }
        return error;
    }

    /**
     * Takes the body of the first channel present, in this order: text to speech, email, mobile,
     * then SMS. It returns an empty string when none applies.
     */
    private String getFirstText()
    {
        String firstText = "";
        if (buildScenario.message.textToSpeech != null)
            firstText = buildScenario.message.textToSpeech.textBody;
        else if (buildScenario.message.emailObject != null)
            firstText = buildScenario.message.emailObject.emailBody;
        else if (buildScenario.message.mobileObject != null)
            firstText = buildScenario.message.mobileObject.mobileBody;
        else if (buildScenario.message.textObject.smsBody != null)
            firstText = buildScenario.message.textObject.smsBody;
        return  firstText;
    }

    /**
     * When the switch is GONE, the text watcher skips its switch logic entirely.
     */
    private void setCopyFirstTextVisibility()
    {
        //If a text to speech is found we know this is the first text
        if (buildScenario.message.textToSpeech != null)
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
            //we still can check to see if there is more than one text type
        else if (buildScenario.message.email || buildScenario.message.mobile || buildScenario.message.text)
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        else
            copyFirstTextSwitch.setVisibility(View.GONE);
    }


    /**
     * Snapshot of the current box text; only the create path uses it.
     */
    private Tdd createTddObject()
    {
        Tdd tdd = new Tdd();
        tdd.tddText = messageTextEditText.getText().toString();
        return tdd;
    }


    /**
     * Saved state, under "BuildScenario", takes priority. The intent extra is read under a
     * different key, "Scenario", only when no saved copy exists.
     */
    private void getBuildScenarioObject(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        if (buildScenario == null) {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            buildScenario = (BuildScenario) extras.getSerializable("Scenario");
        }
    }


    /**
     * Sends the scenario under "Scenario" with request code 1, which onActivityResult uses for the
     * reply. Clearing loading here lets Next work again after returning.
     */
    public void continueToNextPage() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);
        Intent intent = new Intent(this, ScenarioReview.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
        resetProgressLayoutVisibility();
    }



    /**
     * One dialog instance is reused across taps. It cannot be cancelled, so it stays up until
     * resetProgressLayoutVisibility dismisses it.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }




    /**
     * Runs on success, on failure and in onDestroy; the null check covers a screen that never
     * showed the dialog.
     */
    public void resetProgressLayoutVisibility() {
        if (progressDialog != null)
            progressDialog.dismiss();
        setLoading(false);
    }




    public void setLoading(boolean loading) {
        this.loading = loading;
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Cancelling makes any pending onFailure return early, then the possibly edited scenario goes
     * back to the caller under result code 1.
     */
    @Override
    public void onBackPressed() {
        if (createTddCallback != null)
            createTddCallback.cancel();
        if (updateTddCallback != null)
            updateTddCallback.cancel();
        Intent goBack = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        goBack.putExtras(bundle);
        setResult(1, goBack);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same steps as onBackPressed, after which the item still goes to the superclass.
            case android.R.id.home: {
                if (createTddCallback != null)
                    createTddCallback.cancel();
                if (updateTddCallback != null)
                    updateTddCallback.cancel();
                Intent goBack = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("BuildScenario", buildScenario);
                goBack.putExtras(bundle);
                setResult(1, goBack);
                finish();
                break;
            }
            case R.id.action_control_center: {
                ErrorManager.gotoControlCenter(this);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        if (createTddCallback != null)
            createTddCallback.cancel();
        if (updateTddCallback != null)
            updateTddCallback.cancel();
        // Dismisses any showing dialog before the screen goes away.
        resetProgressLayoutVisibility();
        Intent goBack = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        goBack.putExtras(bundle);
        setResult(1, goBack);
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result 1 from the review screen replaces the scenario with the returned copy. This
        // expects data with extras holding "BuildScenario".
        if (resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void resetTdd()
    {
        // Nulling tddObject makes the next Next tap take the create path.
        buildScenario.message.tddObject = null;
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Written under the same key getBuildScenarioObject checks first, so a rebuilt screen
        // restores the edited scenario rather than the intent's copy.
        savedInstanceState.putSerializable("BuildScenario", buildScenario);
        super.onSaveInstanceState(savedInstanceState);
    }
}
