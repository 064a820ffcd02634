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
import com.selnevia.coderednext.objects.Email;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email part of the message: reply-to address, subject and body.
 */
public class CreateEmail extends AppCompatActivity {
    private BuildScenario buildScenario;
    private EditText replyToEditText;
    private EditText subjectEditText;
    private EditText emailBodyEditText;
    private ProgressDialog progressDialog;
    private boolean loading = false;
    private TextView characterCount;
    private SwitchCompat copyFirstTextSwitch;
    private APIInterface apiInterface;
    private Call<ResponseBody> createEmailCallback = null;
    private Call<ResponseBody> updateEmailCallback = null;
    private boolean justChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_email);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        getBuildScenarioObject(savedInstanceState);

        replyToEditText = findViewById(R.id.editEmailReplyTo);
        subjectEditText = findViewById(R.id.editEmailSubject);
        emailBodyEditText = findViewById(R.id.editTextMessage);
        characterCount = findViewById(R.id.characterCount);
        copyFirstTextSwitch = findViewById(R.id.copyTextSwitch);

        Button nextButton = findViewById(R.id.nextButton);

        setCopyFirstTextVisibility();

        if (buildScenario.message.emailObject != null) {
            replyToEditText.setText(buildScenario.message.emailObject.emailSender);
            subjectEditText.setText(buildScenario.message.emailObject.emailSubject);
            emailBodyEditText.setText(buildScenario.message.emailObject.emailBody);
        }

        emailBodyEditText.addTextChangedListener(new TextWatcher() {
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
                    characterCount.setTextColor(ContextCompat.getColor(CreateEmail.this, R.color.red));
                } else {
                    characterCount.setText(getResources().getString(R.string.characters_remaining) + remainingLength);
                    characterCount.setTextColor(Color.BLACK);
                }

                if (charSequence.length() >= 1 && charSequence.length() < 8000) {
                    emailBodyEditText.setError(null);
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
                    emailBodyEditText.setText(getFirstText());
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

                        if (buildScenario.message.emailObject == null) {

                            showProgressDialog(getString(R.string.creating_email));
                            // Attached before the request; a failed create clears it again.
                            buildScenario.message.emailObject = createEmailObject();

                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        createEmailComponent();
                                    }
                                }, 1000L);
                            } else {
                                createEmailComponent();
                            }
                        } else {

                            showProgressDialog(getString(R.string.updating_email));
                            // Edits stay in the object if the update fails.
                            updateEmailObject();

                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateEmailComponent();
                                    }
                                }, 1000L);
                            } else {
                                updateEmailComponent();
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

    private void updateEmailComponent() {
        updateEmailCallback = apiInterface.updateEmail(buildScenario.message.messageCreated.messageId, buildScenario.message.emailObject.emailSender, buildScenario.message.emailObject.emailSubject, buildScenario.message.emailObject.emailBody);

        updateEmailCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Only 201 Created counts as success, for update and create alike.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    emailFailure(responseCode, response.errorBody(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                emailFailure(0, null, false);
            }
        });
    }

    private void createEmailComponent() {
        createEmailCallback = apiInterface.createEmail(buildScenario.message.messageCreated.messageId, buildScenario.message.emailObject.emailSender, buildScenario.message.emailObject.emailSubject, buildScenario.message.emailObject.emailBody);

        createEmailCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    emailFailure(responseCode, response.errorBody(), true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                emailFailure(0, null, true);
            }
        });
    }

    /**
     * Shows one dialog chosen by status code. When error is true, which only the create path
     * passes, it drops the unsaved email object.
     */
    private void emailFailure(int responseCode, ResponseBody responseBody, boolean error) {

        if (responseCode == 500) {
            ErrorManager.show500Error(CreateEmail.this, false);
        } else if (responseCode == 400) {
            ErrorManager.show400Error(CreateEmail.this);
        } else if (responseCode == 408) {
            ErrorManager.showTimeoutError(CreateEmail.this, false, buildScenario);
        } else if (responseCode == 599) {
            ErrorManager.showInternetError(CreateEmail.this);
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
                ErrorManager.showAccessDenied(CreateEmail.this);
            } else {
                ErrorManager.showLoginExpired(CreateEmail.this);
            }
        } else {
            ErrorManager.show500Error(CreateEmail.this, false);
        }

        if (error) {
            resetEmail();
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
     * The next screen is chosen in this order: mobile, text, social media when Twitter or
     * Facebook is on, then TDD, otherwise review. Each one gets the scenario under "Scenario" and
     * request code 1.
     */
    public void continueToNext() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);

        if (buildScenario.message.mobile) {
            Intent nextIntent = new Intent(CreateEmail.this, CreateMobile.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.text) {
            Intent nextIntent = new Intent(CreateEmail.this, CreateText.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.twitter || buildScenario.message.facebook) {
            Intent nextIntent = new Intent(CreateEmail.this, CreateSocialMedia.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.tdd) {
            Intent nextIntent = new Intent(CreateEmail.this, CreateTDD.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else {
            Intent nextIntent = new Intent(CreateEmail.this, ScenarioReview.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        }

        // Clears loading, so returning to this screen allows another submit.
        resetProgressLayoutVisiblity();
    }

    /**
     * Only the body is required; reply-to and subject may be left empty.
     */
    private boolean checkEditTextLengths() {
        boolean error = false;

        // Whitespace-only text counts as empty.
        if (emailBodyEditText.length() < 1 || emailBodyEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
            emailBodyEditText.setError(getString(R.string.error_field_required));
            error = true;
        } else if (emailBodyEditText.length() > 8000) {
            emailBodyEditText.setError(getString(R.string.error_field_length_8000));
            error = true;
        }

        return error;
    }

    private void updateEmailObject() {
        buildScenario.message.emailObject.emailSender = replyToEditText.getText().toString();
        buildScenario.message.emailObject.emailSubject = subjectEditText.getText().toString();
        buildScenario.message.emailObject.emailBody = emailBodyEditText.getText().toString();
    }

    private Email createEmailObject() {
        return new Email(replyToEditText.getText().toString(), subjectEditText.getText().toString(), emailBodyEditText.getText().toString());
    }

    private String getFirstText() {
        // Only the text-to-speech body can come before the email. Returns an empty string when
        // there is none.
        if (buildScenario.message.textToSpeech != null) {
            return buildScenario.message.textToSpeech.textBody;
        }
        return "";
    }

    private void setCopyFirstTextVisibility() {
        if (buildScenario.message.textToSpeech != null) {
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
        if (createEmailCallback != null) {
            createEmailCallback.cancel();
        }

        if (updateEmailCallback != null) {
            updateEmailCallback.cancel();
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
                if (createEmailCallback != null) {
                    createEmailCallback.cancel();
                }

                if (updateEmailCallback != null) {
                    updateEmailCallback.cancel();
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
        if (createEmailCallback != null) {
            createEmailCallback.cancel();
        }

        if (updateEmailCallback != null) {
            updateEmailCallback.cancel();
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

    public void resetEmail() {
        // A null email object makes the next submit create rather than update.
        buildScenario.message.emailObject = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(savedInstanceState);
    }
}
