/*
 * Reviews a scenario being built and then launches it. On creation it takes the BuildScenario from
 * saved state or the intent, creates the scenario when it has no scenarioID or else updates it,
 * and after a 201 reply fetches audience counts that fill the summary and close the progress
 * dialog. A details row previews each message channel; when needed it first settles storage
 * permission and downloads text-to-speech audio into a WAV file. The launch button asks for a code
 * and posts the launch with auto-recall and expiration minutes. Pending calls are kept in fields
 * so back and destroy can cancel them.
 */
package com.selnevia.coderednext.buildNewScenario;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.Scenario;
import com.selnevia.coderednext.sound.PcmAudioHelper;
import com.selnevia.coderednext.sound.TConversionTool;
import com.selnevia.coderednext.sound.WavAudioFormat;
import com.selnevia.coderednext.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own spinner listener so the expiration choice can lock the auto-recall switch. The
 * BuildScenario it holds is changed in place by the create, update, counts, audio and launch
 * replies, and it is the object handed back to the caller.
 */
public class ScenarioReview extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Scenario, audience and message under review. The create reply fills its scenarioID, and
     * later replies fill its audienceCounts, wavData and recordedWAVFile. This is the object saved
     * on rotation and returned on exit.
     */
    private BuildScenario buildScenario;
    /**
     * A new player is created on every play and released by stopMediaPlayer, so between plays this
     * may hold a released player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Guards the create or update request in onCreate; setLoading(false) is called each time a
     * progress dialog is closed through resetProgressLayoutVisibility.
     */
    private boolean loading = false;
    /**
     * True while the message details are expanded. It is set by checkViewsToShow and cleared by
     * hideViews, and it decides whether a tap on the details row expands or collapses.
     */
    private boolean showing = false;
    /**
     * Lets the play button toggle between starting and stopping, and lets hideViews stop playback
     * before it hides the button.
     */
    private boolean playing = false;
    /**
     * Set when fetching details failed; hideViews then hides only the error text instead of the
     * message views.
     */
    private boolean seeDetailsError = false;
    /**
     * True once details were shown, so a later expand skips the audio download; setSeeDetailsError
     * clears it so the next expand tries again.
     */
    private boolean detailsRetrieved = false;

    private APIInterface apiInterface;
    /**
     * Outcome of the storage permission check. It decides whether downloaded audio is saved to a
     * file or the play button is disabled and greyed.
     */
    private boolean storagePermissions = false;
    /**
     * Request code that onRequestPermissionsResult matches to pick out the storage request.
     */
    private final int REQUEST_CODE_STORAGE = 11;

    /**
     * Created on first use by showProgress and reused afterwards, so only one progress dialog
     * exists per screen.
     */
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    private ProgressBar seeDetailsProgressBar;
    private ImageView seeDetailsImageView;

    private TextView errorSeeDetailsTextView;
    private TextView scenarioNameTextView;
    private TextView databaseTypeTextView;
    private TextView totalContactsTextView;
    private TextView totalPhoneCountsTextView;
    private TextView totalTextCountsTextView;
    private TextView totalEmailCountsTextView;

    private TextView messageNameTextView;
    private CardView ttsCardView;
    private TextView textToSpeechTextView;
    private TextView textToSpeechBodyTextView;
    private Button playButton;

    private TextView mobileAppHeaderTextView;
    private TextView mobileAppBodyTextView;
    private TextView mobileAppExpirationTextView;
    private CardView mobileCardView;

    private TextView textTextView;
    private TextView textSubjectTextView;
    private TextView textSenderTextView;
    private TextView textBodyTextView;
    private CardView textCardView;

    private TextView emailTextView;
    private TextView emailSenderTextView;
    private TextView emailBodyTextView;
    private TextView emailSubjectTextView;
    private CardView emailCardView;

    private TextView tddTextView;
    private TextView tddBodyTextView;
    private CardView tddCardView;

    private TextView TwitterMessageTextView;
    private TextView TwitterTextView;
    private CardView TwitterCardView;

    private TextView FacebookMessageTextView;
    private TextView FacebookTextView;
    private CardView FacebookCardView;

    private Button launchButton;
    private SwitchCompat autoRecallSwitch;

    private Spinner expirationSpinner;
    /**
     * Minutes sent with the launch. It stays 0 unless the expiration spinner is shown and an entry
     * other than the first is picked.
     */
    private int expirationMinutes = 0;

    /**
     * Each pending request is kept in one of these fields so onBackPressed and onDestroy can
     * cancel it while it is still running.
     */
    private Call<Scenario> createScenarioCallback;
    private Call<Scenario> updateScenarioCallback;
    private Call<Launch> launchScenarioCallback;
    private Call<AudienceCounts> getScenarioCountsCallback;
    private Call<Message> getTextToSpeechAudioCallback;

    /**
     * Views are bound before any request is sent because the replies write into them, which is why
     * the create or update request comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenario_review);
        // This single API interface serves all five requests: create, update, counts, audio and
        // launch.
        apiInterface = APIClient.getClient().create(APIInterface.class);
        // Must run before anything reads buildScenario, since the click listeners and requests
        // below depend on it.
        getBuildScenarioObject(savedInstanceState);

        scenarioNameTextView = findViewById(R.id.scenario_name);
        databaseTypeTextView = findViewById(R.id.database_type);

        totalContactsTextView = findViewById(R.id.total_counts);
        totalPhoneCountsTextView = findViewById(R.id.total_phone_counts);
        totalTextCountsTextView = findViewById(R.id.total_text_count);
        totalEmailCountsTextView = findViewById(R.id.total_email_counts);

        textToSpeechTextView = findViewById(R.id.textToSpeechVoiceTextView);
        textToSpeechBodyTextView = findViewById(R.id.textToSpeechVoiceBodyTextView);
        mobileAppHeaderTextView = findViewById(R.id.mobileAppHeader);
        mobileAppBodyTextView = findViewById(R.id.mobileAppBody);
        mobileAppExpirationTextView = findViewById(R.id.mobileAppExpirationTime);
        textTextView = findViewById(R.id.textTextView);
        textSubjectTextView = findViewById(R.id.textSubjectTextView);
        textSenderTextView = findViewById(R.id.textReplyToTextView);
        textBodyTextView = findViewById(R.id.textBodyTextView);
        emailTextView = findViewById(R.id.emailTextView);
        emailBodyTextView = findViewById(R.id.emailBodyTextView);
        emailSenderTextView = findViewById(R.id.emailReplyToTextView);
        emailSubjectTextView = findViewById(R.id.emailSubjectTextView);
        tddTextView = findViewById(R.id.tddTextView);
        tddBodyTextView = findViewById(R.id.tddBodyTextView);
        messageNameTextView = findViewById(R.id.messageNameTextView);
        errorSeeDetailsTextView = findViewById(R.id.error_see_details_textView);
        TwitterMessageTextView = findViewById(R.id.TwitterMessageTextView);
        FacebookMessageTextView = findViewById(R.id.FacebookMessageTextView);
        TwitterTextView = findViewById(R.id.TwitterTextView);
        FacebookTextView = findViewById(R.id.FacebookTextView);

        // The general/emergency row is shown only when at least one of those two flags is set on
        // the shared CodeNext instance.
        if (!CodeNext.getInstance().getFlag().general && !CodeNext.getInstance().getFlag().emergency) {
            RelativeLayout databaseTypeRow = findViewById(R.id.database_type_row);
            databaseTypeRow.setVisibility(View.GONE);
        }

        ttsCardView = findViewById(R.id.ttsCardView);
        emailCardView = findViewById(R.id.emailCardView);
        mobileCardView = findViewById(R.id.mobileCardView);
        textCardView = findViewById(R.id.textCardView);
        tddCardView = findViewById(R.id.tddCardView);
        TwitterCardView = findViewById(R.id.TwitterCardView);
        FacebookCardView = findViewById(R.id.FacebookCardView);

        scrollView = findViewById(R.id.singleScenarioLinearLayout);
        seeDetailsProgressBar = findViewById(R.id.see_details_progress_bar);
        playButton = findViewById(R.id.play_button);
        launchButton = findViewById(R.id.launchButton);
        launchButton.setVisibility(View.VISIBLE);
        autoRecallSwitch = findViewById(R.id.autoRecallSwitch);
        expirationSpinner = (Spinner) findViewById(R.id.expiration_minutes_spinner);
        // The expiration row appears only when the "Flags" preferences hold hasLaunchExpiration as
        // true. Otherwise the row is hidden and expirationMinutes stays 0.
        if (getLaunchExpirationShow()) {
            setupExpirationMinutesSpinner();
            expirationSpinner.setOnItemSelectedListener(this);
        } else {
            RelativeLayout row = (RelativeLayout) findViewById(R.id.expiration_minutes_row);
            row.setVisibility(View.GONE);
        }
        LinearLayout seeDetailsRow = findViewById(R.id.see_details_row);
        seeDetailsImageView = findViewById(R.id.see_details_image);
        // Tapping the details row toggles the message preview, and the showing flag picks the
        // direction.
        seeDetailsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showing) {
                    seeDetailsImageView.setImageDrawable(ContextCompat.getDrawable(ScenarioReview.this, android.R.drawable.arrow_up_float));

                    // Audio is fetched only for a text-to-speech message that has no recorded WAV
                    // and whose details were not yet retrieved. The progress bar replaces the
                    // arrow until checkViewsToShow or setSeeDetailsError restores it. Example: the
                    // first expand of such a message goes through checkStoragePermissions, while a
                    // second expand after a success goes straight to checkViewsToShow because
                    // detailsRetrieved is true.
                    if (buildScenario.message.textToSpeech != null && buildScenario.message.recordedWAVFile == null && !detailsRetrieved) {
                        seeDetailsProgressBar.setVisibility(View.VISIBLE);
                        seeDetailsImageView.setVisibility(View.GONE);
                        checkStoragePermissions();
                    } else {
                        checkViewsToShow(buildScenario);
                    }
                } else {
                    seeDetailsImageView.setImageDrawable(ContextCompat.getDrawable(ScenarioReview.this, android.R.drawable.arrow_down_float));
                    hideViews();
                }
            }
        });
        // Starts playback when idle and stops it when playing. The completion listener set in
        // playMediaPlayer also resets the flag when the clip ends on its own.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playing) {
                    playing = true;
                    playMediaPlayer();
                } else {
                    playing = false;
                    stopMediaPlayer();
                }
            }
        });
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLaunchCode();
            }
        });
        // A scenario without a scenarioID is created and one with an ID is updated. Both paths
        // open the progress dialog first and end, through getScenarioCounts or an error handler,
        // in resetProgressLayoutVisibility.
        if (!loading) {
            if (buildScenario.scenario.scenarioID == null) {
                showProgress(getResources().getString(R.string.creating_scenario));
                // When CodeNext holds no okClient yet, okClientExist starts building it and the
                // request is posted 1000 ms later on the main thread instead of being sent at
                // once.
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            createScenario();
                        }
                    }, 1000);
                } else {
                    createScenario();
                }
            } else {
                showProgress(getResources().getString(R.string.updating_scenario));
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateScenario();
                        }
                    }, 1000);
                } else {
                    updateScenario();
                }
            }
        }
    }

    /**
     * Reads hasLaunchExpiration from the private "Flags" preferences, defaulting to false when it
     * was never stored.
     */
    private boolean getLaunchExpirationShow() {
        SharedPreferences prefs = getSharedPreferences("Flags", Context.MODE_PRIVATE);
        return prefs.getBoolean("hasLaunchExpiration", false);
    }

    /**
     * Fills the spinner from the launch_expiration_times array. Its positions must line up with
     * convertSelectionToMinutes, which turns a position into minutes.
     */
    private void setupExpirationMinutesSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.launch_expiration_times));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationSpinner.setAdapter(adapter);
    }

    /**
     * Returns true when CodeNext already holds okClient. Otherwise it calls
     * RetroFitAdapter.getRetroInterface(false, this) and returns false, and every caller answers
     * that by delaying its request by 1000 ms.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        }
        return true;
    }

    /**
     * On API 23 and later both read and write storage permissions must be granted; below 23 they
     * count as granted. On every path getTextToSpeechAudio runs once the answer is known, either
     * here or in onRequestPermissionsResult.
     */
    private void checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When the system asks for a rationale, a non-cancelable dialog explains the need
                // first, and its OK button makes the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.permission_title)).setMessage(getString(R.string.storage_permission))
                            .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(ScenarioReview.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                                }
                            }).show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                }
            } else {
                //User permission is already granted.
                storagePermissions = true;
                // Permission is already held, so the audio request goes out now, or 1000 ms later
                // if okClient is still missing.
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getTextToSpeechAudio();
                        }
                    }, 1000);
                } else {
                    getTextToSpeechAudio();
                }
            }
        } else {
            //Prior to Marshmallow is granted at install.
            storagePermissions = true;
            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getTextToSpeechAudio();
                    }
                }, 1000);
            } else {
                getTextToSpeechAudio();
            }
        }
    }

    /**
     * Audio is fetched whether or not the user grants storage. Only storagePermissions differs,
     * and it later decides between saving the WAV and disabling the play button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE) {
            // Success needs exactly two results, both granted. An empty array, which Android
            // delivers when the request is interrupted, lands in the denied branch.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted.
                storagePermissions = true;
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getTextToSpeechAudio();
                        }
                    }, 1000);
                } else {
                    getTextToSpeechAudio();
                }
            } else {
                storagePermissions = false;
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getTextToSpeechAudio();
                        }
                    }, 1000);
                } else {
                    getTextToSpeechAudio();
                }
            }
        }
    }

    /**
     * Downloads the message audio by messageId and, on success, hands control to checkViewsToShow.
     * Failures go to setSeeDetailsError, except a 401 whose text does not name the API feature,
     * which shows the login-expired screen.
     */
    private void getTextToSpeechAudio() {
        getTextToSpeechAudioCallback = apiInterface.audioFile(buildScenario.message.messageCreated.messageId);
        getTextToSpeechAudioCallback.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                int statusCode = response.code();
                // Success needs status 200 and a body. Without storage permission the audio is not
                // stored and the play button is disabled, but the details still appear.
                if (statusCode == 200 && response.body() != null) {
                    if (storagePermissions) {
                        buildScenario.message.wavData = response.body().wavData;
                        // convertToFile returns null on any failure, and checkViewsToShow then
                        // hides the play button.
                        buildScenario.message.recordedWAVFile = convertToFile(response.body().wavData);
                    } else {
                        playButton.setEnabled(false);
                    }
                    checkViewsToShow(buildScenario);
                } else if (statusCode == 599) {
                    setSeeDetailsError(getString(R.string.no_internet_view_message));
                } else if (statusCode == 401) {
                    // A 401 counts as access denied only when the error text contains the
                    // API-feature sentence. A missing body, stream or text, or any other text, is
                    // treated as an expired login.
                    if (response.errorBody() == null || response.errorBody().byteStream() == null ||
                            ErrorManager.errorText(response.errorBody()) == null ||
                            !ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        ErrorManager.showLoginExpired(ScenarioReview.this);
                    } else {
                        setSeeDetailsError(getString(R.string.error_access_denied));
                    }
                } else if (statusCode == 404) {
                    setSeeDetailsError(getString(R.string.message_no_component));
                } else if (statusCode == 408) {
                    setSeeDetailsError(getString(R.string.error_timeout));
                } else if (statusCode == 500) {
                    setSeeDetailsError(getString(R.string.error_message));
                } else {
                    setSeeDetailsError(getString(R.string.error_message));
                }
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                call.cancel();
                setSeeDetailsError(getString(R.string.error_message));
            }
        });
    }

    /**
     * Turns the Base64 audio from the server into a playable WAV file. It decodes the text, passes
     * the bytes through TConversionTool.ulaw2pcm8, writes the result to temp_in.pcm, then has
     * PcmAudioHelper wrap it into temp_out.wav with the format arguments 8000, 8, 1. The file
     * names are fixed, so each call overwrites the files from the previous one.
     */
    private File convertToFile(String wavString) {
        File audioFile = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into a null result.
            byte[] byteData = Base64.decode(wavString, Base64.DEFAULT);
            byte[] pcmData =  TConversionTool.ulaw2pcm8(byteData, 0, byteData.length, false);
            //check if there is external storage
            // get external directory if available
            // else save audio to private directory
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File outDir = FileHelper.getExternalStorageDirectory(this, Environment.DIRECTORY_MUSIC);
                File inputTempAudioFile = new File(outDir + File.separator + "temp_in.pcm");
                inputTempAudioFile.createNewFile();
                // If the temp file cannot be created here, audioFile stays null, which the caller
                // treats as no audio.
                if (inputTempAudioFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(inputTempAudioFile);
                    fos.write(pcmData);
                    fos.close();
                    audioFile = new File(outDir + File.separator + "temp_out.wav");
                    inputTempAudioFile.createNewFile();
                    if (inputTempAudioFile.exists()) {
                        PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), inputTempAudioFile, audioFile);
                    }
                    // deleteOnExit only takes effect when the VM exits normally, so the files stay
                    // in place between plays on this screen.
                    inputTempAudioFile.deleteOnExit();
                    audioFile.deleteOnExit();
                }
            } else {
                // Unlike the external branch, this branch assigns audioFile whether or not the
                // temp file exists.
                File inputTempAudioFile = new File(getFilesDir() + File.separator + "temp_in.pcm");
                inputTempAudioFile.createNewFile();
                if (inputTempAudioFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(inputTempAudioFile);
                    fos.write(pcmData);
                    fos.close();
                }
                audioFile = new File(getFilesDir() + File.separator + "temp_out.wav");
                inputTempAudioFile.createNewFile();
                if (inputTempAudioFile.exists()) {
                    PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), inputTempAudioFile, audioFile);
                }
                inputTempAudioFile.deleteOnExit();
                audioFile.deleteOnExit();
            }
        } catch (Exception e) {
            // Any failure in decoding, writing or conversion drops the result to null, with the
            // stack trace printed only in developer mode.
            if (CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }
            audioFile = null;
        }

        return audioFile;
    }

    /**
     * Sends the edited scenario under its existing scenarioID. On 201 with a body it stores the
     * returned ID and moves on to getScenarioCounts; otherwise scenarioFailure maps the status. A
     * transport failure is passed on as status 0.
     */
    private void updateScenario() {
        int selectedAudience;
        // A saved audience takes priority over the audience built for this scenario, and one of
        // the two must be non-null.
        if (buildScenario.savedAudience != null) {
            selectedAudience = buildScenario.savedAudience.audienceID;
        } else {
            selectedAudience = buildScenario.audience.audienceID;
        }
        updateScenarioCallback = apiInterface.updateScenario(buildScenario.scenario.scenarioID, buildScenario.scenario.scenarioName, selectedAudience, buildScenario.message.messageCreated.messageId, buildScenario.scenario.emergency);
        updateScenarioCallback.enqueue(new Callback<Scenario>() {
            @Override
            public void onResponse(Call<Scenario> call, Response<Scenario> response) {
                int statusCode = response.code();
                // Only 201 counts as success here. A 200 or any other code goes to
                // scenarioFailure.
                if (statusCode == 201 && response.body() != null) {
                    buildScenario.scenario.scenarioID = response.body().scenarioID;
                    if (!okClientExist()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                getScenarioCounts();
                            }
                        }, 1000);
                    } else {
                        getScenarioCounts();
                    }
                } else {
                    scenarioFailure(statusCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Scenario> call, Throwable t) {
                call.cancel();
                scenarioFailure(0, null);
            }
        });
    }

    /**
     * Same flow as updateScenario but without an ID, so the server assigns one. The returned
     * scenarioID is written into buildScenario, so a rotation, or a later visit that passes the
     * returned BuildScenario, takes the update path in onCreate.
     */
    private void createScenario() {
        int selectedAudience;
        if (buildScenario.savedAudience != null) {
            selectedAudience = buildScenario.savedAudience.audienceID;
        } else {
            selectedAudience = buildScenario.audience.audienceID;
        }
        createScenarioCallback = apiInterface.createScenario(buildScenario.scenario.scenarioName, selectedAudience, buildScenario.message.messageCreated.messageId, buildScenario.scenario.emergency);
        createScenarioCallback.enqueue(new Callback<Scenario>() {
            @Override
            public void onResponse(Call<Scenario> call, Response<Scenario> response) {
                int statusCode = response.code();
                if (statusCode == 201 && response.body() != null) {
                    buildScenario.scenario.scenarioID = response.body().scenarioID;
                    if (!okClientExist()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                getScenarioCounts();
                            }
                        }, 1000);
                    } else {
                        getScenarioCounts();
                    }
                } else {
                    scenarioFailure(statusCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Scenario> call, Throwable t) {
                call.cancel();
                scenarioFailure(0, null);
            }
        });
    }

    /**
     * Shows the ErrorManager screen for a failed create or update, then closes the progress
     * dialog. Example: 408 shows the timeout error, and status 0 from a transport failure falls to
     * the default and shows the 500 error. A 401 is split between access denied and login expired
     * by the API-feature text.
     */
    private void scenarioFailure(int statusCode, ResponseBody errorBody) {
        if (statusCode == 500) {
            ErrorManager.show500Error(ScenarioReview.this, false, true, buildScenario);
        } else if (statusCode == 400) {
            ErrorManager.show400Error(ScenarioReview.this, true, buildScenario);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(ScenarioReview.this, true, buildScenario);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(ScenarioReview.this, buildScenario);
        } else if (statusCode == 401) {
            if (errorBody == null || errorBody.byteStream() == null ||
                    ErrorManager.errorText(errorBody) == null ||
                    !ErrorManager.errorText(errorBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showLoginExpired(ScenarioReview.this);
            } else {
                ErrorManager.showAccessDenied(ScenarioReview.this, buildScenario);
            }
        } else {
            ErrorManager.show500Error(ScenarioReview.this, false, true, buildScenario);
        }
        resetProgressLayoutVisibility();
    }

    /**
     * Stops, resets and releases the player, so playMediaPlayer must build a new one for the next
     * play. Both callers check playing first, because otherwise mediaPlayer may be null or already
     * released.
     */
    protected void stopMediaPlayer() {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        playButton.setText(getResources().getString(R.string.action_play));
        playButton.setTextColor(ContextCompat.getColor(ScenarioReview.this, R.color.light_blue));
    }

    /**
     * Plays recordedWAVFile from the start in a new player. On a setup or start error it shows the
     * audio error, resets the button and the playing flag, and tries to stop the player, absorbing
     * any further exception.
     */
    private void playMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(buildScenario.message.recordedWAVFile.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setText(getResources().getString(R.string.stop_recording));
            playButton.setTextColor(Color.RED);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            if (CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }
            ErrorManager.showAudioPlayError(ScenarioReview.this);
            playButton.setText(getResources().getString(R.string.action_play));
            playButton.setTextColor(ContextCompat.getColor(ScenarioReview.this, R.color.light_blue));
            playing = false;
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            } catch (Exception e2) {
                if (CodeNext.DEVELOPER_MODE) {
                    e2.printStackTrace();
                }
            }
        }

        // The listener is attached after the try, so when a clip finishes the play label, its
        // colour and the playing flag are restored.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                playButton.setText(getResources().getString(R.string.action_play));
                playButton.setTextColor(ContextCompat.getColor(ScenarioReview.this, R.color.light_blue));
                playing = false;
            }
        });
    }

    /**
     * Collapses the details. After an error only the error text is hidden and showing is left
     * unchanged. Otherwise every channel view is hidden, and running audio is stopped first so no
     * playback continues once its button is gone.
     */
    private void hideViews() {
        if (seeDetailsError) {
            errorSeeDetailsTextView.setVisibility(View.GONE);
        } else {
            showing = false;
            messageNameTextView.setVisibility(View.GONE);
            ttsCardView.setVisibility(View.GONE);
            textToSpeechTextView.setVisibility(View.GONE);
            textToSpeechBodyTextView.setVisibility(View.GONE);
            if (playing) {
                playing = false;
                stopMediaPlayer();
            }
            playButton.setVisibility(View.GONE);
            mobileCardView.setVisibility(View.GONE);
            mobileAppHeaderTextView.setVisibility(View.GONE);
            mobileAppHeaderTextView.setVisibility(View.GONE);
            mobileAppExpirationTextView.setVisibility(View.GONE);
            textCardView.setVisibility(View.GONE);
            textTextView.setVisibility(View.GONE);
            textBodyTextView.setVisibility(View.GONE);
            textSenderTextView.setVisibility(View.GONE);
            textSubjectTextView.setVisibility(View.GONE);
            emailCardView.setVisibility(View.GONE);
            emailTextView.setVisibility(View.GONE);
            emailBodyTextView.setVisibility(View.GONE);
            emailSenderTextView.setVisibility(View.GONE);
            emailSubjectTextView.setVisibility(View.GONE);
            tddCardView.setVisibility(View.GONE);
            tddTextView.setVisibility(View.GONE);
            tddBodyTextView.setVisibility(View.GONE);
            TwitterCardView.setVisibility(View.GONE);
            TwitterMessageTextView.setVisibility(View.GONE);
            TwitterTextView.setVisibility(View.GONE);
            FacebookCardView.setVisibility(View.GONE);
            FacebookMessageTextView.setVisibility(View.GONE);
            FacebookTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the details for the given scenario, marks them retrieved, clears the error flag,
     * then shows each channel card whose object is non-null. The scroll is posted so it runs after
     * layout, when the newly visible views count toward the scroll height.
     */
    public void checkViewsToShow(BuildScenario buildScenario) {
        this.buildScenario = buildScenario;
        showing = true;
        seeDetailsError = false;
        detailsRetrieved = true;
        seeDetailsProgressBar.setVisibility(View.GONE);
        seeDetailsImageView.setImageDrawable(ContextCompat.getDrawable(ScenarioReview.this, android.R.drawable.arrow_up_float));
        seeDetailsImageView.setVisibility(View.VISIBLE);

        messageNameTextView.setText(buildScenario.message.messageCreated.messageName);
        messageNameTextView.setVisibility(View.VISIBLE);
        // The play button follows the recorded file: shown when the file exists, hidden otherwise.
        // It may still be shown greyed by the text-to-speech branch below.
        if (buildScenario.message.recordedWAVFile != null) {
            ttsCardView.setVisibility(View.VISIBLE);
            textToSpeechTextView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
        if (buildScenario.message.textToSpeech != null) {
            ttsCardView.setVisibility(View.VISIBLE);
            textToSpeechTextView.setVisibility(View.VISIBLE);
            textToSpeechBodyTextView.setVisibility(View.VISIBLE);
            textToSpeechBodyTextView.setText(buildScenario.message.textToSpeech.textBody);
            // Without storage permission the button is shown in grey; on that path
            // getTextToSpeechAudio has already disabled it.
            if (!storagePermissions) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setTextColor(ContextCompat.getColor(ScenarioReview.this, R.color.primary_dark_grey));
            }
        }
        if (buildScenario.message.mobileObject != null) {
            mobileCardView.setVisibility(View.VISIBLE);
            mobileAppHeaderTextView.setVisibility(View.VISIBLE);
            mobileAppBodyTextView.setVisibility(View.VISIBLE);
            mobileAppExpirationTextView.setVisibility(View.VISIBLE);
            mobileAppBodyTextView.setText(buildScenario.message.mobileObject.mobileBody);
            // The expiration line is the expiration_time label, a space and the getHourTime text,
            // so expirationTime must be a numeric string.
            String expiration = getString(R.string.expiration_time) + " " + getHourTime(buildScenario.message.mobileObject.expirationTime);
            mobileAppExpirationTextView.setText(expiration);
        }
        if (buildScenario.message.textObject != null) {
            textCardView.setVisibility(View.VISIBLE);
            textTextView.setVisibility(View.VISIBLE);
            textBodyTextView.setVisibility(View.VISIBLE);
            // Sender and subject lines appear only if both are non-null and at least one is
            // non-empty. Example: sender "" with subject "Alert" shows both lines, and the sender
            // line is just the reply_to label followed by a space.
            if (buildScenario.message.textObject.smsSender != null && buildScenario.message.textObject.smsSubject != null
                    && (!buildScenario.message.textObject.smsSender.equalsIgnoreCase("") || !buildScenario.message.textObject.smsSubject.equalsIgnoreCase(""))) {
                textSenderTextView.setVisibility(View.VISIBLE);
                textSubjectTextView.setVisibility(View.VISIBLE);
                String sender = getResources().getString(R.string.reply_to) + " " + buildScenario.message.textObject.smsSender;
                textSenderTextView.setText(sender);
                String subject = getResources().getString(R.string.subject) + " " + buildScenario.message.textObject.smsSubject;
                textSubjectTextView.setText(subject);
            }
            textBodyTextView.setText(buildScenario.message.textObject.smsBody);
        }
        if (buildScenario.message.emailObject != null) {
            emailCardView.setVisibility(View.VISIBLE);
            emailTextView.setVisibility(View.VISIBLE);
            emailBodyTextView.setVisibility(View.VISIBLE);
            emailSubjectTextView.setVisibility(View.VISIBLE);
            emailSenderTextView.setVisibility(View.VISIBLE);
            emailBodyTextView.setText(buildScenario.message.emailObject.emailBody);
            String sender = getResources().getString(R.string.reply_to) + " " + buildScenario.message.emailObject.emailSender;
            emailSenderTextView.setText(sender);
            String subject = getResources().getString(R.string.subject) + " " + buildScenario.message.emailObject.emailSubject;
            emailSubjectTextView.setText(subject);
        }
        if (buildScenario.message.tddObject != null) {
            tddCardView.setVisibility(View.VISIBLE);
            tddTextView.setVisibility(View.VISIBLE);
            tddBodyTextView.setVisibility(View.VISIBLE);
            tddBodyTextView.setText(buildScenario.message.tddObject.tddText);
        }
        // Social channels need both their object and their enabled flag; an object alone shows
        // nothing.
        if (buildScenario.message.twitterObject != null) {
            if (buildScenario.message.twitter) {
                TwitterCardView.setVisibility(View.VISIBLE);
                TwitterMessageTextView.setVisibility(View.VISIBLE);
                TwitterTextView.setVisibility(View.VISIBLE);
                if (buildScenario.message.twitter) {
                    TwitterTextView.setText(buildScenario.message.twitterObject.TwitterText);
                }
            }
        }
        if (buildScenario.message.fbObject != null) {
            if (buildScenario.message.facebook) {
                FacebookCardView.setVisibility(View.VISIBLE);
                FacebookMessageTextView.setVisibility(View.VISIBLE);
                FacebookTextView.setVisibility(View.VISIBLE);
                if (buildScenario.message.facebook) {
                    FacebookTextView.setText(buildScenario.message.fbObject.facebookText);
                }
            }
        }
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    // Converts the minutes number into a String for the hour
    // Returns a String with the hour for the provided minutes
    private String getHourTime(String minutes) {
        // Known values map to their label, for example 720 to twelve_hours. Any other number falls
        // back to three_hours, and a null or non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        switch (Integer.parseInt(minutes)) {
            case 60:
                return getString(R.string.one_hour);
            case 180:
                return getString(R.string.three_hours);
            case 360:
                return getString(R.string.six_hours);
            case 720:
                return getString(R.string.twelve_hours);
            case 1440:
                return getString(R.string.twentyfour_hours);
            default:
                return getString(R.string.three_hours);
        }
    }

    /**
     * One dialog is reused across calls. It is not cancelable, so only
     * resetProgressLayoutVisibility closes it.
     */
    private void showProgress(String message) {
        // Lazy creation keeps a single instance, so every later dismiss targets the dialog that
        // was shown.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(getResources().getString(R.string.one_moment));
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Common end point of every request flow. It closes the progress dialog if one was ever made,
     * shows the launch button and clears loading.
     */
    public void resetProgressLayoutVisibility() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        launchButton.setVisibility(View.VISIBLE);
        setLoading(false);
    }

    /**
     * Fills the summary from buildScenario and labels the type by the emergency flag. Counts are
     * written only when present. The progress dialog is closed in every case, since this is the
     * success end of create or update.
     */
    public void setScenarioDetails(BuildScenario buildScenario) {
        this.buildScenario = buildScenario;
        if(buildScenario.scenario != null) {
            scenarioNameTextView.setText(buildScenario.scenario.scenarioName);
            databaseTypeTextView.setText(buildScenario.scenario.emergency ? getString(R.string.action_emergency_notification) :
                    getString(R.string.action_general_notification));
        }
        if(buildScenario.scenario != null && buildScenario.scenario.audienceCounts != null) {
            totalContactsTextView.setText(buildScenario.scenario.audienceCounts.contacts);
            totalPhoneCountsTextView.setText(buildScenario.scenario.audienceCounts.phone);
            totalTextCountsTextView.setText(buildScenario.scenario.audienceCounts.sms);
            totalEmailCountsTextView.setText(buildScenario.scenario.audienceCounts.email);
        }
        resetProgressLayoutVisibility();
    }

    /**
     * Prefers the copy saved in instance state under "BuildScenario", so a recreated screen keeps
     * its scenarioID and counts. Otherwise it reads the "Scenario" extra of the starting intent.
     */
    private void getBuildScenarioObject(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        if (buildScenario == null) {
            buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
        }
    }

    /**
     * Only passes the change on to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancels each pending call so no reply lands after the screen closes. It then returns the
     * current BuildScenario, including any scenarioID the server assigned, under "BuildScenario"
     * with result code 1.
     */
    @Override
    public void onBackPressed() {
        //cancel all calls if in process
        if (createScenarioCallback != null) {
            createScenarioCallback.cancel();
            createScenarioCallback = null;
        }
        if (updateScenarioCallback != null) {
            updateScenarioCallback.cancel();
            updateScenarioCallback = null;
        }
        if (launchScenarioCallback != null) {
            launchScenarioCallback.cancel();
            launchScenarioCallback = null;
        }
        if (getScenarioCountsCallback != null) {
            getScenarioCountsCallback.cancel();
            getScenarioCountsCallback = null;
        }
        if (getTextToSpeechAudioCallback != null) {
            getTextToSpeechAudioCallback.cancel();
            getTextToSpeechAudioCallback = null;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        intent.putExtras(bundle);
        setResult(1, intent);
        finish();
    }

    /**
     * Inflates menu_home; the item handling below does not tell items apart.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Every menu item leads to ErrorManager.gotoControlCenterBack, whichever item was chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ErrorManager.gotoControlCenterBack(this);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops and releases the player, then cancels pending calls and sets the same result as
     * onBackPressed. Any exception while stopping or releasing is caught and clears the field.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            mediaPlayer = null;
            if (CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }
        }
        //cancel all calls if in process
        if (createScenarioCallback != null) {
            createScenarioCallback.cancel();
        }
        if (updateScenarioCallback != null) {
            updateScenarioCallback.cancel();
        }
        if (launchScenarioCallback != null) {
            launchScenarioCallback.cancel();
        }
        if (getScenarioCountsCallback != null) {
            getScenarioCountsCallback.cancel();
        }
        if (getTextToSpeechAudioCallback != null) {
            getTextToSpeechAudioCallback.cancel();
        }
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

    /**
     * Called with false by resetProgressLayoutVisibility whenever a request flow ends.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Asks for a masked launch code in a non-cancelable dialog. The positive button's builder
     * listener is empty and gets replaced after show(). Because of that, a tap with an empty code
     * shows an error and keeps the dialog open instead of letting the dialog close itself.
     */
    public void getLaunchCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.launch_scenario));
        builder.setCancelable(false);

        final EditText launchCodeEditText = new EditText(this);
        launchCodeEditText.setHint(R.string.action_launch_code);
        // LengthFilter(6) caps input at six characters, and TYPE_CLASS_NUMBER brings up the
        // numeric keyboard.
        launchCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        launchCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        launchCodeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        builder.setView(launchCodeEditText);
        builder.setPositiveButton(getResources().getString(R.string.action_launch), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing, will override at the show() event below
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog launchCodeDialog = builder.show();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 10, 20, 10);
        launchCodeEditText.setGravity(Gravity.CENTER_VERTICAL);
        launchCodeEditText.setLayoutParams(lp);
        launchCodeEditText.setBackgroundColor(ContextCompat.getColor(ScenarioReview.this, R.color.light_grey));
        // The keyboard request is posted so it runs after the field has focus and is attached; the
        // requestFocus call below triggers it.
        launchCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                launchCodeEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(launchCodeEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        launchCodeEditText.requestFocus();

        ErrorManager.setStyle(launchCodeDialog, this);

        // getButton returns the button only after show(), which is why the working positive
        // listener is attached here rather than in the builder.
        Button b = launchCodeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code keeps the dialog open with a required-field error. Any other code
                // is sent as typed. The auto-recall switch state is copied into the scenario
                // first, because launchScenario reads it from there.
                final String launchCode = launchCodeEditText.getText().toString();
                if (launchCode.equalsIgnoreCase("")) {
                    launchCodeEditText.requestFocus();
                    launchCodeEditText.setError(getString(R.string.error_field_required));
                } else {
                    buildScenario.scenario.autoRecall = autoRecallSwitch.isChecked();
                    if (!okClientExist()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                launchScenario(launchCode);
                            }
                        }, 1000);
                    } else {
                        launchScenario(launchCode);
                    }
                    // The progress dialog opens after the launch is queued or scheduled.
                    // resetProgressLayoutVisibility in the launch callbacks closes it.
                    showProgress(getResources().getString(R.string.launching_scenario));
                    launchCodeDialog.dismiss();
                }
            }
        });
        // The keyboard Done action runs the same check and launch as the positive button.
        // Returning false leaves the input method's own handling in place.
        launchCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    final String launchCode = launchCodeEditText.getText().toString();
                    if (launchCode.equalsIgnoreCase("")) {
                        launchCodeEditText.requestFocus();
                        launchCodeEditText.setError(getString(R.string.error_field_required));
                    } else {
                        buildScenario.scenario.autoRecall = autoRecallSwitch.isChecked();
                        if (!okClientExist()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    launchScenario(launchCode);
                                }
                            }, 1000);
                        } else {
                            launchScenario(launchCode);
                        }
                        showProgress(getResources().getString(R.string.launching_scenario));
                        launchCodeDialog.dismiss();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Posts the launch with scenarioID, code, auto-recall and expirationMinutes. A 201 goes to
     * continueToNext with the returned launchID; any other status shows an error and closes the
     * progress dialog.
     */
    private void launchScenario(String launchCode) {
        launchScenarioCallback = apiInterface.launchScenario(buildScenario.scenario.scenarioID, launchCode, buildScenario.scenario.autoRecall, expirationMinutes);
        launchScenarioCallback.enqueue(new Callback<Launch>() {
            @Override
            public void onResponse(Call<Launch> call, Response<Launch> response) {
                int statusCode = response.code();
                if (statusCode == 201) {
                    continueToNext(response.body().launchID);
                } else {
                    // A 500 whose error text contains "timeout" is handled as a 408. Example:
                    // status 500 with text "gateway timeout" shows the launch timeout error
                    // instead of the launch error.
                    if (statusCode == 500 && response.errorBody() != null && response.errorBody().byteStream() != null &&
                            ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("timeout")) {
                        statusCode = 408;
                    }
                    // 400 and 500 show the server reason as mapped by translateReason, or the
                    // constraint error when no text can be read.
                    if (statusCode == 400 || statusCode == 500) {
                        if (response.errorBody() == null || response.errorBody().byteStream() == null ||
                                ErrorManager.errorText(response.errorBody()) == null) {
                            ErrorManager.showLaunchError(ScenarioReview.this, getString(R.string.error_constraint));
                        } else {
                            ErrorManager.showLaunchError(ScenarioReview.this, translateReason(ErrorManager.errorText(response.errorBody())));
                        }
                    } else if (statusCode == 408) {
                        ErrorManager.showLaunchTimeoutError(ScenarioReview.this);
                    } else if (statusCode == 401) {
                        if (response.errorBody() == null || response.errorBody().byteStream() == null ||
                                ErrorManager.errorText(response.errorBody()) == null ||
                                !ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                            ErrorManager.showLoginExpired(ScenarioReview.this);
                        } else {
                            ErrorManager.showLaunchError(ScenarioReview.this, getString(R.string.error_access_denied));
                        }
                    } else if (statusCode == 599) {
                        ErrorManager.showInternetError(ScenarioReview.this);
                    } else {
                        ErrorManager.show500Error(ScenarioReview.this, false);
                    }
                    // Every non-201 path closes the progress dialog opened by getLaunchCode.
                    resetProgressLayoutVisibility();
                }
            }

            @Override
            public void onFailure(Call<Launch> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(ScenarioReview.this, false);
                resetProgressLayoutVisibility();
            }
        });
    }

    /**
     * Maps a launch error text to a localized message using the first known sentence it contains,
     * checked in this order. Text that matches none gets the fixed English internal-error sentence
     * rather than a string resource.
     */
    private String translateReason(String errorString) {
        if (errorString.contains("Invalid ScenarioID. Try again. If error persists, contact support.")) {
            return getString(R.string.error_invalid_scenario_id);
        } else if (errorString.contains("Missing LaunchCode. Try again. If error persists, contact support.")) {
            return getString(R.string.error_missing_launchcode);
        } else if (errorString.contains("Invalid LaunchCode format. Try again. If error persists, contact support.")) {
            return getString(R.string.error_invalid_launchcode);
        } else if (errorString.contains("Invalid user LaunchCode.")) {
            return getString(R.string.error_invalid_user_launchcode);
        } else if (errorString.contains("The launch service reports unspecified data is missing or invalid. Try again. If error persists, contact support.")) {
            return getString(R.string.error_missing_or_invalid_launch);
        } else if (errorString.contains("The launch service reports your UserID does not have access to this Scenario. If you believe this message is incorrect, please contact support.")) {
            return getString(R.string.error_access_denied_launch);
        } else if (errorString.contains("Your account does not have access to this feature. If you believe you should have access, please contact your Operations Specialist.")) {
            return getString(R.string.error_access_denied);
        } else if (errorString.contains("An internal error occurred. Try again. If error persists, contact support.")) {
            return getString(R.string.error_message);
        }
        return "An internal error occurred. Try again. If error persists, contact support.";
    }

    /**
     * Hands the launch ID and the scenario to LaunchComplete under "Launch ID" and "Scenario",
     * starts it with request code 1, and closes the progress dialog left open by getLaunchCode.
     */
    public void continueToNext(int launchId) {
        Bundle bundle = new Bundle();
        bundle.putInt("Launch ID", launchId);
        bundle.putSerializable("Scenario", buildScenario);
        Intent intent = new Intent(ScenarioReview.this, LaunchComplete.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
        resetProgressLayoutVisibility();
    }

    /**
     * Shows a details error in place of the preview and restores the arrow. Clearing
     * detailsRetrieved lets the next expand retry the audio download.
     */
    public void setSeeDetailsError(String message) {
        seeDetailsError = true;
        detailsRetrieved = false;
        errorSeeDetailsTextView.setText(message);
        errorSeeDetailsTextView.setVisibility(View.VISIBLE);
        seeDetailsProgressBar.setVisibility(View.GONE);
        seeDetailsImageView.setImageDrawable(ContextCompat.getDrawable(ScenarioReview.this, android.R.drawable.arrow_up_float));
        seeDetailsImageView.setVisibility(View.VISIBLE);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Fetches audience counts for the scenarioID set by create or update. On 200 they are stored
     * and setScenarioDetails fills the summary and closes the dialog. Other statuses get the same
     * 500-to-timeout rewrite as launchScenario, and here a 401 always means access denied.
     */
    public void getScenarioCounts() {
        getScenarioCountsCallback = apiInterface.scenarioCounts(buildScenario.scenario.scenarioID);
        getScenarioCountsCallback.enqueue(new Callback<AudienceCounts>() {
            @Override
            public void onResponse(Call<AudienceCounts> call, Response<AudienceCounts> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // Storing the counts on the scenario lets onSaveInstanceState and the returned
                    // result carry them.
                    buildScenario.scenario.audienceCounts = response.body();
                    setScenarioDetails(buildScenario);
                } else {
                    if (statusCode == 500 && response.errorBody() != null && response.errorBody().byteStream() != null &&
                            ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("timeout")) {
                        statusCode = 408;
                    }

                    if (statusCode == 599) {
                        ErrorManager.showInternetError(ScenarioReview.this, buildScenario);
                    } else if (statusCode == 404) {
                        ErrorManager.showNoCounts(ScenarioReview.this, true, buildScenario);
                    } else if (statusCode == 401) {
                        ErrorManager.showAccessDenied(ScenarioReview.this, buildScenario);
                    } else if (statusCode == 408) {
                        ErrorManager.showRecapTimeoutError(ScenarioReview.this, true, buildScenario);
                    } else if (statusCode == 500) {
                        ErrorManager.show500Error(ScenarioReview.this, false, true, buildScenario);
                    } else {
                        ErrorManager.show500Error(ScenarioReview.this, false, true, buildScenario);
                    }
                    // Every error path closes the progress dialog opened in onCreate.
                    resetProgressLayoutVisibility();
                }
            }

            @Override
            public void onFailure(Call<AudienceCounts> call, Throwable t) {
                call.cancel();
                ErrorManager.show500Error(ScenarioReview.this, false, true, buildScenario);
                resetProgressLayoutVisibility();
            }
        });
    }

    /**
     * Saves under the key that getBuildScenarioObject reads first, so a recreated screen keeps
     * what was built and fetched.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("BuildScenario", buildScenario);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Any expiration other than the first entry turns auto-recall off and locks it; picking the
     * first entry unlocks it without checking it again. Example: position 4 unchecks and disables
     * the switch and sets expirationMinutes to 60.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0) {
            autoRecallSwitch.setChecked(false);
            autoRecallSwitch.setEnabled(false);
        } else {
            autoRecallSwitch.setEnabled(true);
        }
        expirationMinutes = convertSelectionToMinutes(position);
    }

    /**
     * Positions 0 to 12 give 0 to 180 minutes in steps of 15; positions 13 to 21 give 240 to 720
     * in steps of 60. Example: position 13 returns 240.
     */
    private int convertSelectionToMinutes(int pos) {
        switch (pos) {
            case 0:
                return 0;
            case 1:
                return 15;
            case 2:
                return 30;
            case 3:
                return 45;
            case 4:
                return 60;
            case 5:
                return 75;
            case 6:
                return 90;
            case 7:
                return 105;
            case 8:
                return 120;
            case 9:
                return 135;
            case 10:
                return 150;
            case 11:
                return 165;
            case 12:
                return 180;
            case 13:
                return 240;
            case 14:
                return 300;
            case 15:
                return 360;
            case 16:
                return 420;
            case 17:
                return 480;
            case 18:
                return 540;
            case 19:
                return 600;
            case 20:
                return 660;
            case 21:
                return 720;
        }
        // A position without a mapping resets the spinner to the first entry and yields 0.
        expirationSpinner.setSelection(0);
        return 0;
    }

    /**
     * When nothing is selected, expirationMinutes and the switch keep their current state.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
