/*
 * Lets the user write the mobile-app message body and pick an expiration, saves it to the server,
 * then moves to the next step of building a scenario. onCreate loads the BuildScenario from saved
 * state or the launching intent, fills in any existing mobile object, and wires up a character
 * counter, a copy-text switch and the next button. The next button validates the body, then either
 * creates a new MobileApp object or updates the existing one. Each request waits one second first
 * when CodeNext's okClient is still null. A 201 reply opens the next screen chosen by the
 * scenario's flags; any other outcome shows one error dialog. Back, up and onDestroy cancel
 * pending calls and hand the scenario back with result code 1.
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
import android.widget.Spinner;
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
import com.selnevia.coderednext.objects.MobileApp;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateMobile extends AppCompatActivity {
    /**
     * Shared with the other screens through Bundles. message.mobileObject stays null until the
     * first create attempt, and is nulled again if that attempt fails.
     */
    private BuildScenario buildScenario;
    private EditText mobileBodyEditText;
    private ProgressDialog progressDialog;
    private boolean loading = false;
    private TextView characterCount;
    private Spinner expirationTimeSpinner;
    private SwitchCompat copyFirstTextSwitch;
    private APIInterface apiInterface;
    /**
     * Both call handles are kept so back, up and onDestroy can cancel a request still in flight.
     */
    private Call<ResponseBody> createMobileCallback = null;
    private Call<ResponseBody> updateMobileCallback = null;
    /**
     * Set when the switch turns on, so the text change caused by copying does not immediately
     * switch it back off. The user's next edit then unchecks it.
     */
    private boolean justChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_mobile);

        // Built once per screen instance and used by both the create and the update requests.
        apiInterface = APIClient.getClient().create(APIInterface.class);

        // Must run before anything that reads buildScenario, such as setCopyFirstTextVisibility
        // and the prefill below.
        getBuildScenarioObject(savedInstanceState);

        mobileBodyEditText = findViewById(R.id.editMobileMessage);
        characterCount = findViewById(R.id.characterCount);
        expirationTimeSpinner = findViewById(R.id.expiration_time_spinner);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        setCopyFirstTextVisibility();

        // Position 1 is the default, the same value getExpirationTime returns for "180".
        expirationTimeSpinner.setSelection(1, true);

        if(buildScenario.message.mobileObject != null){
            mobileBodyEditText.setText(buildScenario.message.mobileObject.mobileBody);
            // The stored string is mapped back to a spinner position, for example "720" to 3. Any
            // value without a case selects position 1.
            expirationTimeSpinner.setSelection(getExpirationSelected(Integer.parseInt(buildScenario.message.mobileObject.expirationTime)));
        }



        mobileBodyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Worked example: 7998 characters leaves 2, which shows the black remaining count.
                // 8001 characters gives -1, which shows the red length error instead of a count.
                int maxLength = 8000;
                int currentLength = charSequence.length();
                int remainingLength = maxLength - currentLength;

                // Cases 0 and 1 give the same result as the non-negative default branch.
                switch (remainingLength) {
                    case 0:
                    case 1:
                        characterCount.setText(getResources().getString(R.string.characters_remaining) + remainingLength);
                        characterCount.setTextColor(Color.BLACK);
                        break;
                    default:
                        if (remainingLength < 0) {
                            characterCount.setText(getString(R.string.error_field_length_8000));
                            characterCount.setTextColor(ContextCompat.getColor(CreateMobile.this, R.color.red));
                        } else {
                            characterCount.setText(getResources().getString(R.string.characters_remaining) + remainingLength);
                            characterCount.setTextColor(Color.BLACK);
                        }
                        break;
                }

                // Only bodies of 2 to 7999 characters clear an error set by checkEditTextLengths,
                // so a one-character body keeps any error already shown.
                if (charSequence.length() > 1 && charSequence.length() < 8000) {
                    mobileBodyEditText.setError(null);
                }

                if (copyFirstTextSwitch.getVisibility() == View.VISIBLE && copyFirstTextSwitch.isChecked()) {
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
        });

        copyFirstTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only turning the switch on copies text. Turning it off leaves the body
                // unchanged.
                if(b){
                    justChecked = true;
                    mobileBodyEditText.setText(getFirstText());
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // loading blocks a second tap while a request is pending. It is cleared in
                // resetProgressLayoutVisibility after both success and failure.
                if (!loading) {
                    if (checkEditTextLengths()) {
                        return;
                    } else {
                        loading = true;

                        // A null mobileObject means nothing has been created on the server yet, so
                        // this branch creates and the other one updates.
                        if (buildScenario.message.mobileObject == null) {

                            showProgressDialog(getString(R.string.creating_mobile));
                            // The object is attached before the request. If creation fails,
                            // mobileFailure with resetComponent set to true clears it, so the next tap
                            // takes this create branch again.
                            buildScenario.message.mobileObject = createMobileObject();

                            if(!okClientExist()) {
                                // While okClient is null, the request waits one second after
                                // getRetroInterface has been asked for the interface.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Back or up within the delay has closed the screen.
                                        if (!isFinishing()) {
                                            createMobileComponent();
                                        }
                                    }
                                }, 1000L);
                            } else {
                                createMobileComponent();
                            }
                        } else {

                            // The existing object is changed in place before the request. A failed
                            // update keeps these edits because resetComponent is false.
                            showProgressDialog(getString(R.string.updating_mobile));
                            updateMobileObject();

                            if(!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            updateMobileComponent();
                                        }
                                    }
                                }, 1000L);
                            } else {
                                updateMobileComponent();
                            }
                        }
                    }
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns false when CodeNext's okClient is null, after calling
     * RetroFitAdapter.getRetroInterface. Callers then delay their request by one second.
     */
    private boolean okClientExist() {
        if(CodeNext.getInstance().okClient == null){
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        }else{
            return true;
        }
    }

    private void updateMobileComponent() {
        // Needs message.messageCreated to be set by an earlier step, because the mobile part is
        // attached to that message id.
        updateMobileCallback = apiInterface.updateMobile(buildScenario.message.messageCreated.messageId, buildScenario.message.mobileObject.mobileBody, buildScenario.message.mobileObject.expirationTime);

        updateMobileCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Only 201 counts as success on update as well. A 200, for example, goes to
                // mobileFailure and reaches the default dialog.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    mobileFailure(responseCode, response.errorBody(),false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // onDestroy, back and up cancel pending calls; a closed screen shows no error.
                if (call.isCanceled()) {
                    return;
                }
                call.cancel();
                mobileFailure(0, null,false);
            }
        });
    }

    private void createMobileComponent() {
        // Sends the object that the click handler has just attached to the scenario.
        createMobileCallback = apiInterface.createMobile(buildScenario.message.messageCreated.messageId, buildScenario.message.mobileObject.mobileBody, buildScenario.message.mobileObject.expirationTime);

        createMobileCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    // Passing true means a rejected create drops the attached object, so the next
                    // tap creates again.
                    mobileFailure(responseCode, response.errorBody(),true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // onDestroy, back and up cancel pending calls; a closed screen shows no error.
                if (call.isCanceled()) {
                    return;
                }
                call.cancel();
                mobileFailure(0, null,true);
            }
        });
    }

    /**
     * Shows one dialog chosen by status code. When resetComponent is true, which only the create path
     * passes, it drops the unsaved mobile object. It always dismisses the progress dialog and
     * clears loading.
     */
    private void mobileFailure(int responseCode, ResponseBody responseBody, boolean resetComponent) {

        // Worked example: a transport failure arrives as code 0, matches no case and shows the 500
        // dialog. Code 599 is the only one that shows the internet error.
        if (responseCode == 500) {
            ErrorManager.show500Error(CreateMobile.this, false);
        } else if (responseCode == 400) {
            ErrorManager.show400Error(CreateMobile.this);
        } else if (responseCode == 408) {
            ErrorManager.showTimeoutError(CreateMobile.this, false, buildScenario);
        } else if (responseCode == 599) {
            ErrorManager.showInternetError(CreateMobile.this);
        } else if (responseCode == 401) {
            // Read the error body text so the access message can be detected
            String errorText = null;
            if (responseBody != null) {
                try {
                    // string() reads the whole body. A read error is treated as no text and leads
                    // to the login-expired dialog.
                    errorText = responseBody.string();
                } catch (IOException e) {
                    errorText = null;
                }
            }
            // Only this exact phrase counts as an access denial. Every other 401 is shown as an
            // expired login.
            if (errorText != null && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(CreateMobile.this);
            } else {
                ErrorManager.showLoginExpired(CreateMobile.this);
            }
        } else {
            ErrorManager.show500Error(CreateMobile.this, false);
        }

        if(resetComponent) {
            resetMobile();
        }
        resetProgressLayoutVisibility();
    }

    /**
     * One dialog is created and reused for later requests. It cannot be cancelled, so it stays
     * until resetProgressLayoutVisibility dismisses it.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Called after a failure, after continueToNext and from onDestroy. Each of these also clears
     * loading so the next button works again.
     */
    public void resetProgressLayoutVisibility() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        setLoading(false);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The first matching flag wins: text, then twitter or facebook, then tdd, then review. For
     * example, facebook and tdd both set with text off opens CreateSocialMedia.
     */
    public void continueToNext() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);

        if (buildScenario.message.text) {
            Intent nextIntent = new Intent(CreateMobile.this, CreateText.class);
            nextIntent.putExtras(bundle);
            // Request code 1. The scenario the next screen returns comes back through
            // onActivityResult.
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.twitter || buildScenario.message.facebook) {
            Intent nextIntent = new Intent(CreateMobile.this, CreateSocialMedia.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.tdd) {
            Intent nextIntent = new Intent(CreateMobile.this, CreateTDD.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else {
            Intent nextIntent = new Intent(CreateMobile.this, ScenarioReview.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        }

        // The dialog is dismissed and loading cleared so this screen works again if the user comes
        // back.
        resetProgressLayoutVisibility();
    }

    private boolean checkEditTextLengths() {
        boolean error = false;


        // A body made only of whitespace is rejected: "   " has length 3 but length 0 once spaces
        // are removed. Returns true when the body is invalid.
        if (mobileBodyEditText.length() < 1 || mobileBodyEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
            mobileBodyEditText.setError(getString(R.string.error_field_required));
            error = true;
        } else if (mobileBodyEditText.length() > 8000) {
            mobileBodyEditText.setError(getString(R.string.error_field_length_8000));
            error = true;
        }

        return error;
    }

    private void updateMobileObject() {
        buildScenario.message.mobileObject.mobileBody = mobileBodyEditText.getText().toString();
        buildScenario.message.mobileObject.expirationTime = getExpirationTime();
    }

    private MobileApp createMobileObject() {
        MobileApp mobileApp = new MobileApp();
        mobileApp.mobileBody = mobileBodyEditText.getText().toString();
        mobileApp.expirationTime = getExpirationTime();

        return mobileApp;
    }

    /**
     * Inverse of getExpirationSelected. Position 1, and any position without a case, returns
     * "180".
     */
    private String getExpirationTime() {
        switch (expirationTimeSpinner.getSelectedItemPosition()) {
            case 0:
                return "60";
            case 2:
                return "360";
            case 3:
                return "720";
            case 4:
                return "1440";
            default:
                return "180";
        }
    }

    /**
     * The text-to-speech body comes first, then the email body. An empty string is returned when
     * neither object exists.
     */
    private String getFirstText(){
        if(buildScenario.message.textToSpeech != null){
            return buildScenario.message.textToSpeech.textBody;
        }else if(buildScenario.message.emailObject != null){
            return buildScenario.message.emailObject.emailBody;
        }
        return "";
    }

    private void setCopyFirstTextVisibility() {
        // Visible when a text-to-speech object exists or the message's email flag is set.
        // Otherwise the switch is GONE, and the text watcher skips its switch handling.
        if (buildScenario.message.textToSpeech != null) {
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        } else if (buildScenario.message.email) {
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        } else {
            copyFirstTextSwitch.setVisibility(View.GONE);
        }
    }

    //
    // onCreate HELPERS
    //

    private void getBuildScenarioObject(Bundle savedInstanceState) {
        // Saved state is checked first and uses the key "BuildScenario". The launching intent uses
        // "Scenario" and is only read when saved state held nothing.
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        if (buildScenario == null) {
            buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    //
    // Android Override Methods
    //

    @Override
    public void onBackPressed() {
        // Cancelling first means onFailure sees a cancelled call and shows no dialog after the
        // screen closes.
        if (createMobileCallback != null) {
            createMobileCallback.cancel();
        }

        if (updateMobileCallback != null) {
            updateMobileCallback.cancel();
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        // Result code 1 hands the scenario, with any mobile object saved here, back to the
        // previous screen.
        setResult(1, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up does the same as back. Both branches then fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;
            case android.R.id.home:
                if (createMobileCallback != null) {
                    createMobileCallback.cancel();
                }

                if (updateMobileCallback != null) {
                    updateMobileCallback.cancel();
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("BuildScenario", buildScenario);
                intent.putExtras(bundle);
                setResult(1, intent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (createMobileCallback != null) {
            createMobileCallback.cancel();
        }

        if (updateMobileCallback != null) {
            updateMobileCallback.cancel();
        }

        resetProgressLayoutVisibility();

        // The result is set here too, so the scenario is returned however the screen is closed.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        setResult(1, intent);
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
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Later screens return code 1 with their updated scenario, which replaces this screen's
        // copy so later saves use it. Other codes keep the current object.
        if (resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used only after a failed create, so the next tap takes the create branch again.
     */
    public void resetMobile() {
        buildScenario.message.mobileObject = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same key that getBuildScenarioObject reads first when the screen is
        // rebuilt.
        savedInstanceState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Inverse of getExpirationTime: maps a stored value to a spinner position, for example 1440 to
     * 4. Any value without a case gives 1, the "180" position.
     */
    private int getExpirationSelected(int expirationTime) {
        switch(expirationTime){
            case 60:
                return 0;
            case 360:
                return 2;
            case 720:
                return 3;
            case 1440:
                return 4;
            default:
                return 1;
        }
    }
}
