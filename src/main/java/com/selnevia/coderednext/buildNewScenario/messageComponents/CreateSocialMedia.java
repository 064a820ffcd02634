package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Facebook;
import com.selnevia.coderednext.objects.Twitter;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Social media part of the message: the Twitter text and the Facebook text, each shown only when
 * that channel was chosen. Twitter is saved first, then Facebook, then the next screen opens.
 */
public class CreateSocialMedia extends AppCompatActivity {
    private BuildScenario buildScenario;
    private EditText twitterEditText;
    private EditText facebookEditText;
    private ProgressDialog progressDialog;
    private boolean loading = false;
    private SwitchCompat copyFirstTextSwitch;
    private APIInterface apiInterface;
    private Call<ResponseBody> createTwitterCallback = null;
    private Call<ResponseBody> updateTwitterCallback = null;
    private Call<ResponseBody> createFacebookCallback = null;
    private Call<ResponseBody> updateFacebookCallback = null;
    private boolean justCheckedTwitter = false;
    private boolean justCheckedFacebook = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_social);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        getBuildScenarioObject(savedInstanceState);

        LinearLayout twitterLayout = findViewById(R.id.twitterLinearLayout);
        LinearLayout facebookLayout = findViewById(R.id.facebookLinearLayout);
        twitterEditText = findViewById(R.id.editTwitterMessage);
        facebookEditText = findViewById(R.id.editFacebookMessage);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        twitterLayout.setVisibility(buildScenario.message.twitter ? View.VISIBLE : View.GONE);
        facebookLayout.setVisibility(buildScenario.message.facebook ? View.VISIBLE : View.GONE);

        setCopyFirstTextVisibility();

        if (buildScenario.message.twitterObject != null) {
            twitterEditText.setText(buildScenario.message.twitterObject.TwitterText);
        }
        if (buildScenario.message.fbObject != null) {
            facebookEditText.setText(buildScenario.message.fbObject.facebookText);
        }

        twitterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1 && charSequence.length() < 8000) {
                    twitterEditText.setError(null);
                }

                if (copyFirstTextSwitch.getVisibility() == View.VISIBLE && copyFirstTextSwitch.isChecked()) {
                    // justCheckedTwitter lets the programmatic copy through once; any later edit
                    // by the user unchecks the switch.
                    if (!justCheckedTwitter) {
                        copyFirstTextSwitch.setChecked(false);
                    } else {
                        justCheckedTwitter = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        facebookEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1 && charSequence.length() < 8000) {
                    facebookEditText.setError(null);
                }

                if (copyFirstTextSwitch.getVisibility() == View.VISIBLE && copyFirstTextSwitch.isChecked()) {
                    if (!justCheckedFacebook) {
                        copyFirstTextSwitch.setChecked(false);
                    } else {
                        justCheckedFacebook = false;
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
                if (b) {
                    // Both flags are set before setText, because each setText calls its
                    // onTextChanged synchronously. Only the shown fields are filled.
                    String firstText = getFirstText();
                    if (buildScenario.message.twitter) {
                        justCheckedTwitter = true;
                        twitterEditText.setText(firstText);
                    }
                    if (buildScenario.message.facebook) {
                        justCheckedFacebook = true;
                        facebookEditText.setText(firstText);
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // loading blocks a second tap while a request is pending. It is cleared in
                // resetProgressLayoutVisiblity after the last request and after any failure.
                if (!loading) {
                    // checkEditTextLengths returns true when there is an error.
                    if (checkEditTextLengths()) {
                        return;
                    } else {
                        loading = true;
                        saveTwitter();
                    }
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns false when CodeNext's okClient is null, after calling
     * RetroFitAdapter.getRetroInterface, so the caller defers the request.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else {
            return true;
        }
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

        if (buildScenario.message.twitterObject == null) {

            showProgressDialog(getString(R.string.creating_twitter));
            // Attached before the request; a failed create clears it again.
            buildScenario.message.twitterObject = new Twitter(twitterEditText.getText().toString(), true);

            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createTwitterComponent();
                    }
                }, 1000L);
            } else {
                createTwitterComponent();
            }
        } else {

            showProgressDialog(getString(R.string.updating_twitter));
            // Edits stay in the object if the update fails.
            buildScenario.message.twitterObject.TwitterText = twitterEditText.getText().toString();

            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTwitterComponent();
                    }
                }, 1000L);
            } else {
                updateTwitterComponent();
            }
        }
    }

    /**
     * Creates the Facebook part when it is new, updates it otherwise, and then opens the next
     * screen. Without the Facebook channel it opens the next screen at once.
     */
    private void saveFacebook() {
        if (!buildScenario.message.facebook) {
            continueToNext();
            return;
        }

        if (buildScenario.message.fbObject == null) {

            showProgressDialog(getString(R.string.creating_facebook));
            buildScenario.message.fbObject = new Facebook(facebookEditText.getText().toString(), true);

            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createFacebookComponent();
                    }
                }, 1000L);
            } else {
                createFacebookComponent();
            }
        } else {

            showProgressDialog(getString(R.string.updating_facebook));
            buildScenario.message.fbObject.facebookText = facebookEditText.getText().toString();

            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFacebookComponent();
                    }
                }, 1000L);
            } else {
                updateFacebookComponent();
            }
        }
    }

    private void createTwitterComponent() {
        createTwitterCallback = apiInterface.createTwitter(buildScenario.message.messageCreated.messageId, buildScenario.message.twitterObject.TwitterText);

        createTwitterCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Only 201 Created counts as success, for every create and update here.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    saveFacebook();
                } else {
                    resetTwitter();
                    socialFailure(responseCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                resetTwitter();
                socialFailure(0, null);
            }
        });
    }

    private void updateTwitterComponent() {
        updateTwitterCallback = apiInterface.updateTwitter(buildScenario.message.messageCreated.messageId, buildScenario.message.twitterObject.TwitterText);

        updateTwitterCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    saveFacebook();
                } else {
                    socialFailure(responseCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                socialFailure(0, null);
            }
        });
    }

    private void createFacebookComponent() {
        createFacebookCallback = apiInterface.createFacebook(buildScenario.message.messageCreated.messageId, buildScenario.message.fbObject.facebookText);

        createFacebookCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    resetFacebook();
                    socialFailure(responseCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                resetFacebook();
                socialFailure(0, null);
            }
        });
    }

    private void updateFacebookComponent() {
        updateFacebookCallback = apiInterface.updateFacebook(buildScenario.message.messageCreated.messageId, buildScenario.message.fbObject.facebookText);

        updateFacebookCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    socialFailure(responseCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                socialFailure(0, null);
            }
        });
    }

    /**
     * Shows one dialog chosen by status code, then dismisses the progress dialog and clears
     * loading. A failed create has already dropped its unsaved object; a Twitter part saved
     * before a failed Facebook request stays, so the next tap updates it.
     */
    private void socialFailure(int responseCode, ResponseBody responseBody) {

        if (responseCode == 500) {
            ErrorManager.show500Error(CreateSocialMedia.this, false);
        } else if (responseCode == 400) {
            ErrorManager.show400Error(CreateSocialMedia.this);
        } else if (responseCode == 408) {
            ErrorManager.showTimeoutError(CreateSocialMedia.this, false, buildScenario);
        } else if (responseCode == 599) {
            ErrorManager.showInternetError(CreateSocialMedia.this);
        } else if (responseCode == 401) {
            // Read the error body text so the access message can be detected
            String errorText = null;
            if (responseBody != null) {
                try {
                    errorText = responseBody.string();
                } catch (IOException e) {
                    errorText = null;
                }
            }
            if (errorText != null && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(CreateSocialMedia.this);
            } else {
                ErrorManager.showLoginExpired(CreateSocialMedia.this);
            }
        } else {
            ErrorManager.show500Error(CreateSocialMedia.this, false);
        }

        resetProgressLayoutVisiblity();
    }

    public void showProgressDialog(String message) {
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

    public void resetProgressLayoutVisiblity() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        setLoading(false);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * TDD comes next when it is on, otherwise review. It gets the scenario under "Scenario" and
     * request code 1.
     */
    public void continueToNext() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);

        if (buildScenario.message.tdd) {
            Intent nextIntent = new Intent(CreateSocialMedia.this, CreateTDD.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else {
            Intent nextIntent = new Intent(CreateSocialMedia.this, ScenarioReview.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        }

        // Clears loading, so returning to this screen allows another submit.
        resetProgressLayoutVisiblity();
    }

    /**
     * Checks only the fields of the chosen channels. Returns true when there is an error.
     */
    private boolean checkEditTextLengths() {
        boolean error = false;

        if (buildScenario.message.twitter) {
            // Whitespace-only text counts as empty.
            if (twitterEditText.length() < 1 || twitterEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
                twitterEditText.setError(getString(R.string.error_field_required));
                error = true;
            } else if (twitterEditText.length() > 8000) {
                twitterEditText.setError(getString(R.string.error_field_length_8000));
                error = true;
            }
        }

        if (buildScenario.message.facebook) {
            if (facebookEditText.length() < 1 || facebookEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
                facebookEditText.setError(getString(R.string.error_field_required));
                error = true;
            } else if (facebookEditText.length() > 8000) {
                facebookEditText.setError(getString(R.string.error_field_length_8000));
                error = true;
            }
        }

        return error;
    }

    /**
     * Picks the first text in this order: text to speech, email, mobile, then SMS. Returns "" when
     * none is set.
     */
    private String getFirstText() {
        if (buildScenario.message.textToSpeech != null) {
            return buildScenario.message.textToSpeech.textBody;
        } else if (buildScenario.message.emailObject != null) {
            return buildScenario.message.emailObject.emailBody;
        } else if (buildScenario.message.mobileObject != null) {
            return buildScenario.message.mobileObject.mobileBody;
        } else if (buildScenario.message.textObject != null) {
            return buildScenario.message.textObject.smsBody;
        }
        return "";
    }

    private void setCopyFirstTextVisibility() {
        if (buildScenario.message.textToSpeech != null) {
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        } else if (buildScenario.message.email || buildScenario.message.mobile || buildScenario.message.text) {
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        } else {
            copyFirstTextSwitch.setVisibility(View.GONE);
        }
    }

    //
    // onCreate HELPERS
    //

    private void getBuildScenarioObject(Bundle savedInstanceState) {
        // Saved state uses the key "BuildScenario" while the launching intent uses "Scenario".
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

    private void cancelCallbacks() {
        if (createTwitterCallback != null) {
            createTwitterCallback.cancel();
        }

        if (updateTwitterCallback != null) {
            updateTwitterCallback.cancel();
        }

        if (createFacebookCallback != null) {
            createFacebookCallback.cancel();
        }

        if (updateFacebookCallback != null) {
            updateFacebookCallback.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Pending requests are cancelled before the scenario is handed back.
        cancelCallbacks();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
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
        switch (item.getItemId()) {
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;
            case android.R.id.home:
                // Up navigation does the same as onBackPressed.
                cancelCallbacks();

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
        cancelCallbacks();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        setResult(1, intent);
        finish();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Result code 1 carries the scenario as edited by the next screen and replaces this copy.
        if (resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void resetTwitter() {
        // A null Twitter object makes the next submit create rather than update.
        buildScenario.message.twitterObject = null;
    }

    public void resetFacebook() {
        buildScenario.message.fbObject = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(savedInstanceState);
    }
}
