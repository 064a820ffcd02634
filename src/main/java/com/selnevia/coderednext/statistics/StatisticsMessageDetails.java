/*
 * Shows the message each channel sent for one launch. The Launch taken from the intent supplies
 * the ID for seven concurrent requests, and each request reveals its own card when it succeeds. A
 * blocking progress dialog stays up until all seven callbacks have reported through
 * removeProgressDialog, or until any callback sets the shared error flag. A 404 means that channel
 * has no message, so its card just stays hidden. The audio payload is base64 u-law data that
 * becomes a WAV file once storage permission is held, and the play button toggles a MediaPlayer
 * over that file.
 */
package com.selnevia.coderednext.statistics;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Email;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.MobileApp;
import com.selnevia.coderednext.objects.Sms;
import com.selnevia.coderednext.objects.StatMessage;
import com.selnevia.coderednext.objects.Wav;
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

public class StatisticsMessageDetails extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private MediaPlayer mediaPlayer;
    private Button playButton;
    private APIInterface apiInterface;
    private Launch launch;
    /**
     * WAV built from wavData by convertToFile; it stays null until storage permission is held and
     * the conversion succeeds.
     */
    private File recordedWAVFile;
    /**
     * Base64 audio from the audio response, kept so the conversion can run again in
     * onRequestPermissionsResult after a late grant.
     */
    private String wavData;
    /**
     * True while the button is in its stop state; onClick flips it, and both the completion
     * listener and the playback error path set it back to false.
     */
    private boolean playing = false;
    /**
     * Request code matched in onRequestPermissionsResult to pick out the storage request.
     */
    private final int REQUEST_CODE_STORAGE = 11;
    /**
     * Count of callbacks that have reported since the dialog was shown or last dismissed; 7 means
     * every channel has answered.
     */
    private int counter;
    /**
     * Set by any callback that hit a non-404 error or a transport failure and never cleared, so
     * once true every later callback dismisses the dialog again.
     */
    private boolean error;

    //Callbacks
    private Call<Wav> wavCallback;
    private Call<Sms> smsCallback;
    private Call<Email> emailCallback;
    private Call<StatMessage> tddCallback;
    private Call<StatMessage> tweetCallback;
    private Call<StatMessage> facebookCallback;
    private Call<MobileApp> mobileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistic_message_details);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(this);

        // Must run before the requests below, since each one reads launch.launchID; without intent
        // extras launch stays null and the first request dereferences it.
        getLaunchInfoFromBundle();

        // Shown before the requests are enqueued, so every callback that counts toward dismissing
        // it finds it in place.
        showProgressDialog();

        // The seven requests run concurrently and their callbacks arrive in any order, so the
        // counter decides when loading is over, not the order.
        getWavComponent();
        getSmsComponent();
        getEmailComponent();
        getTddComponent();
        getTwitterComponent();
        getFacebookComponent();
        getMobileComponent();
    }

    //Progress dialog stuff
    private void showProgressDialog() {
        // Reuses an existing dialog so repeated calls do not stack instances; being
        // non-cancelable, it keeps the user waiting until removeProgressDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(getString(R.string.loading_ellipsis));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    public void removeProgressDialog() {
        // Each response or failure callback calls this once. Example: six 200s and one 404 bring
        // counter to 7 and dismiss; a 401 on the first callback sets error, so the dialog closes
        // at counter 1 and the error dialog shows instead.
        counter++;
        if (counter == 7 || error) {
            // Resetting to zero restarts the count, so later callbacks after an early dismissal
            // count again from 1.
            counter = 0;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private void getWavComponent() {
        // Fetches the audio for the launch; on success the string is stored and handed to the
        // permission check, which converts it now or after the grant.
        wavCallback = apiInterface.getWavStatMessage(launch.launchID);
        wavCallback.enqueue(new Callback<Wav>() {
            @Override
            public void onResponse(@NonNull Call<Wav> call, @NonNull Response<Wav> response) {
                int statusCode = response.code();
                // Unlike the other channels, this branch also needs a non-null body, because
                // wavData feeds the base64 decoding.
                if (statusCode == 200 && response.body() != null) {
                    wavData = response.body().getWavData();
                    checkStoragePermissions();
                    CardView cardView = findViewById(R.id.ttsCardView);
                    cardView.setVisibility(View.VISIBLE);
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }

                // Runs on every branch so each response counts once toward the seven.
                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<Wav> call, @NonNull Throwable t) {
                // Transport failures land here, and so does a call cancelled while in flight; the
                // generic error dialog is shown and the flag makes the progress dialog close at
                // once.
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    private void getSmsComponent() {
        // Same status handling as the audio request; on 200 the card shows the body, and the
        // sender and subject only when they carry a real value.
        smsCallback = apiInterface.getSmsStatMessage(launch.launchID);
        smsCallback.enqueue(new Callback<Sms>() {
            @Override
            public void onResponse(@NonNull Call<Sms> call, @NonNull Response<Sms> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    CardView cardView = findViewById(R.id.textCardView);
                    cardView.setVisibility(View.VISIBLE);
                    TextView bodyTextView = findViewById(R.id.textBodyTextView);
                    bodyTextView.setText(response.body().getSmsBody());

                    TextView replyToTextView = findViewById(R.id.textReplyToTextView);
                    TextView subjectTextView = findViewById(R.id.textSubjectTextView);

                    String replyTo = response.body().getSmsSender();
                    String subject = response.body().getSmsSubject();

                    // A sender that is null, empty or the word None in any case, for example
                    // "NONE", leaves the view with its layout visibility.
                    if (replyTo != null && !replyTo.isEmpty() && !replyTo.equalsIgnoreCase("None")) {
                        replyToTextView.setText(replyTo);
                        replyToTextView.setVisibility(View.VISIBLE);
                    }

                    // The subject goes through the same filter as the sender.
                    if (subject != null && !subject.isEmpty() && !subject.equalsIgnoreCase("None")) {
                        subjectTextView.setText(subject);
                        subjectTextView.setVisibility(View.VISIBLE);
                    }
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }

                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<Sms> call, @NonNull Throwable t) {
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    private void getEmailComponent() {
        // Same status handling as the other channels.
        emailCallback = apiInterface.getEmailStatMessage(launch.launchID);
        emailCallback.enqueue(new Callback<Email>() {
            @Override
            public void onResponse(@NonNull Call<Email> call, @NonNull Response<Email> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    CardView cardView = findViewById(R.id.emailCardView);
                    cardView.setVisibility(View.VISIBLE);
                    TextView bodyTextView = findViewById(R.id.emailBodyTextView);
                    bodyTextView.setText(response.body().getEmailBody());

                    TextView replyToTextView = findViewById(R.id.emailReplyToTextView);
                    TextView subjectTextView = findViewById(R.id.emailSubjectTextView);

                    String replyTo = response.body().getEmailSender();
                    String subject = response.body().getEmailSubject();

                    // Unlike SMS, the email sender and subject are shown as returned, with no None
                    // filter, so a null value shows an empty line.
                    replyToTextView.setText(replyTo);
                    replyToTextView.setVisibility(View.VISIBLE);

                    subjectTextView.setText(subject);
                    subjectTextView.setVisibility(View.VISIBLE);
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }

                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<Email> call, @NonNull Throwable t) {
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    private void getTddComponent() {
        // Same request and status flow as the other channels; on 200 it fills the TDD card with
        // the message text.
        tddCallback = apiInterface.getTddStatMessage(launch.launchID);
        tddCallback.enqueue(new Callback<StatMessage>() {
            @Override
            public void onResponse(@NonNull Call<StatMessage> call, @NonNull Response<StatMessage> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    CardView cardView = findViewById(R.id.tddCardView);
                    cardView.setVisibility(View.VISIBLE);
                    TextView tddBodyTextView = findViewById(R.id.tddBodyTextView);
                    tddBodyTextView.setText(response.body().getText());
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }
                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<StatMessage> call, @NonNull Throwable t) {
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    private void getTwitterComponent() {
        // Same request and status flow; on 200 it fills the Twitter card with the message text.
        tweetCallback = apiInterface.getTweetStatMessage(launch.launchID);
        tweetCallback.enqueue(new Callback<StatMessage>() {
            @Override
            public void onResponse(@NonNull Call<StatMessage> call, @NonNull Response<StatMessage> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    CardView cardView = findViewById(R.id.twitterCardView);
                    cardView.setVisibility(View.VISIBLE);
                    TextView twitterBodyTextView = findViewById(R.id.twitterBodyTextView);
                    twitterBodyTextView.setText(response.body().getText());
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }
                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<StatMessage> call, @NonNull Throwable t) {
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    private void getFacebookComponent() {
        // Same request and status flow; on 200 it fills the Facebook card with the message text.
        facebookCallback = apiInterface.getFacebookStatMessage(launch.launchID);
        facebookCallback.enqueue(new Callback<StatMessage>() {
            @Override
            public void onResponse(@NonNull Call<StatMessage> call, @NonNull Response<StatMessage> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    CardView cardView = findViewById(R.id.facebookCardView);
                    cardView.setVisibility(View.VISIBLE);
                    TextView facebookBodyTextView = findViewById(R.id.facebookBodyTextView);
                    facebookBodyTextView.setText(response.body().getText());
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }
                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<StatMessage> call, @NonNull Throwable t) {
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    private void getMobileComponent() {
        // Same request and status flow; the card text comes from the mobileBody field, which is
        // read directly rather than through a getter.
        mobileCallback = apiInterface.getMobileStatMessage(launch.launchID);
        mobileCallback.enqueue(new Callback<MobileApp>() {
            @Override
            public void onResponse(@NonNull Call<MobileApp> call, @NonNull Response<MobileApp> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    CardView cardView = findViewById(R.id.mobileCardView);
                    cardView.setVisibility(View.VISIBLE);
                    TextView mobileAppBody = findViewById(R.id.mobileAppBody);
                    mobileAppBody.setText(response.body().mobileBody);
                } else if (response.errorBody() != null && response.errorBody().byteStream() != null) {
                    if (statusCode != 404) {
                        error = true;
                        showErrorMessage(response.errorBody(), statusCode);
                    }
                } else {
                    error = true;
                    showErrorMessage(response.errorBody(), statusCode);
                }
                removeProgressDialog();
            }

            @Override
            public void onFailure(@NonNull Call<MobileApp> call, @NonNull Throwable t) {
                call.cancel();
                error = true;
                ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
                removeProgressDialog();
            }
        });
    }

    //Error handling
    private void showErrorMessage(final ResponseBody errorBody, final int statusCode) {
        // Maps a failed status to one dialog: 401 inspects the body text, 599, 500 and 408 each
        // have their own dialog, and every other code falls back to the generic server error.
        if (statusCode == 401) {
            String errorText = null;
            if (errorBody != null) {
                try {
                    // string() reads and consumes the body, so it is read only here; a read
                    // failure is handled like a missing body.
                    errorText = errorBody.string();
                } catch (IOException e) {
                    errorText = null;
                }
            }
            // Only this exact account-access sentence selects the access-denied dialog; any other
            // 401, or a body that could not be read, is reported as an expired login.
            if (errorText != null
                    && errorText.contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(StatisticsMessageDetails.this, new BuildScenario());
            } else {
                ErrorManager.showLoginExpired(StatisticsMessageDetails.this);
            }
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(StatisticsMessageDetails.this, new BuildScenario());
        } else if (statusCode == 500) {
            ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(StatisticsMessageDetails.this, true, new BuildScenario());
        } else {
            ErrorManager.show500Error(StatisticsMessageDetails.this, false, true, null);
        }
    }

    //Getting launch info
    private void getLaunchInfoFromBundle() {
        // A missing bundle or a missing Launch key leaves launch null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            launch = (Launch) bundle.get("Launch");
        }
    }

    private void checkStoragePermissions() {
        // Converts at once only when both read and write storage permissions are held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            recordedWAVFile = convertToFile(wavData);
        } else {
            // With no rationale due for either permission, both are requested directly; otherwise
            // a non-cancelable explanation comes first and its OK button makes the same request.
            // Either way the conversion then happens in onRequestPermissionsResult.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
            } else {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.permission_title))
                        .setMessage(getString(R.string.storage_permission))
                        .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE) {
            // Both permissions are requested together, so success needs exactly two results and
            // both granted; a partial grant or an interrupted prompt, which returns empty results,
            // disables playback.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                recordedWAVFile = convertToFile(wavData);
                playButton.setEnabled(true);
            } else {
                playButton.setEnabled(false);
            }
        }
    }

    // Decodes the base64 u-law audio, converts it to 8-bit PCM and wraps it in a WAV file
    private File convertToFile(String wavString) {
        // Any exception, such as malformed base64 or an I/O error, makes the method return null.
        // Both storage paths reuse the fixed names temp_in.pcm and temp_out.wav, so each
        // conversion overwrites the last one.
        File file = null;
        try {
            byte[] data = Base64.decode(wavString, Base64.DEFAULT);
            byte[] converted = TConversionTool.ulaw2pcm8(data, 0, data.length, false);

            // Uses the external music directory only when external storage is mounted; otherwise
            // the same steps run in the app's private files directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File dir = FileHelper.getExternalStorageDirectory(this, Environment.DIRECTORY_MUSIC);
                String tempin = dir + File.separator + "temp_in.pcm";
                File pcm = new File(tempin);
                pcm.createNewFile();
                // If the raw file could not be created, the method gives up and returns null
                // before any WAV is made.
                if (pcm.exists()) {
                    FileOutputStream fos = new FileOutputStream(pcm);
                    fos.write(converted);
                    fos.close();
                } else {
                    return null;
                }
                String tempout = dir + File.separator + "temp_out.wav";
                file = new File(tempout);
                // wav names the same path as pcm, so this createNewFile does nothing and exists()
                // only confirms the raw file written above is still there.
                File wav = new File(tempin);
                wav.createNewFile();
                if (wav.exists()) {
                    // The WAV header declares 8000 Hz, 8 bits, mono, so each second of audio takes
                    // 8000 bytes; a 24000-byte raw file plays for 3 seconds.
                    PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), pcm, file);
                }
                // Both temporary files are marked for deletion when the virtual machine exits.
                wav.deleteOnExit();
                file.deleteOnExit();
            } else {
                // Same steps as the external branch, using the private files directory.
                File pcm = new File(getFilesDir() + File.separator + "temp_in.pcm");
                pcm.createNewFile();
                if (pcm.exists()) {
                    FileOutputStream fos = new FileOutputStream(pcm);
                    fos.write(converted);
                    fos.close();
                }
                String tempout = getFilesDir() + File.separator + "temp_out.wav";
                file = new File(tempout);
                File wav = new File(getFilesDir() + File.separator + "temp_in.pcm");
                wav.createNewFile();
                if (wav.exists()) {
                    PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), pcm, file);
                }
                wav.deleteOnExit();
                file.deleteOnExit();
            }
        } catch (Exception e) {
            if (CodeNext.DEVELOPER_MODE) e.printStackTrace();
            return null;
        }
        return file;
    }

    @Override
    public void onBackPressed() {
        // With Retrofit, a call cancelled while still in flight reports to its onFailure callback.
        cancelCallbacks();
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
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's home arrow acts like back: cancel the requests, then finish.
            case android.R.id.home:
                cancelCallbacks();
                finish();
                break;
            case R.id.action_control_center:
                // Opens the control center; the screen itself stays open.
                ErrorManager.gotoControlCenter(StatisticsMessageDetails.this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            // stop and release throw on a player that stopMediaPlayer has already released; the
            // exception is absorbed and the reference cleared.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            mediaPlayer = null;
            if (CodeNext.DEVELOPER_MODE) e.printStackTrace();
        }

        // Requests are cancelled here too, which covers exits that go neither through back nor
        // through home.
        cancelCallbacks();
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }

    private void cancelCallbacks() {
        // Each check skips a call that was never created; cancelling a call that has already
        // finished does nothing more.
        if (wavCallback != null) {
            wavCallback.cancel();
        }
        if (smsCallback != null) {
            smsCallback.cancel();
        }
        if (emailCallback != null) {
            emailCallback.cancel();
        }
        if (tddCallback != null) {
            tddCallback.cancel();
        }
        if (tweetCallback != null) {
            tweetCallback.cancel();
        }
        if (facebookCallback != null) {
            facebookCallback.cancel();
        }
        if (mobileCallback != null) {
            mobileCallback.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_button:
                // playing is set before the call so that the error path in playMediaPlayer can set
                // it back to false.
                if (!playing) {
                    playing = true;
                    playMediaPlayer();
                } else {
                    playing = false;
                    stopMediaPlayer();
                }
                break;
        }
    }

    protected void stopMediaPlayer() {
        // Needs a player from playMediaPlayer; this runs only while playing is true, which is set
        // only just before playMediaPlayer runs. After release the field still holds the
        // reference.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();

        playButton.setText(getResources().getString(R.string.action_play));
        playButton.setTextColor(ContextCompat.getColor(this, R.color.light_blue));
    }

    private void playMediaPlayer() {
        // A new player is created on every play. The previous one is released first, as a player
        // that completed or failed has not been released by stopMediaPlayer.
        if (mediaPlayer != null)
            mediaPlayer.release();
        // A fresh player per play avoids reusing one already reset or released.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setLooping(false);
            // The file is null while the storage permission is pending or after the conversion
            // failed, which ends in the error path below.
            mediaPlayer.setDataSource(recordedWAVFile.getPath());
            // prepare runs synchronously on the calling thread, so the whole file is ready before
            // start.
            mediaPlayer.prepare();
            mediaPlayer.start();

            // The button turns into a red stop control only after start has succeeded.
            playButton.setText(getResources().getString(R.string.stop_recording));
            playButton.setTextColor(Color.RED);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException | NullPointerException e) {
            // Any setup failure, such as a missing file or a null file, shows the audio error and
            // puts the button and flag back in the play state.
            if (CodeNext.DEVELOPER_MODE) e.printStackTrace();
            ErrorManager.showAudioPlayError(this);

            playButton.setText(getResources().getString(R.string.action_play));
            playButton.setTextColor(ContextCompat.getColor(this, R.color.light_blue));
            playing = false;
            try {
                if (mediaPlayer != null) {
                    // stop is tried on a player that never started; if it throws, the reference is
                    // cleared instead.
                    mediaPlayer.stop();
                }
            } catch (Exception e2) {
                mediaPlayer = null;
                if (CodeNext.DEVELOPER_MODE) e2.printStackTrace();
            }
        }

        // On completion the button goes back to play and the flag is cleared so the next click
        // starts a fresh player; nothing is updated once the activity is finishing.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (!isFinishing()) {
                    playButton.setText(getResources().getString(R.string.action_play));
                    playButton.setTextColor(ContextCompat.getColor(StatisticsMessageDetails.this, R.color.light_blue));
                    playing = false;
                }
            }
        });
    }
}
