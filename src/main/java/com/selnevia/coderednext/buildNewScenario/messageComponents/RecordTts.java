/*
 * Records speech from the microphone as raw 16-bit mono PCM at 8000 Hz, wraps it in a WAV file,
 * and lets the user play, pause, seek and stop the take before sending it to the server. The
 * RecordMyVoice extra picks between two flows. In one, the user names a new message, which is
 * created and then gets the audio, and the screen closes after a saved dialog. In the other, the
 * audio is uploaded or updated for the scenario's message and the next channel screen opens. The
 * isRecording flag is shared between the UI thread and a writer thread, and the calls are ordered:
 * recording() starts capture, stopRecorder() joins the writer and builds the WAV, and
 * playRecording() reads that WAV. Pending network calls are kept in fields so destroy, back and
 * home can cancel them.
 */
package com.selnevia.coderednext.buildNewScenario.messageComponents;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.sound.PcmAudioHelper;
import com.selnevia.coderednext.sound.WavAudioFormat;
import com.selnevia.coderednext.util.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows user to record their own voice to play as a message
 */
public class RecordTts extends AppCompatActivity implements View.OnClickListener {
    /**
     * Scenario being built. It is restored from saved state under "BuildScenario" or read from the
     * intent under "Scenario", handed forward under "Scenario", and returned to the caller under
     * "BuildScenario" with result code 1.
     */
    private BuildScenario buildScenario;
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private Button confirmButton;
    private ProgressDialog progressDialog;
    /**
     * Its max is set to the player's duration in milliseconds, so progress values are playback
     * positions in milliseconds.
     */
    private SeekBar seekBar;

    /**
     * Shows mm:ss: elapsed recording seconds while recording or stopped, and the playback position
     * while playing or paused.
     */
    private TextView timeCounterTextView;

    /**
     * Runs both the once-a-second recording tick and the playback progress updater on the UI
     * thread; onCreate replaces this instance with a new one.
     */
    private Handler handler = new Handler();

    /**
     * Released and set to null in onPause when playing or paused; onResume creates a new one
     * before the screen is used again.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Created anew by each recording(); the error paths set it to null only when stopping it
     * throws.
     */
    private AudioRecord audioRecord;
    /**
     * Runs writeAudioDataToFile; stopRecorder joins it so the raw file is complete before
     * conversion.
     */
    private Thread recorderThread;

    /**
     * The three call fields are kept so onDestroy, back and home can cancel whichever request is
     * pending.
     */
    private Call<Void> uploadRecordedAudioCallback;
    private Call<MessageCreated> createMessageCallback;
    private Call<Void> updateRecordedAudioCallback;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the microphone answer from the
     * storage answer.
     */
    private final int REQUEST_CODE_AUDIO = 10;
    private final int REQUEST_CODE_STORAGE = 11;

    /**
     * Raw PCM written by the writer thread; both paths are chosen in onCreate and reused, so each
     * recording replaces the previous files.
     */
    private String tempFilePath = null;
    private String wavFilePath = null;
    /**
     * WAV file built by saveWavFile; it stays null until the first recording is stopped and is
     * then the source for playback and for every upload.
     */
    private File output;
    /**
     * Volatile because the UI thread sets and clears it while the writer thread loops on it, and
     * the writer thread also clears it on I/O errors.
     */
    private volatile boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * Read from the intent's "RecordMyVoice" extra; it picks the layout, which button acts as
     * confirm, and what happens after a successful upload.
     */
    private boolean recordMyVoice = false;
    /**
     * Whole seconds of the current recording, counted by the tick in recording() and capped at
     * 150.
     */
    private int recordTime;
    /**
     * Playback position in milliseconds captured at pause, shown by playerProgressUpdater while
     * paused.
     */
    private int pausedProgress;

    /**
     * True from pause until resume or stop. It is kept separate from isPlaying, which is false
     * while paused, so stop and play can tell a paused player from an idle one.
     */
    private boolean paused = false;

    private APIInterface apiInterface;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiInterface = APIClient.getClient().create(APIInterface.class);
        // Must run before setContentView because it sets recordMyVoice, which decides the layout
        // and the confirm button id below.
        getBuildScenario(savedInstanceState);
        if(recordMyVoice) {
            setContentView(R.layout.record_my_voice);
        } else {
            setContentView(R.layout.create_message_record_now);
        }

        seekBar = findViewById(R.id.mediaSeekBar);
        recordButton = findViewById(R.id.record_button);
        playButton = findViewById(R.id.play_button);
        stopButton = findViewById(R.id.stop_button);
        pauseButton = findViewById(R.id.pause_button);
        // In My Voice mode the save button serves as confirm; onClick switches on the id, so
        // saveButton opens the name dialog and confirmButton starts the upload.
        confirmButton = findViewById(recordMyVoice ? R.id.saveButton : R.id.confirmButton);
        timeCounterTextView = findViewById(R.id.time_counter);

        recordButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        mediaPlayer = new MediaPlayer();
        handler = new Handler();

        // Asks for the microphone first; if it was refused before, a rationale dialog that cannot
        // be cancelled is shown and its OK button sends the request.
        checkAudioRecordPermission();
        // Android turns down a second request made while the first is still open, so storage is
        // asked for once the microphone is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            checkStoragePermissions();
        }

        // Uses the app's internal files directory when external storage is not mounted, otherwise
        // the music directory returned by FileHelper; the file names are the same either way.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempFilePath = getFilesDir() + File.separator + "myaudio.pcm";
            wavFilePath = getFilesDir() + File.separator + "myaudio.wav";
        } else {
            File file =  FileHelper.getExternalStorageDirectory(this, Environment.DIRECTORY_MUSIC);
            tempFilePath = file + File.separator + "myaudio.pcm";
            wavFilePath = file + File.separator + "myaudio.wav";
        }

        // Only the record button is shown at start; play, stop, pause, confirm and the seek bar
        // appear once there is a recording or playback.
        recordButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        if (!mediaPlayer.isPlaying() && isPlaying) {
            stopButton.setVisibility(View.GONE);
        }

        seekBar.setOnTouchListener(null);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; updates made by playerProgressUpdater are ignored here.
                // Progress is in milliseconds, and dragging to the end stops playback.
                if (fromUser) {
                    // For example, with a 12000 ms recording, dragging to 12000 stops the player.
                    // Dragging to 75000 on a longer one seeks there and shows 01:15, because 75
                    // seconds minus the 60 seconds of the whole minute leaves 15.
                    if (progress >= seekBar.getMax()) {
                        stopPlayer();
                    } else {
                        mediaPlayer.seekTo(progress);
                        timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(progress),
                            TimeUnit.MILLISECONDS.toSeconds(progress) - 
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress)) ));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty method
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // empty method
            }
        });
    }
    
    /**
     * Runtime permission checks only apply on API 23 and higher; below that the method does
     * nothing. The answer arrives in onRequestPermissionsResult with REQUEST_CODE_AUDIO.
     */
    private void checkAudioRecordPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.permission_title))
                        .setMessage(getString(R.string.audio_permission))
                        .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(RecordTts.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_CODE_AUDIO);
                    }
                })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_AUDIO);

            }
        }
    }
    
    /**
     * Read and write storage are requested together, so the answer carries two grant results in
     * that order, which onRequestPermissionsResult checks one by one.
     */
    private void checkStoragePermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // If permission is denied

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.permission_title))
                        .setMessage(getString(R.string.storage_permission))
                        .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(RecordTts.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_STORAGE);
                    }
                })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_STORAGE);

            }
        }
    }
    
    /**
     * A microphone refusal shows a dialog whose close button returns the scenario with result 1
     * and finishes; a grant goes on to the storage request. An empty grant array, as from an
     * interrupted request, fails the length check and is treated as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (code == REQUEST_CODE_AUDIO) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(RecordTts.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.permission_title))
                        .setMessage(getString(R.string.audio_permission_denied))
                        .setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent returnIntent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("BuildScenario", buildScenario);
                                returnIntent.putExtras(bundle);
                                setResult(1, returnIntent);
                                finish();
                            }
                        })
                        .show();
            } else {
                checkStoragePermissions();
            }
        } else if (code == REQUEST_CODE_STORAGE) {
            // Both storage permissions must be granted; either refusal or a result array of any
            // other length ends the screen the same way as a microphone refusal.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                // If permission is denied
                new AlertDialog.Builder(RecordTts.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.permission_title))
                        .setMessage(getString(R.string.storage_permission_denied))
                        .setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent returnIntent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("BuildScenario", buildScenario);
                                returnIntent.putExtras(bundle);
                                setResult(1, returnIntent);
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Saved state wins over the intent. The intent's extras are read only when nothing was
     * restored, and the scenario key differs: "BuildScenario" in saved state, "Scenario" in the
     * intent.
     */
    private void getBuildScenario(Bundle savedInstanceState){
        if(savedInstanceState != null && savedInstanceState.getSerializable("BuildScenario") != null){
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }

        if (buildScenario == null) {
            Bundle extras = getIntent().getExtras();
            // Assumes the intent carries extras; a missing bundle would throw here.
            buildScenario = (BuildScenario) extras.getSerializable("Scenario");
            recordMyVoice = extras.getBoolean("RecordMyVoice");
        }
    }

    /**
     * Dispatches on the clicked view's id; each case also sets which of the record, play, stop,
     * pause and confirm buttons are visible.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_button:
                if (hasMicrophone()) {
                    // Set before recording() so a stop tap in the same moment is routed to
                    // stopRecorder; recording() sets it again and clears it if starting fails.
                    isRecording = true;
                    recordButton.setVisibility(View.GONE);
                    // A playing recording is stopped and the player reset first, so the playback
                    // progress loop ends before capture overwrites the files.
                    if (!isPlaying) {
                        recording();
                    } else {
                        stopPlayer();
                        recording();
                    }
                } else {
                    ErrorManager.showNoMicrophoneError(this);
                }
                break;
            case R.id.stop_button:
                // Recording takes precedence; a paused player counts as playing for stop, so stop
                // also clears a paused state.
                if (isRecording) {
                    stopRecorder();
                } else if (isPlaying || paused) {
                    stopPlayer();
                }
                break;
            case R.id.play_button:
                // A paused player continues from where it was; otherwise playRecording resets the
                // player and starts from the beginning.
                if(paused){
                    resumePlayingRecording();
                } else {
                    playRecording();
                }

                break;
            case R.id.pause_button:
                if(isPlaying){
                    // The position is captured before pausing so playerProgressUpdater can show it
                    // while paused.
                    pausedProgress = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    isPlaying = false;
                    paused = true;
                }

                break;
            case R.id.confirmButton:
                // A null recordedWAVFile means this message has no audio on the server yet, so the
                // upload endpoint is used with id 0, which uploadAudio turns into the scenario's
                // message id. Otherwise the update endpoint replaces the stored audio. Both send
                // output.
                if(buildScenario.message.recordedWAVFile == null ){
                    showProgressDialog(getString(R.string.uploading_audio));
                    // When the shared HTTP client does not exist yet, okClientExist asks
                    // RetroFitAdapter to build it, and the upload is posted to run one second
                    // later instead of at once.
                    if(!okClientExist()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Back or home within the delay has closed the screen.
                                if (!isFinishing()) {
                                    uploadAudio(output, 0);
                                }
                            }
                        }, 1000);
                    } else {
                        uploadAudio(output, 0);
                    }
                } else {
                    showProgressDialog(getString(R.string.updating_audio));
                    if(!okClientExist()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    updateAudio(output);
                                }
                            }
                        }, 1000);
                    } else {
                        updateAudio(output);
                    }
                }
                break;
            case R.id.saveButton:
                showSavePopUp();
                break;
            default:
                break;

        }
    }

    /**
     * Returns false after starting client creation, so callers know to delay; true means the
     * shared client is already set.
     */
    private boolean okClientExist(){
        if(CodeNext.getInstance().okClient == null){
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        }

        return true;
    }

    /**
     * Reads the stored last name from the "Login Credentials" preferences; the default is empty,
     * so the file name then starts with a space.
     */
    private String getUserLastName(){
        SharedPreferences sharedPreferences = getSharedPreferences("Login Credentials", Context.MODE_PRIVATE);

        return  sharedPreferences.getString("LastName", "");
    }

    /**
     * Current local time as two-digit month, day, hour (24-hour), minute and second with a
     * four-digit year, in the device's default locale.
     */
    private String getCurrentDate(){
        final Calendar c = Calendar.getInstance();

        java.text.DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());

        return df.format(c.getTime());
    }

    /**
     * The field is prefilled with last name, timestamp and a default label and limited to 100
     * characters. The positive button's click handler is replaced after show(), so an empty name
     * shows an error and keeps the dialog open instead of closing it. The save button and the
     * keyboard's Done action both lead to createMessage.
     */
    private void showSavePopUp() {
        final EditText saveFileNameEditText = new EditText(RecordTts.this);
        saveFileNameEditText.setId(R.id.voice_file_edit_text);
        saveFileNameEditText.setHint(R.string.name_voice_file);
        saveFileNameEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        saveFileNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        saveFileNameEditText.setText(getUserLastName() + " " + getCurrentDate() + " " +  getString(R.string.voice_file_default_name));
        // show() is called here because the dialog's buttons only exist once it is shown, and
        // getButton below needs the positive button.
        final AlertDialog fileNameDialog = new AlertDialog.Builder(RecordTts.this)
                .setTitle(getResources().getString(R.string.name_voice_file))
                .setCancelable(false)
                .setView(saveFileNameEditText)
                .setPositiveButton(getString(R.string.action_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing here because we override this button later to change the close behaviour.
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(20,10, 20, 10);
        saveFileNameEditText.setGravity(Gravity.CENTER_VERTICAL);
        saveFileNameEditText.setLayoutParams(params);
        saveFileNameEditText.setBackgroundColor(ContextCompat.getColor(RecordTts.this, R.color.light_grey));
        saveFileNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the keyboard is posted to the field's queue so it runs once the field is
                // attached and focused inside the dialog.
                saveFileNameEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(saveFileNameEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        saveFileNameEditText.requestFocus();

        // override AlertDialog positive button to change the auto close to validate user enters text
        Button saveButton = fileNameDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = saveFileNameEditText.getText().toString();
                // Only a truly empty name is refused; a name of spaces passes and is sent as is.
                if (fileName.isEmpty()) {
                    saveFileNameEditText.requestFocus();
                    saveFileNameEditText.setError(getString(R.string.error_field_required));
                } else {
                    showProgressDialog(getString(R.string.saving_message));
                    fileNameDialog.dismiss();
                    createMessage(fileName);
                }
            }
        });

        saveFileNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String fileName = saveFileNameEditText.getText().toString();
                    if (fileName.isEmpty()) {
                        saveFileNameEditText.requestFocus();
                        saveFileNameEditText.setError(getString(R.string.error_field_required));
                    } else {
                        // auto close if user enters text
                        showProgressDialog(getString(R.string.saving_message));
                        fileNameDialog.dismiss();
                        createMessage(fileName);
                    }
                }
                // Returning false leaves the action to the default editor handling after this
                // check.
                return false;
            }
        });
        ErrorManager.setStyle(fileNameDialog, this);
    }

    /**
     * Creates a message with the given name and, on a 201 response with a body, uploads the WAV to
     * the returned id. Any other response goes to uploadFileFailure without clearing
     * recordedWAVFile. A returned id of 0 would make uploadAudio use the scenario's message id
     * instead.
     */
    private void createMessage(String fileName){
        createMessageCallback = apiInterface.createMessage(fileName);
        createMessageCallback.enqueue(new Callback<MessageCreated>() {
            @Override
            public void onResponse(Call<MessageCreated> call, Response<MessageCreated> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == HttpURLConnection.HTTP_CREATED && response.body() != null) {
                    uploadAudio(output, response.body().messageId);
                } else {
                    uploadFileFailure(statusCode, response.errorBody(), false);
                }
            }

            @Override
            public void onFailure(Call<MessageCreated> call, Throwable t) {
                // onDestroy, back and home cancel pending calls; a closed screen shows no error.
                if (call.isCanceled()) {
                    return;
                }
                call.cancel();
                ErrorManager.show500Error(RecordTts.this, false, false, buildScenario);
                removeProgressDialog();
            }
        });
    }

    /**
     * Sends the WAV as a multipart part named "audio" with type audio/x-wav to the scenario's
     * existing message. Only a 201 counts as success; the file is then recorded on the scenario
     * and the next component opens. On failure recordedWAVFile keeps its old value, so the next
     * confirm tries the update again.
     */
    private void updateAudio(final File wavFile){
        RequestBody requestBody = RequestBody.create(MediaType.parse("audio/x-wav"), wavFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("audio", wavFile.getName(), requestBody);


        updateRecordedAudioCallback = apiInterface.updateRecordedAudioMessage(buildScenario.message.messageCreated.messageId, body);
        updateRecordedAudioCallback.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == HttpURLConnection.HTTP_CREATED) {
                    buildScenario.message.recordedWAVFile = wavFile;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Scenario", buildScenario);
                    goToNextComponent(bundle);
                } else {
                    uploadFileFailure(statusCode, response.errorBody(), false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                call.cancel();
                ErrorManager.show500Error(RecordTts.this, false, false, buildScenario);
                removeProgressDialog();


            }
        });
    }

    /**
     * Maps the status code to a dialog: 500 shows a saving error, 400, 408 and 599 have their own
     * dialogs, 401 is split by the body text, and any other code gets the generic server error.
     * When initialUpload is true, recordedWAVFile is cleared so the next confirm uses the upload
     * endpoint again. The progress dialog is dismissed at the end of every branch.
     */
    private void uploadFileFailure(int statusCode, ResponseBody errBody, boolean initialUpload){
        if (statusCode == 500) {
            AlertDialog.Builder alert = new AlertDialog.Builder(RecordTts.this);
            alert.setTitle(getResources().getString(R.string.attention));
            if(statusCode == 500){
                alert.setMessage(getResources().getString(R.string.error_saving_message));
            }

            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.action_close), new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if (statusCode == 400) {
            ErrorManager.show400Error(RecordTts.this);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(RecordTts.this, false, buildScenario);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(RecordTts.this);
        } else if (statusCode == 401){
            // read the error body text to tell a missing API feature apart from an expired login
            String errorText = null;
            if (errBody != null) {
                try {
                    // string() reads and consumes the error body, so it can be read only once
                    // here.
                    errorText = errBody.string();
                } catch (IOException e) {
                    if(CodeNext.DEVELOPER_MODE) {
                        e.printStackTrace();
                    }
                }
            }
            // Only this exact sentence in the body counts as access denied; any other 401, or a
            // body that could not be read, is treated as an expired login.
            if(errorText != null && errorText.contains("Your account does not have access to the API feature.")){
                ErrorManager.showAccessDenied(RecordTts.this);
            } else {
                ErrorManager.showLoginExpired(RecordTts.this);
            }
        } else {
            ErrorManager.show500Error(RecordTts.this, false, false, buildScenario);
        }
        if(initialUpload) {
            resetWav();
        }
        removeProgressDialog();
    }

    /**
     * A messageID of 0 means use the id already on the scenario's message; createMessage passes
     * the id it just received. Success needs a 201. In My Voice mode it shows a saved dialog whose
     * close button finishes the screen; otherwise the file is stored on the scenario and the next
     * screen opens.
     */
    private void uploadAudio(final File wavFile, int messageID){
        int messageId;
        if(messageID == 0){
            messageId = buildScenario.message.messageCreated.messageId;
        } else {
            messageId = messageID;
        }
        
        RequestBody requestBody = RequestBody.create(MediaType.parse("audio/x-wav"), wavFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("audio", wavFile.getName(), requestBody);
        uploadRecordedAudioCallback = apiInterface.uploadRecordedAudioMessage(messageId, body);
        uploadRecordedAudioCallback.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {

                    int statusCode = response.code();
                    if (response.isSuccessful() && statusCode == HttpURLConnection.HTTP_CREATED) {
                        if(recordMyVoice) { // running the My Voice Feature
                            removeProgressDialog();
                            new AlertDialog.Builder(RecordTts.this)
                                    .setMessage(getString(R.string.message_saved))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            buildScenario.message.recordedWAVFile = wavFile;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Scenario", buildScenario);
                            goToNextComponent(bundle);
                        }
                    } else {
                        // initialUpload is true, so a refused first upload also clears
                        // recordedWAVFile.
                        uploadFileFailure(statusCode, response.errorBody(), true);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (call.isCanceled()) {
                        return;
                    }
                    call.cancel();
                    ErrorManager.show500Error(RecordTts.this, false, false, buildScenario);
                    // A network failure clears recordedWAVFile as well, so a retry goes through
                    // the upload endpoint and not the update endpoint.
                    resetWav();
                    removeProgressDialog();
                }
            });

    }
    /**
     * start() continues from the position where the player was paused. On failure the buttons
     * return to the idle layout and the player is stopped, or reset if stopping throws, so the
     * next play begins from a clean state.
     */
    private void resumePlayingRecording(){
        try {
            mediaPlayer.start();
            isPlaying = true;
            paused = false;
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            // Restarts the once-a-second progress loop, which ended when isPlaying was cleared at
            // pause.
            playerProgressUpdater();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            if(CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }

            isPlaying = false;
            ErrorManager.showAudioPlayError(RecordTts.this);
            recordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            try {
                if(mediaPlayer != null){
                    mediaPlayer.stop();
                }
            } catch (Exception e1) {
                if(CodeNext.DEVELOPER_MODE) {
                    e1.printStackTrace();
                }
                // stop throws in the error state; reset brings the player back to idle for the
                // next play.
                mediaPlayer.reset();
            }
        }
    }

    /**
     * One dialog instance is reused; a later call only changes its message and shows it again.
     */
    private void showProgressDialog(String message){
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(RecordTts.this);
        }
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progressDialog.show();
    }

    public void removeProgressDialog() {
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Called from the stop button, from the recording tick at 150 seconds, and from onPause.
     */
    protected void stopRecorder() {
        audioRecord.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isRecording = false;
        // isRecording is cleared before this call so the writer thread leaves its loop, and the
        // thread is waited for so its last chunk is in the file. The raw PCM in tempFilePath is
        // then wrapped into the WAV file at wavFilePath, which becomes output for playback and
        // upload.
        try {
            recorderThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared; the WAV is still built from whatever
            // was written so far.
            Thread.currentThread().interrupt();
        }
        saveWavFile(wavFilePath);
        playButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        // At the 150-second cap the tick has already shown 02:30. Otherwise the label is updated
        // to recordTime, which is one ahead of the last tick's display. For example, the tick that
        // showed 00:07 left recordTime at 8, so stopping then shows 00:08.
        if (recordTime < 150){
            timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(recordTime),
                recordTime - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(recordTime))));
        }
    }

    /**
     * Wraps the raw PCM in a WAV container and points output at the result. The header values must
     * match the capture settings in recording(); otherwise playback would run at the wrong speed
     * or pitch.
     */
    private void saveWavFile(String outputFilename) {
        output = new File(outputFilename);
        File inputFile = new File(tempFilePath);
        try {
            output.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 8000 Hz, 16 bits per sample, one channel, the same as the AudioRecord created in
        // recording().
        WavAudioFormat wavFormat = WavAudioFormat.wavFormat(8000,
                16,1);
        try {
            PcmAudioHelper.convertRawToWav(wavFormat, inputFile, output);
        } catch (IOException e) {
            if(CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stop() followed by reset() returns the player to the idle state, which playRecording needs
     * before it can set the data source again. The label goes back to the recorded length.
     */
    protected void stopPlayer() {
        isPlaying = false;
        paused = false;
        mediaPlayer.stop();
        mediaPlayer.reset();
        stopButton.setVisibility(View.GONE);
        seekBar.setProgress(0);
        seekBar.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(recordTime),
            recordTime - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(recordTime))));
    }

    /**
     * Captures from the microphone at 8000 Hz, mono, 16-bit, with a 2048-byte buffer. The writer
     * thread reads 1024 samples at a time, which is 128 ms of audio per read. Any exception while
     * setting up leaves isRecording false and restores the idle buttons through
     * showAudioRecordError.
     */
    protected void recording() {
        try {
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 2048);
            // Reset before the tick starts so each recording counts from zero.
            recordTime = 0;
            isRecording = true;
            audioRecord.startRecording();
            // Keeps the screen on while recording; stopRecorder or removeScreenStayOn clears the
            // flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recorderThread = new Thread(new Runnable() {
                public void run() {
                    writeAudioDataToFile();
                }
            }, "AudioRecorder Thread");
            recorderThread.start();
            // Ticks once a second on the UI thread. It shows the elapsed time before incrementing
            // it, so the first tick shows 00:00. At 150 seconds it shows 02:30 and stops the
            // recorder. The chain ends as soon as isRecording is false; a tick still pending from a
            // recording stopped within the last second is dropped so only this chain runs.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRecording) {
                        if(recordTime >= 150){
                            timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(recordTime),
                                recordTime - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(recordTime))));
                            stopRecorder();
                        } else {
                            timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(recordTime),
                                    recordTime - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(recordTime))));
                            recordTime += 1;
                            handler.postDelayed(this, 1000);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if(CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }

            showAudioRecordError();
            isRecording = false;
            if(audioRecord != null){
                try {
                    audioRecord.stop();
                } catch (Exception e1){
                    if(CodeNext.DEVELOPER_MODE) {
                        e1.printStackTrace();
                    }
                    audioRecord = null;
                }
            }
            removeScreenStayOn();
        }
    }

    /**
     * Writes audio data from microphone to a raw audio file
     */
    private void writeAudioDataToFile() {
        // Read 1024 samples (2048 bytes) at a time
        short sData[] = new short[1024];

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(tempFilePath);
        } catch (FileNotFoundException e) {
            if(CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }
            showAudioRecordError();
            isRecording = false;
            if(audioRecord != null){
                try {
                    audioRecord.stop();
                } catch (Exception e1){
                    if(CodeNext.DEVELOPER_MODE) {
                        e1.printStackTrace();
                    }
                    audioRecord = null;
                }
            }
            removeScreenStayOn();
        }

        // keeps looping during the entire recording phase, until isRecording is cleared
        while (isRecording) {
            if(audioRecord != null){
                // read blocks until it has filled the buffer or the recorder is stopped. Since
                // short2byte zeroes the array after each copy, samples it does not overwrite are
                // written as silence.
                audioRecord.read(sData, 0, 1024);
            }

            byte bData[] = null;
            try {
                bData = short2byte(sData);

                if(os != null){
                    // Always writes 2048 bytes, the full 1024 samples of the converted buffer.
                    os.write(bData, 0, 2048);
                }
            } catch (IOException e) {
                if(CodeNext.DEVELOPER_MODE) {
                    e.printStackTrace();
                }
                showAudioRecordError();
                isRecording = false;
                if(audioRecord != null){
                    try {
                        audioRecord.stop();
                    } catch (Exception e1){
                        if(CodeNext.DEVELOPER_MODE) {
                            e1.printStackTrace();
                        }
                        audioRecord = null;
                    }
                }
                removeScreenStayOn();
            }
        }

        if(os != null){
            try {
                os.close();
            } catch (IOException e) {
                if(CodeNext.DEVELOPER_MODE) {
                    e.printStackTrace();
                }
                showAudioRecordError();
                isRecording = false;
                if(audioRecord != null){
                    try {
                        audioRecord.stop();
                    } catch (Exception e1){
                        if(CodeNext.DEVELOPER_MODE) {
                            e1.printStackTrace();
                        }
                        audioRecord = null;
                    }
                }
                removeScreenStayOn();
            }
        }
    }

    /**
     * Posts to the UI thread because the writer thread also calls it; it shows the error and
     * returns the buttons to the record-only layout.
     */
    private void showAudioRecordError(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ErrorManager.showAudioRecordError(RecordTts.this);
                stopButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread because window flags must be changed there and the writer thread
     * calls this too.
     */
    private void removeScreenStayOn(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Converts samples to little-endian bytes, low byte first, so the output is twice the input
     * length. For example, 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE) becomes 0xFE, 0xFF. Each
     * source sample is set to zero after it is copied.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    /**
     * Needs output to be set, and the play button first becomes visible in stopRecorder, which
     * sets it. The player is reset, pointed at the WAV and prepared synchronously. Setting the
     * seek bar max, starting playback and starting the progress loop are done in the prepared
     * listener.
     */
    protected void playRecording() {
        mediaPlayer.reset();


        try {
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(output.getPath());
            mediaPlayer.prepare();
            seekBar.setVisibility(View.VISIBLE);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is in milliseconds, which matches the units the seek handler
                    // and playerProgressUpdater use.
                    seekBar.setMax(mediaPlayer.getDuration());
                    seekBar.setVisibility(View.VISIBLE);
                    mediaPlayer.start();
                    isPlaying = true;
                    playerProgressUpdater();
                }
            });
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // On any setup failure the screen goes back to the stopped layout; stopping the player
            // may itself throw in the error state, which the reset below handles.
            isPlaying = false;
            ErrorManager.showAudioPlayError(RecordTts.this);
            recordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            try {
                if(mediaPlayer != null){
                    mediaPlayer.stop();
                }
            } catch (Exception e1) {
                if(CodeNext.DEVELOPER_MODE) {
                    e1.printStackTrace();
                }
                // stop throws in the error state; reset brings the player back to idle for the
                // next play.
                mediaPlayer.reset();
            }

        }

        if(mediaPlayer != null){
            // At the natural end only flags and buttons change. The player stays in its completed
            // state, and the next play resets it first. The label keeps the last position shown by
            // the progress loop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    stopButton.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    seekBar.setSecondaryProgress(percent);
                }
            });
        }
    }

    /**
     * Shows the current position once a second while playing, rescheduling itself through the
     * shared handler. The chain ends on the first run after isPlaying is cleared. When paused it
     * shows pausedProgress; otherwise it shows zero progress and the recorded length. For example,
     * 65000 ms shows 01:05.
     */
    private void playerProgressUpdater(){
        if(isPlaying) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress()),
                TimeUnit.MILLISECONDS.toSeconds(seekBar.getProgress()) - 
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress())) ));
        }

        if (isPlaying) {
            Runnable notification = new Runnable() {
                @Override
                public void run() {
                    playerProgressUpdater();
                }
            };
            handler.postDelayed(notification, 1000);
        } else if (paused) {
            seekBar.setProgress(pausedProgress);
            timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress()),
                TimeUnit.MILLISECONDS.toSeconds(seekBar.getProgress()) - 
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress())) ));
        } else {
            seekBar.setProgress(0);
            timeCounterTextView.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(recordTime),
                recordTime - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(recordTime))));
        }
    }

    /**
     * Leaving the screen stops and releases the player when it is playing or paused. A recording
     * in progress is stopped, so its WAV is still built, and then the recorder is released. The
     * next recording creates a new AudioRecord.
     */
    protected void onPause() {
        super.onPause();
        if (isPlaying) {
            stopPlayer();
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (isRecording) {
            stopRecorder();
            audioRecord.release();
        } else if(paused){
            stopPlayer();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A player released in onPause is made again, so play works on return.
     */
    protected void onResume() {
        super.onResume();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

    }

    /**
     * Checks the device feature only; permission is handled by the permission requests.
     */
    private Boolean hasMicrophone() {
        PackageManager pmanager = this.getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Opens the first channel screen whose flag is set, in the order email, mobile, text, social
     * (twitter or facebook), TDD, and opens the review screen when none is set. Request code 1 is
     * used, and the updated scenario comes back in onActivityResult. The progress dialog is
     * dismissed after the screen is started.
     */
    public void goToNextComponent(Bundle bundle){
        if (buildScenario.message.email) {
            Intent openEmail = new Intent(this, CreateEmail.class);
            openEmail.putExtras(bundle);
            startActivityForResult(openEmail, 1);
        } else if (buildScenario.message.mobile) {
            Intent openMobile = new Intent(this, CreateMobile.class);
            openMobile.putExtras(bundle);
            startActivityForResult(openMobile, 1);
        } else if (buildScenario.message.text) {
            Intent openText = new Intent(this, CreateText.class);
            openText.putExtras(bundle);
            startActivityForResult(openText, 1);
        } else if (buildScenario.message.twitter || buildScenario.message.facebook) {
            Intent openSocialMedia = new Intent(this, CreateSocialMedia.class);
            openSocialMedia.putExtras(bundle);
            startActivityForResult(openSocialMedia, 1);
        } else if (buildScenario.message.tdd) {
            Intent openTdd = new Intent(this, CreateTDD.class);
            openTdd.putExtras(bundle);
            startActivityForResult(openTdd, 1);
        } else {
            Intent openReview = new Intent(this, ScenarioReview.class);
            openReview.putExtras(bundle);
            startActivityForResult(openReview, 1);
        }
        removeProgressDialog();
    }

    /**
     * Cancelling the pending calls makes their onFailure return early through isCanceled. The
     * scenario is set as the result before finishing, the same as back and home do.
     */
    protected void onDestroy() {
        if (uploadRecordedAudioCallback != null) {
            uploadRecordedAudioCallback.cancel();
        }

        if (updateRecordedAudioCallback != null) {
            updateRecordedAudioCallback.cancel();
        }

        if (createMessageCallback != null) {
            createMessageCallback.cancel();
        }

        removeProgressDialog();

        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        returnIntent.putExtras(bundle);
        setResult(1, returnIntent);

        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed() {
        // Back cancels pending calls and returns the scenario with result 1, the same as the home
        // button.
        if (uploadRecordedAudioCallback != null) {
            uploadRecordedAudioCallback.cancel();
        }

        if (updateRecordedAudioCallback != null) {
            updateRecordedAudioCallback.cancel();
        }

        if (createMessageCallback != null) {
            createMessageCallback.cancel();
        }
        
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        returnIntent.putExtras(bundle);
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up button behaves like back: it cancels calls, returns the scenario and
            // finishes.
            case android.R.id.home:
                if (uploadRecordedAudioCallback != null) {
                    uploadRecordedAudioCallback.cancel();
                }

                if (updateRecordedAudioCallback != null) {
                    updateRecordedAudioCallback.cancel();
                }

                if (createMessageCallback != null) {
                    createMessageCallback.cancel();
                }
                
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("BuildScenario", buildScenario);
                returnIntent.putExtras(bundle);
                setResult(1, returnIntent);
                finish();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;
            default:
                break;
        }

        // The parent still receives every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only result code 1 carries a scenario, under "BuildScenario"; the data and its extras are
     * assumed present in that case.
     */
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        // if another screen was visited, the BuildScenario sent to it is received back here
        if(resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clearing the stored file makes the next confirm treat the message as having no audio and use
     * the upload endpoint.
     */
    public void resetWav(){
        if(buildScenario != null && buildScenario.message != null) {
            buildScenario.message.recordedWAVFile = null;
        }
    }

    /**
     * The scenario saved here is read back by getBuildScenario under the same key.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        savedInstanceState.putSerializable("BuildScenario", buildScenario);
        super.onSaveInstanceState(savedInstanceState);
    }
}
