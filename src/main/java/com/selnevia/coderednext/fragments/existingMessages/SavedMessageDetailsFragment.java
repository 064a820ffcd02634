/*
 * Shows the details of one saved message. When the view is created it starts Retrofit requests in
 * parallel, all keyed by the message id: text-to-speech text, recorded audio, SMS, email and TDD
 * always, plus mobile, Twitter and Facebook when their feature flags are on. Each callback stores
 * its result and calls setLoading, which counts down the outstanding requests; the last answer
 * lets handleResponses copy the results onto the shared BuildScenario message, and setVisibilities
 * then shows a card for each component present. The first error latches errorSet, cancels the
 * other calls and is shown inline in two-pane mode or through ErrorManager, so the details are
 * never filled in after an error. The audio arrives as Base64 text and is turned into a WAV file
 * for MediaPlayer playback; Next passes the scenario to ScenarioReview and takes an updated one
 * back in onActivityResult.
 */
package com.selnevia.coderednext.fragments.existingMessages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.Crypto;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.ScenarioReview;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Email;
import com.selnevia.coderednext.objects.Facebook;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MobileApp;
import com.selnevia.coderednext.objects.Sms;
import com.selnevia.coderednext.objects.Tdd;
import com.selnevia.coderednext.objects.Tts;
import com.selnevia.coderednext.objects.Twitter;
import com.selnevia.coderednext.sound.PcmAudioHelper;
import com.selnevia.coderednext.sound.TConversionTool;
import com.selnevia.coderednext.sound.WavAudioFormat;
import com.selnevia.coderednext.util.EventLogger;
import com.selnevia.coderednext.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The host activity must be SavedMessages, because onAttach and onViewCreated cast to it to read
 * mTwoPane. The fragment itself listens for clicks on both the Next and Play buttons, and onClick
 * tells them apart by view id.
 */
public class SavedMessageDetailsFragment extends Fragment implements View.OnClickListener{

    private Button nextButton, playButton;
    /**
     * Component results are held here until the last response arrives. A component whose request
     * ended in 404, or was never made because its flag was off, stays null and its card is hidden.
     */
    private Tts tts;
    private Sms sms;
    private Email email;
    private MobileApp mobile;
    private Twitter twitter;
    private Facebook facebook;
    private Tdd tdd;
    /**
     * The scenario whose message is shown. handleResponses writes the fetched components onto its
     * message, and this same object goes to ScenarioReview, so whatever is set on it here travels
     * with it.
     */
    private BuildScenario buildScenario;
    private TextView emailSenderTextView, emailSubjectTextView, emailBodyTextView, textBodyTextView, textSubjectTextView,
            textSenderTextView, textToSpeechBodyTextView, tddBodyTextView, mobileExpirationTextView,
            mobileBodyTextView, TwitterMessageTextView, emailTitleTextView, textTitleTextView,
            textToSpeechTitleTextView, tddTitleTextView, mobileHeaderTextView, FacebookMessageTextView,
            TwitterTextView, FacebookTextView;
    private MediaPlayer mediaPlayer;
    /**
     * playing tracks whether the Play button currently reads as Stop. errorSet is a one-way latch:
     * only the first failure is reported, and handleResponses does nothing once it is set.
     */
    private boolean playing = false, loading = false, errorSet = false;
    /**
     * Number of requests still outstanding. onViewCreated sets it to 5 for the components that are
     * always requested, each optional request raises it by one, and setLoading lowers it as each
     * answer comes in.
     */
    private int counter = 0;
    private CardView emailCardView, tddCardView, mobileCardView, ttsCardView, textCardView, TwitterCardView,
            FacebookCardView;

    private LinearLayout errorLayout, mainLayout;
    private TextView errorTextView;
    private String userName;
    private APIInterface apiInterface;
    /**
     * Each Call is kept so that cancelRequests can stop whatever is still running when an error
     * arrives or the fragment goes away.
     */
    private Call<Tts> ttsCancelableCallback;
    private Call<Message> wavCancelableCallback;
    private Call<Email> emailCancelableCallback;
    private Call<MobileApp> mobileAppCancelableCallback;
    private Call<Sms> smsCancelableCallback;
    private Call<Twitter> twitterCancelableCallback;
    private Call<Facebook> fbCancelableCallback;
    private Call<Tdd> tddCancelableCallback;
    /**
     * A Handler built with no argument binds to the looper of the thread that creates the
     * fragment, and the delayed first batch of requests runs there.
     */
    private Handler handler = new Handler();
    private View messageDetailsView, progressBarView;
    /**
     * When true, errors are drawn inside this fragment's own error layout; otherwise ErrorManager
     * shows them for the activity.
     */
    private boolean mTwoPane;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
		if (null != context) {
            // The cast throws ClassCastException if the host is any other activity.
            mTwoPane = ((SavedMessages) context).mTwoPane;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The screen is gone: the cancelled calls' failures are no error to show.
        errorSet = true;
        // Drops the delayed batch start if the fragment leaves within the first second, so no
        // requests are fired for a detached fragment.
        handler.removeCallbacksAndMessages(null);
        cancelRequests();
    }

    @Override
    public void onDestroy() {
        // If stop throws, for example on a player already released by its completion listener or
        // by stopMediaPlayer, the field is cleared and destruction still goes on to cancel the
        // requests.
        try{
            if (mediaPlayer != null){
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e){
            mediaPlayer = null;
            if (CodeNext.DEVELOPER_MODE){
                e.printStackTrace();
            }
        }
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The proxy used by every get method, built once per fragment instance.
        apiInterface = APIClient.getClient().create(APIInterface.class);
        if (CodeNext.ENABLE_APP_CENTER_ANALYTICS){
            // The user name is read and decrypted only when analytics are enabled; otherwise
            // userName stays null and every EventLogger call receives null.
            SharedPreferences sharedPreferences= getActivity().getSharedPreferences("Login Credentials", Context.MODE_PRIVATE);
            userName = sharedPreferences.getString("Username","UnKnownUser");
            if (userName != null){
                userName = Crypto.decrypt("CRYPTO_KEY_PLACEHOLDER", userName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.existing_message_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read again: a fragment brought back after a rotation attaches before the host sets it.
        mTwoPane = ((SavedMessages) getActivity()).mTwoPane;
        // This must run before the status text below, which reads the message name from
        // buildScenario.
        getBuildScenarioObject(savedInstanceState);

        if (mTwoPane) {
            ((TextView) view.findViewById(R.id.title)).setText("");
        }

        errorTextView = view.findViewById(R.id.error_text);

        TextView messageNameTextView = view.findViewById(R.id.messageNameTextView);
        textToSpeechTitleTextView = view.findViewById(R.id.textToSpeechTextView);
        textToSpeechBodyTextView = view.findViewById(R.id.textToSpeechBodyTextView);
        textTitleTextView = view.findViewById(R.id.textTextView);
        textSubjectTextView = view.findViewById(R.id.textSubjectTextView);
        textSenderTextView = view.findViewById(R.id.textReplyToTextView);
        textBodyTextView = view.findViewById(R.id.textBodyTextView);
        emailTitleTextView = view.findViewById(R.id.emailTextView);
        emailSenderTextView = view.findViewById(R.id.emailReplyToTextView);
        emailSubjectTextView = view.findViewById(R.id.emailSubjectTextView);
        emailBodyTextView = view.findViewById(R.id.emailBodyTextView);
        tddTitleTextView = view.findViewById(R.id.tddTextView);
        tddBodyTextView = view.findViewById(R.id.tddBodyTextView);
        mobileHeaderTextView = view.findViewById(R.id.mobileAppHeader);
        mobileBodyTextView = view.findViewById(R.id.mobileAppBody);
        mobileExpirationTextView = view.findViewById(R.id.mobileAppExpirationTime);
        TwitterMessageTextView = view.findViewById(R.id.TwitterMessageTextView);
        FacebookMessageTextView = view.findViewById(R.id.FacebookMessageTextView);
        TwitterTextView = view.findViewById(R.id.TwitterTextView);
        FacebookTextView = view.findViewById(R.id.FacebookTextView);
        TextView statusMessageTextView = view.findViewById(R.id.single_message_status_message);

        ttsCardView = view.findViewById(R.id.ttsCardView);
        emailCardView = view.findViewById(R.id.emailCardView);
        textCardView = view.findViewById(R.id.textCardView);
        tddCardView = view.findViewById(R.id.tddCardView);
        mobileCardView = view.findViewById(R.id.mobileCardView);
        TwitterCardView = view.findViewById(R.id.TwitterCardView);
        FacebookCardView = view.findViewById(R.id.FacebookCardView);
        nextButton = view.findViewById(R.id.nextButton);
        playButton = view.findViewById(R.id.play_button);

        errorLayout = view.findViewById(R.id.error_display);
        mainLayout = view.findViewById(R.id.singleMessageLinearLayout);

        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);


        // The progress text joins the loading string, the message name and the details string,
        // with no added spaces.
        statusMessageTextView.setText(getString(R.string.loading) + buildScenario.message.messageCreated.messageName
                + getString(R.string.details));

        messageNameTextView.setText(buildScenario.message.messageCreated.messageName);

        //Make brand new calls
        if (!loading) {
            // Five requests are always made (TTS, email, SMS, TDD, WAV). getMobile, getTwitter and
            // getFacebook each add one before any callback can run, because Retrofit delivers
            // callbacks on the main thread only after this pass returns. With all three flags on,
            // counter reaches 8, and the eighth answer releases the screen.
            counter = 5;
            // The spinner is shown before any request starts. handleResponses hides it again,
            // while an error replaces it with the error layout or an ErrorManager screen.
            showProgress(true, getActivity());
            // When no OkHttp client exists yet, okClientExist starts building one and the whole
            // batch waits 1000 ms before firing; otherwise the requests go out at once. Both
            // branches issue the same calls in the same order.
            if (!okClientExist()){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTts();
                        getEmail();
                        getSms();
                        getTdd();
                        getWav();
                        if (CodeNext.getInstance().getFlag().mobile) {
                            getMobile();
                        }
                        if (CodeNext.getInstance().getFlag().twitter) {
                            getTwitter();
                        }
                        if (CodeNext.getInstance().getFlag().facebook) {
                            getFacebook();
                        }
                    }
                }, 1000);
            } else {
                getTts();
                getEmail();
                getSms();
                getTdd();
                getWav();
                if (CodeNext.getInstance().getFlag().mobile) {
                    getMobile();
                }
                if (CodeNext.getInstance().getFlag().twitter) {
                    getTwitter();
                }
                if (CodeNext.getInstance().getFlag().facebook) {
                    getFacebook();
                }
            }
        }
    }

    //Check if retrofit is built before make calls
    private boolean okClientExist(){
        // Returns false exactly when the shared okClient is null, after asking RetroFitAdapter to
        // build the interface. The caller only delays in that case and does not check again.
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, getActivity());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike the other handlers, this one treats a 200 with an empty body as no result, so tts
     * stays null and the TTS text lines are hidden.
     */
    private void getTts(){
        EventLogger.logEvent(userName,"SMDF_TTS","Request start");
        // Every component request uses the same message id, taken from the scenario's created
        // message.
        ttsCancelableCallback = apiInterface.tts(buildScenario.message.messageCreated.messageId);
        ttsCancelableCallback.enqueue(new Callback<Tts>() {
            @Override
            public void onResponse(Call<Tts> call, retrofit2.Response<Tts> response) {
                int statusCode = response.code();
                if (statusCode == 200 && response.body() != null) {
                    tts = response.body();
                    EventLogger.logEvent(userName,"SMDF_TTS", "Success");
                } else if(statusCode == 401){
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_TTS", "Error: Your account does not have access to the API feature.");
                    } else {
                        setError(419);
                        EventLogger.logEvent(userName,"SMDF_TTS", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                    }
                } else if (statusCode != 404){
                    setError(statusCode);
                    EventLogger.logEvent(userName,"SMDF_TTS", "statusCode: "+statusCode);
                }
                // Every answer, good or bad, counts down the batch. After an error the last count
                // still reaches handleResponses, which then does nothing because errorSet is
                // latched.
                setLoading();
            }

            @Override
            public void onFailure(Call<Tts> call, Throwable t) {
                // A failure with no HTTP answer, including a call cancelled by cancelRequests, is
                // reported as 500. Once an error is already set, only the countdown has any
                // effect.
                call.cancel();
                setError(500);
                setLoading();
                EventLogger.logEvent(userName,"SMDF_TTS", "Request_Failed");
            }
        });
    }

    /**
     * Same status handling as getTts, except that a 200 stores the body even when it is null,
     * which simply hides the email card.
     */
    private void getEmail(){
        EventLogger.logEvent(userName,"SMDF_Email","Request start");
        emailCancelableCallback = apiInterface.email(buildScenario.message.messageCreated.messageId);
        emailCancelableCallback.enqueue(new Callback<Email>() {
            @Override
            public void onResponse(Call<Email> call, retrofit2.Response<Email> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    email = response.body();
                    EventLogger.logEvent(userName,"SMDF_Email", "Success");
                } else if(statusCode == 401){
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_Email", "Error: Your account does not have access to the API feature.");
                    } else {
                        setError(419);
                        EventLogger.logEvent(userName,"SMDF_Email", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                    }
                } else if (statusCode != 404){
                    setError(statusCode);
                    EventLogger.logEvent(userName,"SMDF_Email", "statusCode: "+statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<Email> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
                EventLogger.logEvent(userName,"SMDF_Email", "Request_Failed");
            }
        });
    }

    /**
     * The SMS result feeds the text card; its subject and reply-to lines are shown only when both
     * of those fields are non-empty.
     */
    private void getSms(){
        EventLogger.logEvent(userName,"SMDF_SMS","Request start");
        smsCancelableCallback = apiInterface.sms(buildScenario.message.messageCreated.messageId);
        smsCancelableCallback.enqueue(new Callback<Sms>() {
            @Override
            public void onResponse(Call<Sms> call, retrofit2.Response<Sms> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    sms = response.body();
                    EventLogger.logEvent(userName,"SMDF_SMS", "Success");
                } else if(statusCode == 401){
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_SMS", "Error: Your account does not have access to the API feature.");
                    } else {
                        setError(419);
                        EventLogger.logEvent(userName,"SMDF_SMS", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                    }
                } else if (statusCode != 404){
                    setError(statusCode);
                    EventLogger.logEvent(userName,"SMDF_SMS", "statusCode: "+statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<Sms> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
                EventLogger.logEvent(userName,"SMDF_SMS", "Request_Failed");
            }
        });
    }

    /**
     * counter is raised before the request is enqueued, so this optional request is counted only
     * when the caller's flag check actually invoked it.
     */
    private void getTwitter(){
        counter++;
            EventLogger.logEvent(userName,"SMDF_Twitter","Request start");
            twitterCancelableCallback = apiInterface.twitter(buildScenario.message.messageCreated.messageId);
            twitterCancelableCallback.enqueue(new Callback<Twitter>() {
                @Override
                public void onResponse(Call<Twitter> call, retrofit2.Response<Twitter> response) {
                    int statusCode = response.code();
                    if (statusCode == 200) {
                        twitter = response.body();
                        EventLogger.logEvent(userName,"SMDF_Twitter", "Success");
                    } else if(statusCode == 401){
                        if (response.errorBody() != null && response.errorBody().byteStream() != null
                                && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                            setError(statusCode);
                            EventLogger.logEvent(userName,"SMDF_Twitter", "Error: Your account does not have access to the API feature.");
                        } else {
                            setError(419);
                            EventLogger.logEvent(userName,"SMDF_Twitter", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                        }
                    } else if (statusCode != 404){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_Twitter", "statusCode: "+statusCode);
                    }
                    setLoading();
                }

                @Override
                public void onFailure(Call<Twitter> call, Throwable t) {
                    call.cancel();
                    setError(500);
                    setLoading();
                    EventLogger.logEvent(userName,"SMDF_Twitter", "Request_Failed");
                }
            });
    }

    /**
     * The Facebook result fills the Facebook card, and setVisibilities also marks the message as
     * having a Facebook part.
     */
    private void getFacebook(){
        counter++;
            EventLogger.logEvent(userName,"SMDF_Facebook","Request start");
            fbCancelableCallback = apiInterface.facebook(buildScenario.message.messageCreated.messageId);
            fbCancelableCallback.enqueue(new Callback<Facebook>() {
                @Override
                public void onResponse(Call<Facebook> call, retrofit2.Response<Facebook> response) {
                    int statusCode = response.code();
                    if (statusCode == 200) {
                        // Debug log of the fetched Facebook text, or null when the body is empty.
                        Log.d("Facebook:", "GET:" + (response.body() != null ? response.body().facebookText : null));
                        facebook = response.body();
                        EventLogger.logEvent(userName,"SMDF_Facebook", "Success");
                    } else if(statusCode == 401){
                        if (response.errorBody() != null && response.errorBody().byteStream() != null
                                && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                            setError(statusCode);
                            EventLogger.logEvent(userName,"SMDF_Facebook", "Error: Your account does not have access to the API feature.");
                        } else {
                            setError(419);
                            EventLogger.logEvent(userName,"SMDF_Facebook", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                        }
                    } else if (statusCode != 404){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_Facebook", "statusCode: "+statusCode);
                    }
                    setLoading();
                }

                @Override
                public void onFailure(Call<Facebook> call, Throwable t) {
                    call.cancel();
                    setError(500);
                    setLoading();
                    EventLogger.logEvent(userName,"SMDF_Facebook", "Request_Failed");
                }
            });
    }

    /**
     * The TDD text fills the TDD card; a 404 leaves that card hidden.
     */
    private void getTdd(){
        EventLogger.logEvent(userName,"SMDF_TDD","Request start");
        tddCancelableCallback = apiInterface.tdd(buildScenario.message.messageCreated.messageId);
        tddCancelableCallback.enqueue(new Callback<Tdd>() {
            @Override
            public void onResponse(Call<Tdd> call, retrofit2.Response<Tdd> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    tdd = response.body();
                    EventLogger.logEvent(userName,"SMDF_TDD", "Success");
                } else if(statusCode == 401){
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_TDD", "Error: Your account does not have access to the API feature.");
                    } else {
                        setError(419);
                        EventLogger.logEvent(userName,"SMDF_TDD", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                    }
                } else if (statusCode != 404){
                    setError(statusCode);
                    EventLogger.logEvent(userName,"SMDF_TDD", "statusCode: "+statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<Tdd> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
                EventLogger.logEvent(userName,"SMDF_TDD", "Request_Failed");
            }
        });
    }

    /**
     * The audio result is written straight onto the scenario's message rather than into a field,
     * so handleResponses does not copy it.
     */
    private void getWav(){
        EventLogger.logEvent(userName,"SMDF_WAV","Request start");
        wavCancelableCallback = apiInterface.wav(buildScenario.message.messageCreated.messageId);
        wavCancelableCallback.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, retrofit2.Response<Message> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // The Base64 text and the converted file are kept on the message. A failed
                    // conversion or an empty body leaves recordedWAVFile null, which hides the
                    // play button.
                    buildScenario.message.wavData = response.body() != null ? response.body().wavData : null;
                    // The conversion runs on the main thread inside the callback, so decoding and
                    // file writing finish before setLoading counts this answer.
                    buildScenario.message.recordedWAVFile = convertToFile(buildScenario.message.wavData);
                    EventLogger.logEvent(userName,"SMDF_WAV", "Success");
                } else if(statusCode == 401){
                    if (response.errorBody() != null && response.errorBody().byteStream() != null
                            && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_WAV", "Error: Your account does not have access to the API feature.");
                    } else {
                        setError(419);
                        EventLogger.logEvent(userName,"SMDF_WAV", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                    }
                } else if (statusCode != 404){
                    setError(statusCode);
                    EventLogger.logEvent(userName,"SMDF_WAV", "statusCode: "+statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
                EventLogger.logEvent(userName,"SMDF_WAV", "Request_Failed");
            }
        });
    }
    /**
     * Decodes the Base64 text, converts it to PCM, writes it to temp_in.pcm and wraps it into
     * temp_out.wav with PcmAudioHelper, returning the WAV file. Files go to the Music folder on
     * external storage when media is mounted, otherwise to the app's internal files folder. The
     * names are fixed, so each conversion overwrites the files of the one before. Any exception,
     * for example from a malformed Base64 string, makes it return null.
     */
    private File convertToFile(String wavData){

        File convertedFile = null;
        try {
        //wavData is Base64-encoded u-law audio; decode it and convert to 8-bit PCM
        byte[] decodedMsg = Base64.decode(wavData,Base64.DEFAULT);

        byte[] pcmInput = TConversionTool.ulaw2pcm8(decodedMsg, 0, decodedMsg.length, false);
            String root;

                // The mounted check picks the folder; both branches use the same file names and
                // the same conversion steps.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    root = String.valueOf(FileHelper.getExternalStorageDirectory(getActivity(), Environment.DIRECTORY_MUSIC));
                    final File inputFile = new File(root + File.separator + "" + "temp_in" + ".pcm");
                    inputFile.createNewFile();
                    if (inputFile.exists()) {
                        FileOutputStream inputFileStream = new FileOutputStream(inputFile);
                        inputFileStream.write(pcmInput);
                        inputFileStream.close();

                        final File outputFile = new File(root + File.separator + "" + "temp_out" + ".wav");
                        inputFile.createNewFile();
                        if (inputFile.exists()) {
                            // The raw PCM file is read and its contents are written into
                            // outputFile with the WAV format built here.
                            PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), inputFile, outputFile);
                        }
                        // deleteOnExit acts only on a normal VM shutdown, so in practice the
                        // fixed-name files are replaced by the next conversion rather than
                        // removed.
                        inputFile.deleteOnExit();
                        outputFile.deleteOnExit();
                        // The returned file is what setVisibilities checks to show the Play
                        // button, and what playMediaPlayer opens.
                        convertedFile = outputFile;
                    }
                } else {
                    // Internal app storage is used when external media is not mounted.
                    root = getActivity().getFilesDir().toString();
                    final File inputFile = new File(root + File.separator + "" + "temp_in" + ".pcm");
                    inputFile.createNewFile();
                    if (inputFile.exists()) {
                        FileOutputStream inputFileStream = new FileOutputStream(inputFile);
                        inputFileStream.write(pcmInput);
                        inputFileStream.close();
                    }
                    final File outputFile = new File(root + File.separator + "" + "temp_out" + ".wav");
                    inputFile.createNewFile();
                    if (inputFile.exists()) {
                        PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), inputFile, outputFile);
                    }
                    inputFile.deleteOnExit();
                    outputFile.deleteOnExit();
                    convertedFile = outputFile;
                }
        } catch (Exception e){
            if (CodeNext.DEVELOPER_MODE){
                e.printStackTrace();
            }
            convertedFile = null;
        }
        return convertedFile;
    }

    /**
     * The mobile result feeds the mobile card, whose expiration line comes from getHourExpiration.
     */
    private void getMobile(){
        counter++;
            EventLogger.logEvent(userName,"SMDF_Mobile","Request start");
            mobileAppCancelableCallback = apiInterface.mobile(buildScenario.message.messageCreated.messageId);
            mobileAppCancelableCallback.enqueue(new Callback<MobileApp>() {
                @Override
                public void onResponse(Call<MobileApp> call, retrofit2.Response<MobileApp> response) {
                    int statusCode = response.code();
                    if (statusCode == 200) {
                        mobile = response.body();
                        EventLogger.logEvent(userName,"SMDF_Mobile", "Success");
                    } else if(statusCode == 401){
                        if (response.errorBody() != null && response.errorBody().byteStream() != null
                                && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")){
                            setError(statusCode);
                            EventLogger.logEvent(userName,"SMDF_Mobile", "Error: Your account does not have access to the API feature.");
                        } else {
                            setError(419);
                            EventLogger.logEvent(userName,"SMDF_Mobile", "statusCode: "+statusCode+ ", " + " The user's session has expired");
                        }
                    } else if (statusCode != 404){
                        setError(statusCode);
                        EventLogger.logEvent(userName,"SMDF_Mobile", "statusCode: "+statusCode);
                    }
                    setLoading();
                }

                @Override
                public void onFailure(Call<MobileApp> call, Throwable t) {
                    call.cancel();
                    setError(500);
                    setLoading();
                    EventLogger.logEvent(userName,"SMDF_Mobile", "Request_Failed");
                }
            });
    }

    /**
     * Only the first call has any effect: it latches errorSet and cancels all calls, whose
     * onFailure then calls back here and is ignored. 419 always goes to
     * ErrorManager.showLoginExpired, even in two-pane mode. The other codes show inline text when
     * mTwoPane is true, or an ErrorManager screen otherwise, and codes not listed, such as 403 or
     * 502, get the same generic message as 500.
     */
    private void setError(int status){
        if (!errorSet) {
            errorSet = true;
            // Cancelling first keeps later answers from adding anything: the cancelled calls reach
            // onFailure, and their setError calls are ignored while their setLoading calls still
            // count down.
            cancelRequests();
            if (status == 419) {
                ErrorManager.showLoginExpired(getActivity());
            } else if (status == 599) {
                if (mTwoPane) {
                    setErrorVisibility(getString(R.string.no_internet_view_message));
                } else {
                    ErrorManager.showInternetError(getActivity());
                }
            } else if (status == 401) {
                if (mTwoPane) {
                    setErrorVisibility(getString(R.string.error_access_denied));
                } else {
                    ErrorManager.showAccessDenied(getActivity());
                }
            } else if (status == 500) {
                if (mTwoPane) {
                    setErrorVisibility(getResources().getString(R.string.error_message));
                } else {
                    ErrorManager.show500Error(getActivity());
                }
            }
            else if (status == 408) {
                if (mTwoPane) {
                    setErrorVisibility(getResources().getString(R.string.error_timeout));
                } else {
                    ErrorManager.showTimeoutError(getActivity());
                }

            }
            else if (status == 404) {
                if (mTwoPane) {
                    setErrorVisibility(getString(R.string.error_no_message_components));
                } else {
                    ErrorManager.showNoMessageComponents(getActivity());
                }
            } else {
                if (mTwoPane) {
                    setErrorVisibility(getResources().getString(R.string.error_message));
                } else {
                    ErrorManager.show500Error(getActivity());
                }
            }
        }
    }

    /**
     * Counts down the outstanding requests. With five requests, answers one to four lower counter
     * 5→4→3→2→1, and the fifth finds 1, resets it to 0 and calls handleResponses. This relies on
     * all callbacks running on one thread, because the check and the decrement are not atomic.
     */
    private void setLoading(){
        if (counter == 1) {
            counter = 0;
            loading = false;
            handleResponses();
        } else {
            counter--;
        }
    }

    /**
     * Copies all seven fetched results onto the scenario's message, nulls included, so components
     * missing this time are cleared from it. setVisibilities then draws from the message, not from
     * the fields.
     */
    private void handleResponses(){
        if (!errorSet) {
            // The progress view is hidden only on the no-error path; after an error,
            // setErrorVisibility or ErrorManager takes over the screen.
            showProgress(false, getActivity());
            buildScenario.message.textToSpeech = tts;
            buildScenario.message.textObject = sms;
            buildScenario.message.emailObject = email;
            buildScenario.message.tddObject = tdd;
            buildScenario.message.mobileObject = mobile;
            buildScenario.message.twitterObject = twitter;
            buildScenario.message.fbObject = facebook;
            setVisibilities();
        }
    }

    /**
     * Calls that were never made are still null and are skipped. Each cancelled call that is still
     * running ends in its onFailure callback.
     */
    private void cancelRequests(){
        if (ttsCancelableCallback != null) {
            ttsCancelableCallback.cancel();
        }
        if (wavCancelableCallback != null) {
            wavCancelableCallback.cancel();
        }
        if (emailCancelableCallback != null) {
            emailCancelableCallback.cancel();
        }
        if (mobileAppCancelableCallback != null) {
            mobileAppCancelableCallback.cancel();
        }
        if (smsCancelableCallback != null) {
            smsCancelableCallback.cancel();
        }
        if (twitterCancelableCallback != null) {
            twitterCancelableCallback.cancel();
        }
        if (fbCancelableCallback != null) {
            fbCancelableCallback.cancel();
        }
        if (tddCancelableCallback != null) {
            tddCancelableCallback.cancel();
        }
    }

    /**
     * Finds its views through the activity rather than the fragment's view, so the activity's
     * layout must contain these ids. The spinner cross-fades against the details and the Next
     * button over the platform's short animation time, and each final visibility is set in that
     * animation's end listener. Before HONEYCOMB_MR2, visibility is switched directly and the Next
     * button is left untouched.
     */
    public void showProgress(final boolean show, Context context) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        progressBarView = ((Activity) context).findViewById(R.id.single_message_status);
        messageDetailsView = ((Activity) context).findViewById(R.id.singleMessageLinearLayout);
        View nextButtonView = ((Activity) context).findViewById(R.id.nextButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = context.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);

            // The spinner is made visible first so its fade can be seen; the end listener hides it
            // when show is false.
            progressBarView.setVisibility(View.VISIBLE);
            progressBarView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // The details are hidden at once and then faded, and the end listener makes them
            // visible again when show is false.
            messageDetailsView.setVisibility(View.GONE);
            messageDetailsView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    messageDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The Next button is handled like the details: hidden at once, then shown by its end
            // listener when loading ends.
            nextButtonView.setVisibility(View.GONE);
            nextButtonView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    nextButton.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so set the visibility
            // attribute directly.
            progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
            messageDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Prefers a scenario saved under "BuildScenario" in the saved state and falls back to the
     * "Scenario" argument. When no saved scenario exists, getArguments must be non-null, or
     * reading it throws NullPointerException.
     */
    private void getBuildScenarioObject(Bundle savedInstanceState){
        if(savedInstanceState != null){
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
            if (buildScenario == null){
                buildScenario = (BuildScenario) getArguments().getSerializable("Scenario");
            }
        } else {
            buildScenario = (BuildScenario) getArguments().getSerializable("Scenario");
        }
    }

    /**
     * Expects a player created by playMediaPlayer that has not been released yet. Stopping a
     * released player throws IllegalStateException, and nothing here catches it. Each play creates
     * a new player, so releasing here, or on completion, is what frees the previous one.
     */
    protected void stopMediaPlayer() {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        // The button is returned to its Play label and light blue color, matching what the
        // completion listener and the failure path in playMediaPlayer restore.
        playButton.setText(getResources().getString(R.string.action_play));
        playButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.light_blue));
    }

    /**
     * Creates a fresh player for each play, opens the converted WAV synchronously with prepare,
     * and switches the button to a red Stop label. recordedWAVFile must be non-null, which holds
     * because the Play button is visible only when it is. On failure the error is shown and the
     * button and the playing flag are reset.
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
        } catch ( IllegalArgumentException| SecurityException
                | IllegalStateException | IOException e) {
            if (CodeNext.DEVELOPER_MODE){
                e.printStackTrace();
            }
            ErrorManager.showAudioPlayError(getActivity());
            playButton.setText(getResources().getString(R.string.action_play));
            playButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.light_blue));
            playing = false;
            // After a failed setup the player may not be in a state that allows stop; any
            // exception from stop is ignored.
            try {
                if (mediaPlayer !=null)
                mediaPlayer.stop();
            } catch (Exception ignored) {

            }
        }
        // The listener is attached even after a failed start; it fires only if playback runs to
        // its end.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player that finished is released here. It stays in the field, so onDestroy's
                // stop on it throws and is caught there.
                mediaPlayer.release();
                // Completion can arrive after the fragment was removed, when getActivity returns
                // null, so the button and flag are updated only while it is still attached.
                if (!isDetached() && !isRemoving() && isAdded()){
                    playButton.setText(getResources().getString(R.string.action_play));
                    playButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.light_blue));
                    playing = false;
                }
            }
        });
    }

    /**
     * Shows or hides each component card from what the message holds. The TTS card shows when
     * there is TTS text or a recorded WAV, and the Play button appears only with the WAV.
     * message.twitter and message.facebook are set to true when those parts are present; nothing
     * here sets them back to false.
     */
    public void setVisibilities(){
        if (buildScenario.message.textToSpeech != null){
            textToSpeechBodyTextView.setText(buildScenario.message.textToSpeech.textBody);
            ttsCardView.setVisibility(View.VISIBLE);
            textToSpeechTitleTextView.setVisibility(View.VISIBLE);
            textToSpeechBodyTextView.setVisibility(View.VISIBLE);
        } else {
            ttsCardView.setVisibility(View.GONE);
            textToSpeechTitleTextView.setVisibility(View.GONE);
            textToSpeechBodyTextView.setVisibility(View.GONE);
        }
        // This runs after the TTS block, so a WAV file shows the card and title again even when no
        // TTS text came back, while the TTS body stays hidden.
        if (buildScenario.message.recordedWAVFile != null){
            ttsCardView.setVisibility(View.VISIBLE);
            textToSpeechTitleTextView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
        if(buildScenario.message.textObject != null){
            textBodyTextView.setText(buildScenario.message.textObject.smsBody);
            textCardView.setVisibility(View.VISIBLE);
            textTitleTextView.setVisibility(View.VISIBLE);
            textBodyTextView.setVisibility(View.VISIBLE);
            // Subject and reply-to appear only when both are non-empty. If either is empty,
            // neither line's visibility is changed here.
            if (!buildScenario.message.textObject.smsSender.equalsIgnoreCase("")
                    && !buildScenario.message.textObject.smsSubject.equalsIgnoreCase("")){
                textSubjectTextView.setText(getResources().getString(R.string.subject)+ " " + buildScenario.message.textObject.smsSubject);
                textSenderTextView.setText(getResources().getString(R.string.reply_to)+ " " + buildScenario.message.textObject.smsSender);
                textSenderTextView.setVisibility(View.VISIBLE);
                textSubjectTextView.setVisibility(View.VISIBLE);
            }
        } else {
            textCardView.setVisibility(View.GONE);
            textTitleTextView.setVisibility(View.GONE);
            textBodyTextView.setVisibility(View.GONE);
            textSenderTextView.setVisibility(View.GONE);
            textSubjectTextView.setVisibility(View.GONE);
        }
        if(buildScenario.message.emailObject != null){
            emailBodyTextView.setText(buildScenario.message.emailObject.emailBody);
            emailSubjectTextView.setText(getResources().getString(R.string.subject)+ " " + buildScenario.message.emailObject.emailSubject);
            emailSenderTextView.setText(getResources().getString(R.string.reply_to)+ " " + buildScenario.message.emailObject.emailSender);
            emailCardView.setVisibility(View.VISIBLE);
            emailTitleTextView.setVisibility(View.VISIBLE);
            emailBodyTextView.setVisibility(View.VISIBLE);
            emailSenderTextView.setVisibility(View.VISIBLE);
            emailSubjectTextView.setVisibility(View.VISIBLE);
        } else {
            emailCardView.setVisibility(View.GONE);
            emailTitleTextView.setVisibility(View.GONE);
            emailBodyTextView.setVisibility(View.GONE);
            emailSenderTextView.setVisibility(View.GONE);
            emailSubjectTextView.setVisibility(View.GONE);
        }
        if(buildScenario.message.mobileObject != null){
            // The expiration line is the expiration string resource followed directly by the hour
            // label.
            mobileExpirationTextView.setText(getString(R.string.expiration)+ getHourExpiration(buildScenario.message.mobileObject.expirationTime));
            mobileBodyTextView.setText(buildScenario.message.mobileObject.mobileBody);
            mobileCardView.setVisibility(View.VISIBLE);
            mobileHeaderTextView.setVisibility(View.VISIBLE);
            mobileBodyTextView.setVisibility(View.VISIBLE);
            mobileExpirationTextView.setVisibility(View.VISIBLE);
        } else {
            mobileCardView.setVisibility(View.GONE);
            mobileHeaderTextView.setVisibility(View.GONE);
            mobileBodyTextView.setVisibility(View.GONE);
            mobileExpirationTextView.setVisibility(View.GONE);
        }
        if(buildScenario.message.tddObject != null){
            tddBodyTextView.setText(buildScenario.message.tddObject.tddText);
            tddCardView.setVisibility(View.VISIBLE);
            tddBodyTextView.setVisibility(View.VISIBLE);
            tddTitleTextView.setVisibility(View.VISIBLE);
        } else {
            tddCardView.setVisibility(View.GONE);
            tddBodyTextView.setVisibility(View.GONE);
            tddTitleTextView.setVisibility(View.GONE);
        }
        if(buildScenario.message.twitterObject != null){
            TwitterTextView.setText(buildScenario.message.twitterObject.TwitterText);
            TwitterCardView.setVisibility(View.VISIBLE);
            TwitterMessageTextView.setVisibility(View.VISIBLE);
            TwitterTextView.setVisibility(View.VISIBLE);
            // Marks the message as having a Twitter part, on the same scenario that Next passes
            // on.
            buildScenario.message.twitter = true;
        } else {
        	TwitterCardView.setVisibility(View.GONE);
            TwitterMessageTextView.setVisibility(View.GONE);
            TwitterTextView.setVisibility(View.GONE);
        }
        if(buildScenario.message.fbObject != null){
            FacebookTextView.setText(buildScenario.message.fbObject.facebookText);
            buildScenario.message.facebook = true;
            FacebookCardView.setVisibility(View.VISIBLE);
            FacebookMessageTextView.setVisibility(View.VISIBLE);
            FacebookTextView.setVisibility(View.VISIBLE);
        } else {
            FacebookCardView.setVisibility(View.GONE);
            FacebookMessageTextView.setVisibility(View.GONE);
            FacebookTextView.setVisibility(View.GONE);
        }

    }


    /**
     * Maps an expiration given as a number of minutes in a string to a label: "60" gives one hour
     * and "720" gives twelve hours. Any other number, such as "90", falls back to the three-hours
     * label, and a non-numeric or null string throws NumberFormatException.
     */
    private String getHourExpiration(String expiresIn){
        String output;
        switch (Integer.parseInt(expiresIn)){
            case 60:
                output = getString(R.string.one_hour);
                break;
            case 180:
                output = getString(R.string.three_hours);
                break;
            case 360:
                output = getString(R.string.six_hours);
                break;
            case 720:
                output = getString(R.string.twelve_hours);
                break;
            case 1440:
                output = getString(R.string.twentyfour_hours);
                break;
            default:
                output = getString(R.string.three_hours);
                break;
        }
        return output;
    }

    /**
     * Non-null text swaps the details for the error layout and also hides the spinner. This relies
     * on showProgress having set progressBarView first, which onViewCreated does before any
     * request starts. Null restores the details.
     */
    public void setErrorVisibility(String errorText){
        if (errorText != null){
            errorTextView.setText(errorText);
            mainLayout.setVisibility(View.GONE);
            progressBarView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        // Next sends the scenario to ScenarioReview under "Scenario" with request code 1. Play
        // toggles on the playing flag, which must stay in step with the player's real state.
        switch (view.getId()){
            case R.id.nextButton:
                Bundle bundle = new Bundle();
                bundle.putSerializable("Scenario",buildScenario);
                Intent intent = new Intent(getActivity(), ScenarioReview.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
                break;
            case R.id.play_button:
                if(!playing) {
                    // The flag is set before playback starts; playMediaPlayer clears it again if
                    // starting fails.
                    playing = true;
                    // Play recording
                    playMediaPlayer();
                } else {
                    playing = false;
                    stopMediaPlayer();
                }
                break;
        }
    }

    /**
     * Only a result code of 1 replaces the scenario, taken from the "BuildScenario" extra; any
     * other result keeps the current one. The request code is not checked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1){
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the scenario without redrawing; the views change only on the next setVisibilities
     * call.
     */
    public void setBuildScenario(BuildScenario buildScenario) {
        this.buildScenario = buildScenario;
    }

}
