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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Tts;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Text-to-speech part of the voice channel: the text to be read out and the voice reading it.
 */
public class CreateTTS extends AppCompatActivity {
    private BuildScenario buildScenario;
    private EditText ttsBodyEditText;
    private ProgressDialog progressDialog;
    private boolean loading = false;
    private TextView characterCount;
    private Spinner voiceSpinner;
    private APIInterface apiInterface;
    private Call<ResponseBody> createTtsCallback = null;
    private Call<ResponseBody> updateTtsCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_message_tts);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        getBuildScenarioObject(savedInstanceState);

        ttsBodyEditText = findViewById(R.id.editTextMessage);
        characterCount = findViewById(R.id.characterCount);
        voiceSpinner = findViewById(R.id.voice_spinner);

        Button nextButton = findViewById(R.id.nextButton);

        if (buildScenario.message.textToSpeech != null) {
            ttsBodyEditText.setText(buildScenario.message.textToSpeech.textBody);
            voiceSpinner.setSelection(getVoiceSelected(buildScenario.message.textToSpeech.language));
        }

        ttsBodyEditText.addTextChangedListener(new TextWatcher() {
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
                    characterCount.setTextColor(ContextCompat.getColor(CreateTTS.this, R.color.red));
                } else {
                    characterCount.setText(getResources().getString(R.string.characters_remaining) + remainingLength);
                    characterCount.setTextColor(Color.BLACK);
                }

                if (charSequence.length() >= 1 && charSequence.length() < 8000) {
                    ttsBodyEditText.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // loading blocks a second tap while a request is pending. It is cleared in
                // resetProgressLayoutVisiblity after both success and failure.
                if (!loading) {
                    // checkEditTextLengths returns true when there is an error.
                    if (checkEditTextLengths()) {
                        return;
                    } else {
                        loading = true;

                        if (buildScenario.message.textToSpeech == null) {

                            showProgressDialog(getString(R.string.creating_tts));
                            // Attached before the request; a failed create clears it again.
                            buildScenario.message.textToSpeech = createTtsObject();

                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        createTtsComponent();
                                    }
                                }, 1000L);
                            } else {
                                createTtsComponent();
                            }
                        } else {

                            showProgressDialog(getString(R.string.updating_tts));
                            // Edits stay in the object if the update fails.
                            updateTtsObject();

                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTtsComponent();
                                    }
                                }, 1000L);
                            } else {
                                updateTtsComponent();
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

    // In Tts the field names are swapped: voice holds the language (JSON "Language") and language
    // holds the voice. So the form field "Language" gets tts.voice and "Voice" gets tts.language.

    private void updateTtsComponent() {
        updateTtsCallback = apiInterface.updateTts(buildScenario.message.messageCreated.messageId, buildScenario.message.textToSpeech.textBody, buildScenario.message.textToSpeech.voice, buildScenario.message.textToSpeech.language);

        updateTtsCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                // Only 201 Created counts as success, for update and create alike.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    ttsFailure(responseCode, response.errorBody(), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                ttsFailure(0, null, false);
            }
        });
    }

    private void createTtsComponent() {
        createTtsCallback = apiInterface.createTts(buildScenario.message.messageCreated.messageId, buildScenario.message.textToSpeech.textBody, buildScenario.message.textToSpeech.voice, buildScenario.message.textToSpeech.language);

        createTtsCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    continueToNext();
                } else {
                    ttsFailure(responseCode, response.errorBody(), true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                ttsFailure(0, null, true);
            }
        });
    }

    /**
     * Shows one dialog chosen by status code. When error is true, which only the create path
     * passes, it drops the unsaved text-to-speech object.
     */
    private void ttsFailure(int responseCode, ResponseBody responseBody, boolean error) {

        if (responseCode == 500) {
            ErrorManager.show500Error(CreateTTS.this, false);
        } else if (responseCode == 400) {
            ErrorManager.show400Error(CreateTTS.this);
        } else if (responseCode == 408) {
            ErrorManager.showTimeoutError(CreateTTS.this, false, buildScenario);
        } else if (responseCode == 599) {
            ErrorManager.showInternetError(CreateTTS.this);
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
                ErrorManager.showAccessDenied(CreateTTS.this);
            } else {
                ErrorManager.showLoginExpired(CreateTTS.this);
            }
        } else {
            ErrorManager.show500Error(CreateTTS.this, false);
        }

        if (error) {
            resetTts();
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
     * Opens the first enabled channel screen in the same order as RecordTts: email, mobile, text,
     * social media, TDD, then review. Each gets the scenario under "Scenario" and request code 1.
     */
    public void continueToNext() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);

        if (buildScenario.message.email) {
            Intent nextIntent = new Intent(CreateTTS.this, CreateEmail.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.mobile) {
            Intent nextIntent = new Intent(CreateTTS.this, CreateMobile.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.text) {
            Intent nextIntent = new Intent(CreateTTS.this, CreateText.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.twitter || buildScenario.message.facebook) {
            Intent nextIntent = new Intent(CreateTTS.this, CreateSocialMedia.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else if (buildScenario.message.tdd) {
            Intent nextIntent = new Intent(CreateTTS.this, CreateTDD.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        } else {
            Intent nextIntent = new Intent(CreateTTS.this, ScenarioReview.class);
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 1);
        }

        // Clears loading, so returning to this screen allows another submit.
        resetProgressLayoutVisiblity();
    }

    private boolean checkEditTextLengths() {
        boolean error = false;

        // Whitespace-only text counts as empty.
        if (ttsBodyEditText.length() < 1 || ttsBodyEditText.getText().toString().replaceAll("\\s+", "").length() < 1) {
            ttsBodyEditText.setError(getString(R.string.error_field_required));
            error = true;
        } else if (ttsBodyEditText.length() > 8000) {
            ttsBodyEditText.setError(getString(R.string.error_field_length_8000));
            error = true;
        }

        return error;
    }

    private void updateTtsObject() {
        buildScenario.message.textToSpeech.textBody = ttsBodyEditText.getText().toString();
        buildScenario.message.textToSpeech.language = getVoice();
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
        if ("Female".equalsIgnoreCase(voice)) {
            return 1;
        }
        return 0;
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
        if (createTtsCallback != null) {
            createTtsCallback.cancel();
        }

        if (updateTtsCallback != null) {
            updateTtsCallback.cancel();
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
                if (createTtsCallback != null) {
                    createTtsCallback.cancel();
                }

                if (updateTtsCallback != null) {
                    updateTtsCallback.cancel();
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
        if (createTtsCallback != null) {
            createTtsCallback.cancel();
        }

        if (updateTtsCallback != null) {
            updateTtsCallback.cancel();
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

    public void resetTts() {
        // A null text-to-speech object makes the next submit create rather than update.
        buildScenario.message.textToSpeech = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(savedInstanceState);
    }
}
