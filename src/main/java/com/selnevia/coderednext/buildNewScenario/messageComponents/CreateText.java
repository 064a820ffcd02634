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
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Sms;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Text message (SMS) part of the message.
 */
public class CreateText extends AppCompatActivity {
    private BuildScenario buildScenario;
    private EditText textBodyEditText;
    private ProgressDialog progressDialog;
    private boolean loading = false;
    private TextView characterCount;
    private SwitchCompat copyFirstTextSwitch;
    private APIInterface apiInterface;
    private Call<ResponseBody> createTextCallback = null;
    private Call<ResponseBody> updateTextCallback = null;
    private boolean justChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_text);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        getBuildScenarioObject(savedInstanceState);

        textBodyEditText = findViewById(R.id.editTextMessage);
        characterCount = findViewById(R.id.characterCount);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        setCopyFirstTextVisibility();

        if (buildScenario.message.textObject != null) {
            textBodyEditText.setText(buildScenario.message.textObject.smsBody);
        }

        textBodyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int remainingLength = 8000 - charSequence.length();

                // A negative remainder means more than 8000 characters and shows the length error
                // in red.
                if (remainingLength < 0) {
                    characterCount.setText(getString(R.string.error_field_length_8000));
                    characterCount.setTextColor(ContextCompat.getColor(CreateText.this, R.color.red));
                } else {
                    characterCount.setText(getResources().getString(R.string.characters_remaining) + remainingLength);
                    characterCount.setTextColor(Color.BLACK);
                }

                if (charSequence.length() >= 1 && charSequence.length() < 8000) {
                    textBodyEditText.setError(null);
                }

                if (copyFirstTextSwitch.getVisibility() == View.VISIBLE && copyFirstTextSwitch.isChecked()) {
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
        });

        copyFirstTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Set before setText, because setText calls onTextChanged synchronously.
                    justChecked = true;
                    textBodyEditText.setText(getFirstText());
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // loading blocks a second tap while a request is pending.
                if (!loading) {
                    // checkEditTextLengths returns true when there is an error.
                    if (checkEditTextLengths()) {
                        return;
                    } else {
                        loading = true;

                        if (buildScenario.message.textObject == null) {

                            showProgressDialog(getString(R.string.creating_text));
                            // Attached before the request; a failed create clears it again.
                            buildScenario.message.textObject = createTextObject();

                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        createTextComponent();
                                    }
                                }, 1000L);
                            } else {
                                createTextComponent();
                            }
                        } else {

                            showProgressDialog(getString(R.string.updating_text));
                            // Edits stay in the object if the update fails.
                            updateTextObject();

                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTextComponent();
                                    }
                                }, 1000L);
                            } else {
                                updateTextComponent();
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

    private void updateTextComponent() {
        updateTextCallback = apiInterface.updateSms(buildScenario.message.messageCreated.messageId, buildScenario.message.textObject.smsSender, buildScenario.message.textObject.smsSubject, buildScenario.message.textObject.smsBody);

        updateTextCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Only 201 Created counts as success, for update and create alike.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    textFailure(responseCode, response.errorBody(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                textFailure(0, null, false);
            }
        });
    }

    private void createTextComponent() {
        createTextCallback = apiInterface.createSms(buildScenario.message.messageCreated.messageId, buildScenario.message.textObject.smsSender, buildScenario.message.textObject.smsSubject, buildScenario.message.textObject.smsBody);

        createTextCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    textFailure(responseCode, response.errorBody(), true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                textFailure(0, null, true);
            }
        });
    }

    /**
     * Shows one dialog chosen by status code. When error is true, which only the create path
     * passes, it drops the unsaved text object.
     */
    private void textFailure(int responseCode, ResponseBody responseBody, boolean error) {

        if (responseCode == 500) {
            ErrorManager.show500Error(CreateText.this, false);
        } else if (responseCode == 400) {
            ErrorManager.show400Error(CreateText.this);
        } else if (responseCode == 408) {
            ErrorManager.showTimeoutError(CreateText.this, false, buildScenario);
        } else if (responseCode == 599) {
            ErrorManager.showInternetError(CreateText.this);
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
                ErrorManager.showAccessDenied(CreateText.this);
            } else {
                ErrorManager.showLoginExpired(CreateText.this);
            }
        } else {
            ErrorManager.show500Error(CreateText.this, false);
        }

        if (error) {
            resetText();
        }
        resetProgressLayoutVisiblity();
    }

    public void showProgressDialog(String message) {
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
     * The next screen is chosen in this order: social media when Twitter or Facebook is on, then
     * TDD, otherwise review. Each one gets the scenario under "Scenario" and request code 1.
     */
    public void continueToNext() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);

        if (buildScenario.message.twitter || buildScenario.message.facebook) {
            Intent nextIntent = new Intent(CreateText.this, CreateSocialMedia.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.tdd) {
            Intent nextIntent = new Intent(CreateText.this, CreateTDD.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else {
            Intent nextIntent = new Intent(CreateText.this, ScenarioReview.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        }

        // Clears loading, so returning to this screen allows another submit.
        resetProgressLayoutVisiblity();
    }

    private boolean checkEditTextLengths() {
        boolean error = false;

        // Whitespace-only text counts as empty.
        if (textBodyEditText.length() < 1 || textBodyEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
            textBodyEditText.setError(getString(R.string.error_field_required));
            error = true;
        } else if (textBodyEditText.length() > 8000) {
            textBodyEditText.setError(getString(R.string.error_field_length_8000));
            error = true;
        }

        return error;
    }

    private void updateTextObject() {
        buildScenario.message.textObject.smsBody = textBodyEditText.getText().toString();
    }

    /**
     * The screen asks for the body only. Sender and subject are sent empty, which ScenarioReview
     * takes as "no reply-to and subject to show".
     */
    private Sms createTextObject() {
        return new Sms("", "", textBodyEditText.getText().toString());
    }

    private String getFirstText() {
        // The text-to-speech body takes precedence over the email body, and that over the mobile
        // body. Returns an empty string when none exists.
        if (buildScenario.message.textToSpeech != null) {
            return buildScenario.message.textToSpeech.textBody;
        } else if (buildScenario.message.emailObject != null) {
            return buildScenario.message.emailObject.emailBody;
        } else if (buildScenario.message.mobileObject != null) {
            return buildScenario.message.mobileObject.mobileBody;
        }
        return "";
    }

    private void setCopyFirstTextVisibility() {
        if (buildScenario.message.textToSpeech != null) {
            copyFirstTextSwitch.setVisibility(View.VISIBLE);
        } else if (buildScenario.message.email || buildScenario.message.mobile) {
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

    @Override
    public void onBackPressed() {
        // Pending requests are cancelled before the scenario is handed back.
        if (createTextCallback != null) {
            createTextCallback.cancel();
        }

        if (updateTextCallback != null) {
            updateTextCallback.cancel();
        }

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
                if (createTextCallback != null) {
                    createTextCallback.cancel();
                }

                if (updateTextCallback != null) {
                    updateTextCallback.cancel();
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
        if (createTextCallback != null) {
            createTextCallback.cancel();
        }

        if (updateTextCallback != null) {
            updateTextCallback.cancel();
        }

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

    public void resetText() {
        // A null text object makes the next submit create rather than update.
        buildScenario.message.textObject = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(savedInstanceState);
    }
}
