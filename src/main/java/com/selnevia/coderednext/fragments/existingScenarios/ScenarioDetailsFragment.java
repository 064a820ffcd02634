/*
 * Shows one saved scenario inside the relaunch screen and lets the user inspect it, play its
 * recorded audio and launch it again. The Scenario from the fragment arguments is shown first, and
 * audience counts are then loaded over Retrofit. Expanding the details row checks storage
 * permission and fetches the message. One request then runs per message component, and the replies
 * are tallied through counter, totalCount and errorSet before the cards are filled from the shared
 * scenario object. Launching asks for a launch code, sends it with the auto-recall and expiration
 * choices, and opens LaunchComplete on success. All pending calls are cancelled on detach and
 * destroy, and mTwoPane decides whether errors appear inline or as ErrorManager dialogs.
 */
package com.selnevia.coderednext.fragments.existingScenarios;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.LaunchComplete;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.Email;
import com.selnevia.coderednext.objects.Facebook;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.objects.MobileApp;
import com.selnevia.coderednext.objects.Scenario;
import com.selnevia.coderednext.objects.Sms;
import com.selnevia.coderednext.objects.Tdd;
import com.selnevia.coderednext.objects.Tts;
import com.selnevia.coderednext.objects.Twitter;
import com.selnevia.coderednext.sound.PcmAudioHelper;
import com.selnevia.coderednext.sound.TConversionTool;
import com.selnevia.coderednext.sound.WavAudioFormat;
import com.selnevia.coderednext.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own click listener for the launch button, the play button and the details row, and
 * as the item-selected listener of the expiration spinner.
 */
public class ScenarioDetailsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

    /**
     * When true, errors are written into errorRelativeLayout instead of being raised as
     * ErrorManager dialogs, and closing the error dialog finishes the activity rather than calling
     * handleBack.
     */
    private boolean mTwoPane;
    private APIInterface apiInterface;
    private ProgressDialog progressDialog;
    /**
     * Set while a batch of component requests is running, so getMessage starts no second batch;
     * setLoading clears it when the batch ends, and hideSeeDetails also clears it.
     */
    private boolean loading = false;
    /**
     * Latched by the first failed component request so that later failures in the same batch are
     * ignored and setLoading does not fill the cards; setLoading resets it when the batch ends.
     */
    private boolean errorSet = false;
    /**
     * Tells hideSeeDetails whether the expanded area holds the error line or the component cards.
     */
    private boolean seeDetailsError = false;
    private boolean detailsShown = false;
    /**
     * Once true, expanding the details again reuses scenario.message and sends no request;
     * setSeeDetailsError sets it back to false so the next expand refetches.
     */
    private boolean detailsRetrieved = false;
    /**
     * Once set by showErrorMessage, every later showProgress animation ends with the progress
     * view, details and launch button gone.
     */
    private boolean error = false;
    /**
     * Mirrors whether mediaPlayer is playing; the play button toggle, hideWavDetails and the
     * completion listener all read or reset it.
     */
    private boolean playing = false;
    /**
     * Decides in getMessage whether the WAV component is fetched; it is set from the permission
     * check or from the permission result.
     */
    private boolean storagePermissions = false;
    /**
     * Set when a WAV component exists but storage access was refused, so setWavFileDetails shows a
     * disabled play button instead of hiding it.
     */
    private boolean showDisabledPlayButton = false;
    private MediaPlayer mediaPlayer;

    /**
     * Minutes sent with the launch request; onItemSelected sets it from the spinner, and it stays
     * 0 when the expiration row is hidden.
     */
    private int expirationMinutes = 0;

    private Scenario scenario;
    private Button playButton;
    private String launchCode;
    private Button launchButton;
    private EditText launchCodeEditText;
    private ImageView seeDetailsImage;
    private TextView errorTextView;
    private TextView tddBodyTextView;
    private TextView tddHeaderTextView;
    private TextView emailBodyTextView;
    private TextView emailHeaderTextView;
    private TextView emailSubjectTextView;
    private TextView emailSenderTextView;
    private TextView textSubjectTextView;
    private TextView textBodyTextView;
    private TextView textHeaderTextView;
    private TextView textSenderTextView;
    private TextView contactsTextView;
    private TextView phoneCountsTextView;
    private TextView emailCountsTextView;
    private TextView smsCountsTextView;
    private TextView textToSpeechBodyTextView;
    private TextView textToSpeechHeaderTextView;
    private TextView errorSeeDetailsTextView;
    private TextView messageNameTextView;
    private TextView mobileHeaderTextView;
    private TextView mobileBodyTextView;
    private TextView mobileExpirationTextView;
    private CardView ttsCardView;
    private CardView textCardView;
    private CardView emailCardView;
    private CardView tddCardView;
    private CardView mobileCardView;
    private RelativeLayout errorRelativeLayout;
    private View scenarioDetailView;
    private View progressBarView;
    private SwitchCompat autoRecallSwitch;
    private Spinner expirationSpinner;

    private ScrollView scrollView;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_STORAGE = 11;
    /**
     * Handles to in-flight requests, kept so that cancelRequests can stop them when the fragment
     * goes away.
     */
    private Call<AudienceCounts> countsCancelableCallback;
    private Call<Launch> launchScenarioCallback;
    private Call<Message> getMessageCancelableCallback;
    private Call<MobileApp> mobileAppCancelableCallback;
    private Call<Message> wavCancelableCallback;
    private Call<Tdd> tddCancelableCallback;
    private Call<Sms> smsCancelableCallback;
    private Call<Email> emailCancelableCallback;
    private Call<Tts> ttsCancelableCallback;
    private Call<Facebook> fbCancelableCallback;
    private Call<Twitter> twitterCancelableCallback;

    private ProgressBar seeDetailsProgressBar;

    /**
     * Number of component requests queued in the current batch; getMessage counts them up and
     * setLoading resets the tally.
     */
    private int totalCount = 0;
    /**
     * Starts at 1 so that it equals totalCount on the last reply: with 3 queued requests, the
     * first two replies raise it to 2 and then 3, and the third reply finds counter == totalCount.
     */
    private int counter = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context != null) {
            mTwoPane = ((RelaunchScenarios) context).mTwoPane;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops pending requests so that their callbacks do not touch a fragment that has lost its
        // activity.
        cancelRequests();
    }

    @Override
    public void onDestroy() {
        // Any error while stopping or releasing is swallowed and the player reference is dropped,
        // so the requests below are still cancelled.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        catch (Exception e){
            mediaPlayer = null;
            if (CodeNext.DEVELOPER_MODE)
                e.printStackTrace();
        }
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One API interface per fragment instance, shared by every request method below.
        apiInterface = APIClient.getClient().create(APIInterface.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scenario_review, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment restored with its activity was attached before the activity read its layout,
        // so the flag is copied again now that it is set.
        mTwoPane = ((RelaunchScenarios) getActivity()).mTwoPane;

        TextView scenarioNameTextView, scenarioStatusTextView, scenarioDatabaseTypeTextView, titleTextView;

        // Tints the whole window root, not only this fragment's layout.
        view.getRootView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));

        // Must run before anything reads scenario; the arguments have to carry a serialized
        // Scenario under the key "Scenario", or scenario is null and the reads below fail.
        getBundle(getArguments());

        databaseRowVisibility(view);

        scenarioNameTextView = view.findViewById(R.id.scenario_name);
        scenarioDatabaseTypeTextView = view.findViewById(R.id.database_type);
        contactsTextView = view.findViewById(R.id.total_counts);
        phoneCountsTextView = view.findViewById(R.id.total_phone_counts);
        emailCountsTextView = view.findViewById(R.id.total_email_counts);
        smsCountsTextView = view.findViewById(R.id.total_text_count);
        errorTextView = view.findViewById(R.id.noScenariosTV);
        scenarioStatusTextView = view.findViewById(R.id.scenario_status_message);
        textToSpeechHeaderTextView = view.findViewById(R.id.textToSpeechVoiceTextView);
        textToSpeechBodyTextView = view.findViewById(R.id.textToSpeechVoiceBodyTextView);
        emailHeaderTextView = view.findViewById(R.id.emailTextView);
        emailSenderTextView = view.findViewById(R.id.emailReplyToTextView);
        emailSubjectTextView = view.findViewById(R.id.emailSubjectTextView);
        emailBodyTextView = view.findViewById(R.id.emailBodyTextView);
        textHeaderTextView = view.findViewById(R.id.textTextView);
        textSenderTextView = view.findViewById(R.id.textReplyToTextView);
        textSubjectTextView = view.findViewById(R.id.textSubjectTextView);
        textBodyTextView = view.findViewById(R.id.textBodyTextView);
        tddHeaderTextView = view.findViewById(R.id.tddTextView);
        tddBodyTextView = view.findViewById(R.id.tddBodyTextView);
        messageNameTextView = view.findViewById(R.id.messageNameTextView);
        errorSeeDetailsTextView = view.findViewById(R.id.error_see_details_textView);
        mobileHeaderTextView = view.findViewById(R.id.mobileAppHeader);
        mobileExpirationTextView = view.findViewById(R.id.mobileAppExpirationTime);
        mobileBodyTextView = view.findViewById(R.id.mobileAppBody);
        titleTextView = view.findViewById(R.id.title);

        ttsCardView = view.findViewById(R.id.ttsCardView);
        emailCardView = view.findViewById(R.id.emailCardView);
        mobileCardView = view.findViewById(R.id.mobileCardView);
        textCardView = view.findViewById(R.id.textCardView);
        tddCardView = view.findViewById(R.id.tddCardView);

        launchButton = view.findViewById(R.id.launchButton);
        playButton = view.findViewById(R.id.play_button);
        scrollView = view.findViewById(R.id.singleScenarioLinearLayout);
        errorRelativeLayout = view.findViewById(R.id.noScenariosRelLayout);

        LinearLayout seeDetailsRow = view.findViewById(R.id.see_details_row);
        seeDetailsImage = view.findViewById(R.id.see_details_image);
        seeDetailsProgressBar = view.findViewById(R.id.see_details_progress_bar);

        autoRecallSwitch = view.findViewById(R.id.autoRecallSwitch);
        expirationSpinner = view.findViewById(R.id.expiration_minutes_spinner);

        // The expiration row appears only when the stored launch-expiration flag is on; otherwise
        // it is removed and expirationMinutes stays 0.
        if (getLaunchExpirationShow()) {
            setupExpirationMinutesSpinner();
            // The listener is attached after the adapter is set, so selections map through
            // convertSelectionToMinutes from the first one on.
            expirationSpinner.setOnItemSelectedListener(this);
        } else {
            RelativeLayout expirationLayout = view.findViewById(R.id.expiration_minutes_row);
            expirationLayout.setVisibility(View.GONE);
        }

        String scenarioName, messageId, audienceId;
        scenarioName = scenario.scenarioName;
        // The IDs are compared as text with "0", which this code treats as a scenario with no
        // message or no audience.
        messageId = String.valueOf(scenario.messageID);
        audienceId = String.valueOf(scenario.audienceID);

        scenarioStatusTextView.setText(getString(R.string.loading) + scenarioName + getString(R.string.details));
        scenarioNameTextView.setText(scenarioName);
        scenarioDatabaseTypeTextView.setText(scenario.emergency ? getResources().getString(R.string.action_emergency_notification) : getResources().getString(R.string.action_general_notification));

        if (mTwoPane) {
            titleTextView.setText("");
        }

        seeDetailsRow.setOnClickListener(this);
        playButton.setOnClickListener(this);
        launchButton.setOnClickListener(this);

        // Four outcomes: with neither part or no message, an error is shown and relaunch is
        // disabled; with a message but no audience, zero counts are shown; with both, the counts
        // are requested.
        if(audienceId.equalsIgnoreCase("0") && messageId.equalsIgnoreCase("0")){
            missingComponentError(getString(R.string.error_scenario_no_message_audience), view);
        }
        else if(messageId.equalsIgnoreCase("0")){
            missingComponentError(getString(R.string.no_message_in_scenario), view);
        }
        else {
            // Must run before noAudienceID or getCounts, because it looks up progressBarView and
            // scenarioDetailView, which later calls use.
            showProgress(true, getActivity());
            if (audienceId.equalsIgnoreCase("0")) {
                noAudienceID();
            } else {
                // If the HTTP client is missing, okClientExist starts building it and the request
                // runs once after 1000 ms on the main thread; the client is not checked again
                // before that run.
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCounts();
                        }
                    }, 1000);
                } else {
                    getCounts();
                }
            }
        }
    }

    /**
     * Reads the "Flags" preferences of the activity; a missing key counts as false and hides the
     * row.
     */
    private boolean getLaunchExpirationShow() {
        SharedPreferences prefs = getActivity().getSharedPreferences("Flags",Context.MODE_PRIVATE);
        return prefs.getBoolean("hasLaunchExpiration", false);
    }

    private void setupExpirationMinutesSpinner() {
        // The order of the launch_expiration_times array must match the positions in
        // convertSelectionToMinutes, or the chosen label and the minutes sent will differ.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.launch_expiration_times));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationSpinner.setAdapter(adapter);
    }

    /**
     * Fetches the audience counts for scenario.scenarioID and routes each status code to inline
     * text in two-pane mode or to an ErrorManager dialog otherwise.
     */
    private void getCounts() {
        countsCancelableCallback = apiInterface.scenarioCounts(scenario.scenarioID);
        countsCancelableCallback.enqueue(new Callback<AudienceCounts>() {
            @Override
            public void onResponse(@NonNull Call<AudienceCounts> call, @NonNull Response<AudienceCounts> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    // A 200 body goes through setCountsShown, which also handles a null body as an
                    // error.
                    scenario.audienceCounts = response.body();
                    setCountsShown(scenario);
                }
                else if(statusCode == 500 && response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("timeout")) {
                    if (mTwoPane) {
                        showErrorMessage(getResources().getString(R.string.error_existing_scenario_timeout));
                    }
                    else {
                        ErrorManager.showExistingScenarioTimeoutError(getActivity());
                    }
                }
                else if(statusCode == 401){
                    // A 401 whose error text names the missing API feature is shown as denied
                    // access; any other 401 is treated as an expired login in both layouts.
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        if (mTwoPane) {
                            showErrorMessage(getResources().getString(R.string.no_access));
                        }
                        else {
                            ErrorManager.showAccessDenied(getActivity());
                        }
                    }
                    else {
                        ErrorManager.showLoginExpired(getActivity());
                    }
                }
                else if(statusCode == 599){
                    if (mTwoPane) {
                        showErrorMessage(getResources().getString(R.string.wifi_error));
                    }
                    else {
                        ErrorManager.showInternetError(getActivity());
                    }
                }
                else if(statusCode == 400){
                    if (mTwoPane) {
                        showErrorMessage(getResources().getString(R.string.error_message));
                    }
                    else {
                        ErrorManager.showNoMessageComponents(getActivity());
                    }
                }
                else if(statusCode == 500){
                    if (mTwoPane) {
                        showErrorMessage(getResources().getString(R.string.error_message));
                    }
                    else {
                        ErrorManager.show500Error(getActivity());
                    }
                }
                else {
                    if (mTwoPane) {
                        showErrorMessage(getResources().getString(R.string.error_message));
                    }
                    else {
                        ErrorManager.show500Error(getActivity());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AudienceCounts> call, Throwable t) {
                // Cancelled by cancelRequests after the fragment left its activity.
                if (getActivity() == null)
                    return;
                // Cancelling the call that already failed only marks it done; the user then gets
                // the generic error.
                call.cancel();
                if (mTwoPane) {
                    showErrorMessage(getResources().getString(R.string.error_message));
                }
                else {
                    ErrorManager.show500Error(getActivity());
                }
            }
        });
    }

    /**
     * Used when the scenario has a message but no audience: the counts read 0, relaunch is
     * disabled, auto-recall is hidden and the spinner is taken down.
     */
    private void noAudienceID() {
        phoneCountsTextView.setText("0");
        emailCountsTextView.setText("0");
        smsCountsTextView.setText("0");
        contactsTextView.setText("0");
        disableRelaunch();
        autoRecallSwitch.setVisibility(View.GONE);
        showProgress(false, getActivity());
    }

    /**
     * Looks the two views up itself, because showProgress, which normally sets these fields, has
     * not run on this path.
     */
    private void missingComponentError(String errorMessage, View view) {
        progressBarView = view.findViewById(R.id.scenario_progress);
        scenarioDetailView = view.findViewById(R.id.singleScenarioLinearLayout);

        errorRelativeLayout.setVisibility(View.VISIBLE);
        scenarioDetailView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        launchButton.setVisibility(View.GONE);
        disableRelaunch();
        if (mTwoPane) {
            errorTextView.setText(errorMessage);
        }
        else {
            // In single-pane mode the dialog's close button leaves the screen, so the user cannot
            // stay on a scenario that cannot be shown.
            showErrorDialog(errorMessage);
        }
    }

    private void databaseRowVisibility(View view){
        // The row that labels the scenario as emergency or general is hidden when the account has
        // neither flag.
        if (!CodeNext.getInstance().getFlag().general && !CodeNext.getInstance().getFlag().emergency) {
            RelativeLayout relativeLayout = view.findViewById(R.id.database_type_row);
            relativeLayout.setVisibility(View.GONE);
        }
    }


    private void getBundle(Bundle args){
        scenario = (Scenario) args.getSerializable("Scenario");
    }

    /**
     * Reuses one progress dialog across launches; it cannot be cancelled by the user and is closed
     * only by removeProgress.
     */
    private void showDialog() {
        if(progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getResources().getString(R.string.one_moment));
        progressDialog.setMessage(getResources().getString(R.string.launching_scenario));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Requires a started player: callers reach it only when playing was true. After release the
     * instance cannot be reused, so playMediaPlayer builds a new one.
     */
    protected void stopMediaPlayer() {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        playButton.setText(getResources().getString(R.string.action_play));
        playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
    }

    /**
     * On any setup failure, playing and the button are restored and an error is shown. The
     * completion listener is attached only to a player that started.
     */
    private void playMediaPlayer(){
        // A fresh player for each play, since stopMediaPlayer releases the previous one.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setLooping(false);
            // Plays the WAV written by convertToFile; prepare runs synchronously, so playback
            // starts at once or fails into the catch below.
            mediaPlayer.setDataSource(scenario.message.recordedWAVFile.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setText(getResources().getString(R.string.stop_recording));
            playButton.setTextColor(Color.RED);
        }
        catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e){
            if (CodeNext.DEVELOPER_MODE)
                e.printStackTrace();
            ErrorManager.showAudioPlayError(getActivity());
            playButton.setText(getResources().getString(R.string.action_play));
            playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
            playing = false;
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            }
            catch (Exception e1){
                mediaPlayer = null;
                if (CodeNext.DEVELOPER_MODE)
                    e1.printStackTrace();
            }
            return;
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playback can end after the fragment has been detached or removed, when
                // getActivity and getResources would not work, so the button is left alone then.
                if (isDetached() || isRemoving() || !isAdded()) return;
                playButton.setText(getResources().getString(R.string.action_play));
                playButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_blue));
                playing = false;
            }
        });
    }

    /**
     * Collapses the details area and flips the arrow back down; the fetched message stays in
     * scenario.message, so expanding again shows it without a request.
     */
    private void hideSeeDetails(){
        if (seeDetailsError){
            errorSeeDetailsTextView.setVisibility(View.GONE);
        }
        else {
            messageNameTextView.setVisibility(View.GONE);
            hideTtsComponents();
            hideWavDetails();
            hideTextComponents();
            hideEmailComponents();
            hideMobileComponents();
            hideTddComponent();
        }
        // Clearing loading lets a later getMessage start a new component batch.
        seeDetailsImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.arrow_down_float));
        detailsShown = false;
        loading = false;
    }

    private void hideTddComponent()
    {
        // The TDD card and its two text views are hidden together.
        tddCardView.setVisibility(View.GONE);
        tddHeaderTextView.setVisibility(View.GONE);
        tddBodyTextView.setVisibility(View.GONE);
    }

    private void hideMobileComponents()
    {
        mobileCardView.setVisibility(View.GONE);
        mobileHeaderTextView.setVisibility(View.GONE);
        mobileExpirationTextView.setVisibility(View.GONE);
        mobileBodyTextView.setVisibility(View.GONE);
    }


    private void hideEmailComponents()
    {
        emailCardView.setVisibility(View.GONE);
        emailHeaderTextView.setVisibility(View.GONE);
        emailBodyTextView.setVisibility(View.GONE);
        emailSenderTextView.setVisibility(View.GONE);
        emailSubjectTextView.setVisibility(View.GONE);
    }

    private void hideTextComponents()
    {
        textCardView.setVisibility(View.GONE);
        textHeaderTextView.setVisibility(View.GONE);
        textBodyTextView.setVisibility(View.GONE);
        textSenderTextView.setVisibility(View.GONE);
        textSubjectTextView.setVisibility(View.GONE);
    }

    /**
     * Stops audio first if it is playing, so that playback does not continue while the play button
     * is hidden.
     */
    private void hideWavDetails(){
        if(playing){
            playing = false;
            stopMediaPlayer();
        }
        playButton.setVisibility(View.GONE);

    }

    private void hideTtsComponents(){
        ttsCardView.setVisibility(View.GONE);
        textToSpeechHeaderTextView.setVisibility(View.GONE);
        textToSpeechBodyTextView.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, Context context) {

        // Hiding the progress shows the action bar again, if the activity has one.
        if(!show && ((RelaunchScenarios)getActivity()).getSupportActionBar()!=null)
            ((RelaunchScenarios)getActivity()).getSupportActionBar().show();



            // The views are found through the activity, not the fragment view, and stored in
            // fields that showErrorMessage and hideDetails read later.
            progressBarView = ((Activity)context).findViewById(R.id.scenario_progress);
            scenarioDetailView = ((Activity)context).findViewById(R.id.singleScenarioLinearLayout);

        // On HONEYCOMB_MR2 and newer, each view fades over the short system animation time, and
        // its final visibility is set only when its fade ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible first so that the fade in or out can run; the end listener then hides
            // it unless loading is still shown and no error is set.
            progressBarView.setVisibility(View.VISIBLE);
            progressBarView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                @Override
                public void onAnimationEnd(Animator animation) {
                // With show true and error false the spinner stays; in any other case it ends
                // gone.
                progressBarView.setVisibility((show & !error) ? View.VISIBLE : View.GONE);
                }
            });

            // Starts from gone and fades; at the end it becomes visible only when loading has
            // finished without an error.
            scenarioDetailView.setVisibility(View.GONE);
            scenarioDetailView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                @Override
                public void onAnimationEnd(Animator animation) {
                scenarioDetailView.setVisibility(!show && (!error) ? View.VISIBLE : View.GONE);
                }
            });

            // Same pattern as the details view, so the launch button appears together with the
            // details once loading ends without error.
            launchButton.setVisibility(View.GONE);
            launchButton.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                @Override
                public void onAnimationEnd(Animator animation) {
                    launchButton.setVisibility(!show && (!error) ? View.VISIBLE : View.GONE);
                }
            });
        } else {
                // Older devices switch visibility directly, without fades and without checking the
                // error flag.
                progressBarView.setVisibility(show ? View.VISIBLE : View.GONE);
                scenarioDetailView.setVisibility(show ? View.GONE : View.VISIBLE);
                launchButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        // Refreshes the options menu once loading is over, so menu items can reflect the loaded
        // state.
        if(!show)
            getActivity().supportInvalidateOptionsMenu();
    }

    public void showErrorMessage(String errorMessage){
        // Set before showProgress so that its animation end listeners hide the details and the
        // launch button instead of showing them.
        error = true;
        showProgress(false, getActivity());
        errorTextView.setText(errorMessage);
        errorRelativeLayout.setVisibility(View.VISIBLE);
        // Depends on showProgress having set scenarioDetailView; the call just above does that.
        scenarioDetailView.setVisibility(View.GONE);
        getActivity().supportInvalidateOptionsMenu();
    }

    public void disableRelaunch(){
        // Greys the launch button and stops it from taking clicks; the click listener is left in
        // place.
        launchButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
        launchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
        launchButton.setClickable(false);
    }

    /**
     * Needs scenarioDetailView, which is set only after showProgress or missingComponentError has
     * run.
     */
    public void hideDetails(boolean hide){
        if(hide)
            scenarioDetailView.setVisibility(View.GONE);
        else
            scenarioDetailView.setVisibility(View.VISIBLE);
    }

    private void showErrorDialog(String errorMessage){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.attention));
        alertDialogBuilder.setMessage(errorMessage);
        alertDialogBuilder.setCancelable(false);
        // Closing the dialog sets result code 1 on the activity before leaving: two-pane finishes
        // the activity, and single-pane lets RelaunchScenarios handle back.
        alertDialogBuilder.setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent resultIntent = new Intent();
                getActivity().setResult(1,resultIntent);
                if (mTwoPane)
                    getActivity().finish();
                else
                    ((RelaunchScenarios)getActivity()).handleBack();
            }
        });
        AlertDialog alert = alertDialogBuilder.show();
        ErrorManager.setStyle(alert, getActivity());
    }

    /**
     * Fills every component card from scenario.message after a successful batch or a re-expand;
     * detailsRetrieved marks that later expands can skip the network.
     */
    public void setMessageComponents(){
        seeDetailsError = false;
        detailsRetrieved = true;
        seeDetailsProgressBar.setVisibility(View.GONE);
        seeDetailsImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.arrow_up_float));
        seeDetailsImage.setVisibility(View.VISIBLE);
        messageNameTextView.setText(scenario.message.messageCreated.messageName);
        messageNameTextView.setVisibility(View.VISIBLE);
        // The voice card is set first because setWavFileDetails may make the same card and header
        // visible again for recorded audio when there is no text-to-speech.
        setVoiceComponentDetails();
        setWavFileDetails();
        setSmsDetails();
        setMobileDetails();
        setEmailDetails();
        setTddDetails();

        // Scrolls after the new cards have been laid out, so the bottom of the expanded area comes
        // into view.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void setTddDetails()
    {
        // When the message has TDD, tddObject from getTdd supplies the text; without TDD the card
        // stays visible but its header and body are hidden.
        if (scenario.message.tdd){
            tddBodyTextView.setText(scenario.message.tddObject.tddText);
            tddCardView.setVisibility(View.VISIBLE);
            tddHeaderTextView.setVisibility(View.VISIBLE);
            tddBodyTextView.setVisibility(View.VISIBLE);
        } else {
            tddCardView.setVisibility(View.VISIBLE);
            tddHeaderTextView.setVisibility(View.GONE);
            tddBodyTextView.setVisibility(View.GONE);
        }
    }

    private void setEmailDetails()
    {
        // When the message has email, the body, subject and reply-to lines come from emailObject;
        // the subject and reply-to lines carry the localized labels as prefixes.
        if (scenario.message.email) {
            String subject, sender;

            emailBodyTextView.setText(scenario.message.emailObject.emailBody);

            subject = getResources().getString(R.string.subject) + " " + scenario.message.emailObject.emailSubject;
            emailSubjectTextView.setText(subject);

            sender = getResources().getString(R.string.reply_to) + " " + scenario.message.emailObject.emailSender;
            emailSenderTextView.setText(sender);

            emailCardView.setVisibility(View.VISIBLE);
            emailHeaderTextView.setVisibility(View.VISIBLE);
            emailBodyTextView.setVisibility(View.VISIBLE);
            emailSenderTextView.setVisibility(View.VISIBLE);
            emailSubjectTextView.setVisibility(View.VISIBLE);
        } else {
            emailCardView.setVisibility(View.VISIBLE);
            emailHeaderTextView.setVisibility(View.GONE);
            emailBodyTextView.setVisibility(View.GONE);
            emailSenderTextView.setVisibility(View.GONE);
            emailSubjectTextView.setVisibility(View.GONE);
        }
    }

    private void setMobileDetails()
    {
        // Filled only when the message has a mobile component; the expiration line is the label
        // plus the text from getHourExpiration.
        if (scenario.message.mobile){
            String expirationTimeStringValue = getString(R.string.expiration) + getHourExpiration(scenario.message.mobileObject.expirationTime);
            mobileExpirationTextView.setText(expirationTimeStringValue);
            mobileBodyTextView.setText(scenario.message.mobileObject.mobileBody);
            mobileCardView.setVisibility(View.VISIBLE);
            mobileHeaderTextView.setVisibility(View.VISIBLE);
            mobileBodyTextView.setVisibility(View.VISIBLE);
            mobileExpirationTextView.setVisibility(View.VISIBLE);
        }
    }

    private void setSmsDetails()
    {
        // The body always shows for a text component, but the subject and reply-to lines appear
        // only when both smsSender and smsSubject are non-empty.
        if (scenario.message.text){
            textBodyTextView.setText(scenario.message.textObject.smsBody);
            textCardView.setVisibility(View.VISIBLE);
            textHeaderTextView.setVisibility(View.VISIBLE);
            textBodyTextView.setVisibility(View.VISIBLE);
            if(!scenario.message.textObject.smsSender.equalsIgnoreCase("") && !scenario.message.textObject.smsSubject.equalsIgnoreCase("")){
                String subject, sender;
                subject = getResources().getString(R.string.subject) + " " + scenario.message.textObject.smsSubject;
                textSubjectTextView.setText(subject);

                sender = getResources().getString(R.string.reply_to) + " " + scenario.message.textObject.smsSender;
                textSenderTextView.setText(sender);

                textSenderTextView.setVisibility(View.VISIBLE);
                textSubjectTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            textCardView.setVisibility(View.VISIBLE);
            textHeaderTextView.setVisibility(View.GONE);
            textBodyTextView.setVisibility(View.GONE);
            textSenderTextView.setVisibility(View.GONE);
            textSubjectTextView.setVisibility(View.GONE);
        }
    }

    private void setWavFileDetails()
    {
        // recordedWAVFile is null when the WAV was not fetched or its conversion failed; then the
        // play button is hidden or, after storage access was refused, shown disabled.
        if (scenario.message.recordedWAVFile != null) {
            ttsCardView.setVisibility(View.VISIBLE);
            textToSpeechHeaderTextView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
        else {
            if (!showDisabledPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setEnabled(false);
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setVoiceComponentDetails(){
        // The text-to-speech card reads textToSpeech from getTts when the message has a voice
        // component.
        if(scenario.message.voice){
            textToSpeechBodyTextView.setText(scenario.message.textToSpeech.textBody);
            ttsCardView.setVisibility(View.VISIBLE);
            textToSpeechHeaderTextView.setVisibility(View.VISIBLE);
            textToSpeechBodyTextView.setVisibility(View.VISIBLE);
        } else {
            ttsCardView.setVisibility(View.GONE);
            textToSpeechHeaderTextView.setVisibility(View.GONE);
            textToSpeechBodyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a minute count sent as text to a label: "360" gives the six-hour label, and a value
     * outside the five known ones, such as "90", gets the three-hour label. A non-numeric value
     * throws NumberFormatException from parseInt.
     */
    private String getHourExpiration(String expirationTime){

        switch (Integer.parseInt(expirationTime)) {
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
     * Shows an error line in place of the cards, with the arrow pointing up as if expanded;
     * clearing detailsRetrieved makes the next expand fetch again.
     */
    public void setSeeDetailsError(String errorMessage){
        seeDetailsError = true;
        detailsRetrieved = false;
        errorSeeDetailsTextView.setText(errorMessage);
        errorSeeDetailsTextView.setVisibility(View.VISIBLE);
        seeDetailsProgressBar.setVisibility(View.GONE);
        seeDetailsImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.arrow_up_float));
        seeDetailsImage.setVisibility(View.VISIBLE);

        // Posted so the scroll happens after the error line has been laid out.
        scrollView.post(new Runnable()
        {
            public void run()
            {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void setCountsShown(Scenario scenario){
        // Stores the scenario passed in, which from getCounts is the same object that already
        // holds the new counts.
        this.scenario = scenario;
        if(scenario.audienceCounts!=null){
            // The counts are shown only when a body arrived; a 200 with an empty body becomes the
            // generic inline error.
            showProgress(false, getActivity());
            contactsTextView.setText(scenario.audienceCounts.contacts);
            phoneCountsTextView.setText(scenario.audienceCounts.phone);
            emailCountsTextView.setText(scenario.audienceCounts.email);
            smsCountsTextView.setText(scenario.audienceCounts.sms);
        }
        else{
            showErrorMessage(getResources().getString(R.string.error_message));
        }
    }

    /**
     * Cancels each request handle that has been created; a call still in flight reports to its
     * onFailure, which the guards on getActivity then ignore.
     */
    private void cancelRequests(){
        if(countsCancelableCallback!=null)
            countsCancelableCallback.cancel();
        if(launchScenarioCallback!=null)
            launchScenarioCallback.cancel();
        if(getMessageCancelableCallback!=null)
            getMessageCancelableCallback.cancel();
        if(mobileAppCancelableCallback!=null)
            mobileAppCancelableCallback.cancel();
        if(wavCancelableCallback!=null)
            wavCancelableCallback.cancel();
        if(tddCancelableCallback!=null)
            tddCancelableCallback.cancel();
        if(smsCancelableCallback!=null)
            smsCancelableCallback.cancel();
        if(emailCancelableCallback!=null)
            emailCancelableCallback.cancel();
        if(ttsCancelableCallback!=null)
            ttsCancelableCallback.cancel();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's ID: the launch button opens the code dialog, the play
        // button toggles audio, and the details row expands or collapses.
        switch (v.getId()){
            case R.id.launchButton:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.launch_scenario));
                builder.setCancelable(false);

                // A new field is built for each dialog and kept in launchCodeEditText, which the
                // button and keyboard handlers below read.
                launchCodeEditText = new EditText(getActivity());
                launchCodeEditText.setHint(R.string.action_launch_code);
                InputFilter[] FilterArray = new InputFilter[1];
                // Accepts at most 6 characters, numbers only, masked like a password.
                FilterArray[0] = new InputFilter.LengthFilter(6);
                launchCodeEditText.setFilters(FilterArray);
                launchCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                launchCodeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                builder.setView(launchCodeEditText);

                // Real handler is attached to the button after show() so the dialog stays open on empty input
                builder.setPositiveButton(getResources().getString(R.string.action_launch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setNeutralButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The dialog must be shown before getButton returns the positive button, which
                // receives its real handler below.
                final AlertDialog launchCodeDialog = builder.show();

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(20,10,20,10);

                launchCodeEditText.setGravity(Gravity.CENTER_VERTICAL);
                launchCodeEditText.setLayoutParams(params);
                launchCodeEditText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                // When the field gains focus, the keyboard request is posted so that it runs after
                // the dialog window is ready.
                launchCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        launchCodeEditText.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(launchCodeEditText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                launchCodeEditText.requestFocus();

                ErrorManager.setStyle(launchCodeDialog, getActivity());

                Button positiveButton = launchCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty code keeps the dialog open with a required-field error.
                        // Otherwise the progress dialog opens, the switch state is copied into
                        // scenario.autoRecall before the request, and the code dialog closes.
                        launchCode = launchCodeEditText.getText().toString();
                        if (launchCode.length() == 0) {
                            launchCodeEditText.requestFocus();
                            launchCodeEditText.setError(getString(R.string.error_field_required));
                        }
                        else {
                            showDialog();
                            scenario.autoRecall = autoRecallSwitch.isChecked();
                            // Same delayed start as for the counts: if the HTTP client is being
                            // built, the launch runs once after 1000 ms.
                            if (!okClientExist()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        launchScenario(launchCode);
                                    }
                                }, 1000);
                            } else {
                                launchScenario(launchCode);
                            }
                            launchCodeDialog.dismiss();
                        }
                    }
                });

                // The keyboard's Done action runs the same checks and launch path as the positive
                // button.
                launchCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                                launchCode = launchCodeEditText.getText().toString();
                            if (launchCode.length() == 0) {
                                launchCodeEditText.requestFocus();
                                launchCodeEditText.setError(getString(R.string.error_field_required));
                            }
                            else {
                                showDialog();
                                scenario.autoRecall = autoRecallSwitch.isChecked();
                                if (!okClientExist()) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            launchScenario(launchCode);
                                        }
                                    }, 1000);
                                } else {
                                    launchScenario(launchCode);
                                }
                                launchCodeDialog.dismiss();
                            }
                        }
                        // Returning false leaves the Done action to the default editor handling as
                        // well.
                        return false;
                    }
                });
                break;
            case R.id.play_button:
                // Toggles playback; playing is set before the player starts, and playMediaPlayer
                // resets it if setup fails.
                if (!playing) {
                    playing = true;
                    playMediaPlayer();
                } else {
                    playing = false;
                    stopMediaPlayer();
                }
                break;

            case R.id.see_details_row:
                // The first expand shows the spinner and starts the permission check, which leads
                // to getMessage; later expands after a success only redraw the cards.
                if (!detailsShown){
                    detailsShown = true;
                    seeDetailsProgressBar.setVisibility(View.VISIBLE);
                    seeDetailsImage.setVisibility(View.GONE);
                    if (!detailsRetrieved) {
                        checkStoragePermissions();
                    } else {
                        setMessageComponents();
                    }
                }
                else {
                    hideSeeDetails();
                }
                break;
            default:
                break;
        }
    }

    // Starts building the HTTP client when missing; callers retry after a short delay
    private boolean okClientExist() {
        // Returns false when the shared client is missing, after asking RetroFitAdapter to create
        // it; callers then wait 1000 ms before sending.
        if (CodeNext.getInstance().okClient == null){
            RetroFitAdapter.getRetroInterface(false, getActivity());
            return false;
        } else {
            return true;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void launchScenario(String launchCode){
        // Sends the scenario ID, the entered code, the auto-recall choice and the chosen
        // expiration minutes; only 201 counts as success.
        launchScenarioCallback = apiInterface.launchScenario(scenario.scenarioID, launchCode, scenario.autoRecall, expirationMinutes);
        launchScenarioCallback.enqueue(new Callback<Launch>() {
            @Override
            public void onResponse(@NonNull Call<Launch> call, @NonNull Response<Launch> response) {
                int statusCode = response.code();
                if(statusCode == 201){
                    // The launch ID from the 201 body is passed to the next screen.
                    continueToNext(response.body().launchID);
                }
                else {
                    // A 500 with "timeout" in the error text is checked first, so it is not shown
                    // through translateReason.
                    if (statusCode == 500 && response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("timeout")) {
                        ErrorManager.showLaunchTimeoutError(getActivity());
                    }
                    else if(statusCode == 400 || statusCode == 500) {
                        // For 400 and 500, the server's error text is mapped to a local message;
                        // with no readable text, a constraint error is shown.
                        if (response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null) {
                            String errorString = translateReason(ErrorManager.errorText(response.errorBody()));
                            ErrorManager.showLaunchError(getActivity(), errorString);
                        }
                        else{
                            ErrorManager.showLaunchError(getActivity(), getString(R.string.error_constraint));
                        }
                    }
                    else if(statusCode == 408) {
                        ErrorManager.showLaunchTimeoutError(getActivity());
                    }
                    else if(statusCode == 401){
                        if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                            ErrorManager.showLaunchError(getActivity(), getString(R.string.error_access_denied));
                        }
                        else {
                            ErrorManager.showLoginExpired(getActivity());
                        }
                    }
                    else if(statusCode == 599){
                        ErrorManager.showInternetError(getActivity());
                    }
                    else {
                        ErrorManager.show500Error(getActivity(), false);
                    }
                    // Every non-201 reply closes the progress dialog after its error is shown.
                    removeProgress();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Launch> call, Throwable t) {
                if (getActivity() == null)
                    return;
                // A transport failure is shown as a generic server error, and the progress dialog
                // is closed.
                call.cancel();
                ErrorManager.show500Error(getActivity(), false);
                removeProgress();
            }
        });
    }

    /**
     * Matches known server messages by substring and returns the matching string resource. Text
     * that matches none of them gets a fixed English sentence rather than a resource.
     */
    private String translateReason(String errorString){
        if (errorString.contains("Invalid ScenarioID. Try again. If error persists, contact support."))
            return getString(R.string.error_invalid_scenario_id);
        else if (errorString.contains("Missing LaunchCode. Try again. If error persists, contact support."))
            return getString(R.string.error_missing_launchcode);
        else if (errorString.contains("Invalid LaunchCode format. Try again. If error persists, contact support."))
            return getString(R.string.error_invalid_launchcode);
        else if (errorString.contains("Invalid user LaunchCode."))
            return getString(R.string.error_invalid_user_launchcode);
        else if (errorString.contains("The launch service reports unspecified data is missing or invalid. Try again. If error persists, contact support."))
            return getString(R.string.error_missing_or_invalid_launch);
        else if (errorString.contains("The launch service reports your UserID does not have access to this Scenario. If you believe this message is incorrect, please contact support."))
            return getString(R.string.error_access_denied_launch);
        else if(errorString.contains("Your account does not have access to this feature. If you believe you should have access, please contact your Operations Specialist."))
            return getString(R.string.error_access_denied);
        else if(errorString.contains("An internal error occurred. Try again. If error persists, contact support."))
            return getString(R.string.error_message);
        else
            return "An internal error occurred. Try again. If error persists, contact support.";
    }

    public void continueToNext(int launchID){
        // The Launch passed on carries only the ID, the scenario name and the emergency flag, with
        // 0 and null for the rest.
        Launch launch = new Launch(launchID, 0, scenario.scenarioName, scenario.emergency, null);
        Bundle bundle=new Bundle();
        bundle.putInt("Launch ID",launchID);
        bundle.putSerializable("Launch", launch);
        Intent intent = new Intent(getActivity(), LaunchComplete.class);
        intent.putExtras(bundle);
        // Starts LaunchComplete with request code 1, then closes the progress dialog.
        startActivityForResult(intent, 1);
        removeProgress();
    }

    public void removeProgress(){
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
    }

    private void getMessage(){
        // Fetches the message header for scenario.messageID and starts one request per component
        // it lists.
        getMessageCancelableCallback = apiInterface.message(scenario.messageID);
        getMessageCancelableCallback.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(@NonNull Call<Message> call, @NonNull Response<Message> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    // checkComponents builds a fresh Message, so component objects from an earlier
                    // fetch are replaced.
                    scenario.message = checkComponents(response.body());
                    // While a batch is running, a second message reply starts nothing.
                    if (!loading) {
                        // totalCount rises once per request queued. For a message with voice,
                        // email and text it ends at 3, and setLoading fills the cards on the third
                        // reply.
                        if (scenario.message.voice || scenario.message.wav || scenario.message.email || scenario.message.text || scenario.message.tdd || scenario.message.mobile) {
                            loading = true;
                            if (scenario.message.voice) {
                                getTts();
                                totalCount++;
                            }
                            if (scenario.message.wav) {
                                // Without storage access the WAV is skipped, so it is not counted,
                                // and the play button will show disabled.
                                if (storagePermissions) {
                                    getWav();
                                    totalCount++;
                                } else {
                                    showDisabledPlayButton = true;
                                }
                            }
                            if (scenario.message.email) {
                                getEmail();
                                totalCount++;
                            }
                            if (scenario.message.text) {
                                getSms();
                                totalCount++;
                            }
                            if (scenario.message.tdd) {
                                getTdd();
                                totalCount++;
                            }
                            if (scenario.message.mobile) {
                                getMobile();
                                totalCount++;
                            }
                            if (scenario.message.twitter) {
                                getTwitter();
                                totalCount++;
                            }
                            if (scenario.message.facebook) {
                                getFacebook();
                                totalCount++;
                            }
                            // Nothing was queued (a WAV alone without storage access), so no
                            // reply will finish the batch.
                            if (totalCount == 0) {
                                loading = false;
                                setMessageComponents();
                            }
                        } else {
                            // A message listing none of the six tested components is reported in
                            // the details area.
                            setSeeDetailsError(getString(R.string.message_no_component));
                        }
                    }


                }
                else if(statusCode == 500 || statusCode == 400){
                    setSeeDetailsError(getResources().getString(R.string.error_message));
                }
                else if(statusCode == 404){
                    setSeeDetailsError(getString(R.string.no_message_in_scenario));
                }
                else if(statusCode == 599){
                    setSeeDetailsError(getResources().getString(R.string.wifi_error));
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setSeeDetailsError(getResources().getString(R.string.no_access));
                    }
                    else {
                        ErrorManager.showLoginExpired(getActivity());
                    }
                }
                else if(statusCode == 408){
                    setSeeDetailsError(getResources().getString(R.string.error_timeout));
                }
                else {
                    setSeeDetailsError(getResources().getString(R.string.error_message));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Message> call, Throwable t) {
                // A reply from a call cancelled after the fragment left its activity is dropped.
                if (getActivity() == null)
                    return;
                call.cancel();
                setSeeDetailsError(getResources().getString(R.string.error_message));
            }
        });
    }

    /**
     * Each component request stores its body on 200. A 401 is passed on as itself when the account
     * lacks the API feature and as 419 otherwise, and a 404 is not treated as an error. Any reply
     * then advances the batch through setLoading.
     */
    private void getTts(){
        ttsCancelableCallback = apiInterface.tts(scenario.message.messageCreated.messageId);
        ttsCancelableCallback.enqueue(new Callback<Tts>() {
            @Override
            public void onResponse(@NonNull Call<Tts> call, @NonNull Response<Tts> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.textToSpeech = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<Tts> call, Throwable t) {
                // A transport failure counts as a 500 and still advances the batch, so the tally
                // can reach totalCount.
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * If both storage permissions are granted, the message is fetched at once. If Android asks for
     * a rationale, a dialog explains it first, and otherwise the permissions are requested
     * directly.
     */
    private void checkStoragePermissions()
    {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            storagePermissions = true;
            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMessage();
                    }
                }, 1000);
            } else {
                getMessage();
            }
        }
        else if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(getString(R.string.permission_title))
                    .setMessage(getString(R.string.storage_permission))
                    .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request result arrives in onRequestPermissionsResult with
                            // REQUEST_CODE_STORAGE.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                        }
                    })
                    .show();
        }
        else {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE: {
                // Both permissions were requested, so access counts as granted only when both
                // results are granted; any other result still fetches the message, but without the
                // WAV.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissions = true;
                } else {
                    storagePermissions = false;
                }
                if (!okClientExist()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getMessage();
                        }
                    }, 1000);
                } else {
                    getMessage();
                }
            }
        }
    }

    /**
     * On 200 it stores the base64 audio and turns it into a WAV file; a failed conversion leaves
     * recordedWAVFile null without raising an error.
     */
    private void getWav(){
        wavCancelableCallback = apiInterface.wav(scenario.message.messageCreated.messageId);
        wavCancelableCallback.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(@NonNull Call<Message> call, @NonNull Response<Message> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.wavData = response.body().wavData;
                    scenario.message.recordedWAVFile = convertToFile(scenario.message.wavData);
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Loads the email body, subject and reply-to address into emailObject for setEmailDetails.
     */
    private void getEmail(){
        emailCancelableCallback = apiInterface.email(scenario.message.messageCreated.messageId);
        emailCancelableCallback.enqueue(new Callback<Email>() {
            @Override
            public void onResponse(@NonNull Call<Email> call, @NonNull Response<Email> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.emailObject = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<Email> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Loads the text body, subject and sender into textObject for setSmsDetails.
     */
    private void getSms(){
        smsCancelableCallback = apiInterface.sms(scenario.message.messageCreated.messageId);
        smsCancelableCallback.enqueue(new Callback<Sms>() {
            @Override
            public void onResponse(@NonNull Call<Sms> call, @NonNull Response<Sms> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.textObject = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<Sms> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Stored into twitterObject; no card in this fragment reads it.
     */
    private void getTwitter()
    {
        twitterCancelableCallback = apiInterface.twitter(scenario.message.messageCreated.messageId);
        twitterCancelableCallback.enqueue(new Callback<Twitter>() {
            @Override
            public void onResponse(@NonNull Call<Twitter> call, @NonNull Response<Twitter> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.twitterObject = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<Twitter> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Stored into fbObject; no card in this fragment reads it.
     */
    private void getFacebook()
    {
        fbCancelableCallback = apiInterface.facebook(scenario.message.messageCreated.messageId);
        fbCancelableCallback.enqueue(new Callback<Facebook>() {
            @Override
            public void onResponse(@NonNull Call<Facebook> call, @NonNull Response<Facebook> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.fbObject = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<Facebook> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Loads the TDD text for setTddDetails.
     */
    private void getTdd() {
        tddCancelableCallback = apiInterface.tdd(scenario.message.messageCreated.messageId);
        tddCancelableCallback.enqueue(new Callback<Tdd>() {
            @Override
            public void onResponse(@NonNull Call<Tdd> call, @NonNull Response<Tdd> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.tddObject = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<Tdd> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    /**
     * Loads the body and the expiration minutes that setMobileDetails reads.
     */
    private void getMobile() {
        mobileAppCancelableCallback = apiInterface.mobile(scenario.message.messageCreated.messageId);
        mobileAppCancelableCallback.enqueue(new Callback<MobileApp>() {
            @Override
            public void onResponse(@NonNull Call<MobileApp> call, @NonNull Response<MobileApp> response) {
                int statusCode = response.code();
                if(statusCode == 200){
                    scenario.message.mobileObject = response.body();
                }
                else if(statusCode == 401){
                    if(response.errorBody() != null && response.errorBody().byteStream() != null && ErrorManager.errorText(response.errorBody()) != null && ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                        setError(statusCode);
                    }
                    else {
                        setError(419);
                    }
                }
                else if (statusCode != 404){
                    setError(statusCode);
                }
                setLoading();
            }

            @Override
            public void onFailure(@NonNull Call<MobileApp> call, Throwable t) {
                call.cancel();
                setError(500);
                setLoading();
            }
        });
    }

    // Counts finished component requests; shows the details once all have returned
    private void setLoading(){
        // A reply cancelled by cancelRequests after the fragment left its activity.
        if (getActivity() == null) return;
        // When this reply is the last one of the batch, the tally resets to counter 1 and
        // totalCount 0, and the cards are filled unless a component failed.
        if ((counter == totalCount)) {
            loading = false;
            counter = 1;
            totalCount = 0;
            if (!errorSet)
                setMessageComponents();
            // A later batch, such as a retry after an error, starts with no error set.
            errorSet = false;
        }
        else {
            counter++;
        }
    }

    // 419 marks an expired login
    private void setError(int statusCode){
        // Only the first error of a batch is shown. It cancels the remaining calls, and their
        // failures call setError again, where they are ignored, and then setLoading, so the batch
        // still ends.
        if (getActivity() == null) return;
        if(!errorSet){
            errorSet = true;
            cancelRequests();
            // 419 shows the login dialog; the other codes are mapped to messages in the details
            // area.
            if(statusCode == 419){
                ErrorManager.showLoginExpired(getActivity());
            }
            else if(statusCode == 599){
                setSeeDetailsError(getString(R.string.no_internet_view_message));
            }
            else if (statusCode == 401){
                setSeeDetailsError(getString(R.string.error_access_denied));
            }
            else if (statusCode == 500){
                setSeeDetailsError(getResources().getString(R.string.error_message));
            }
            else if (statusCode == 408){
                setSeeDetailsError(getResources().getString(R.string.error_timeout));
            }
            else if (statusCode == 404){
                setSeeDetailsError(getString(R.string.message_no_component));
            }
            else {
                setSeeDetailsError(getResources().getString(R.string.error_message));
            }
        }
    }

    /**
     * Derives the component flags from the link descriptions of the message; both the SMS and SMTP
     * links set the text flag. It keeps only the flags, the scenario's message ID and the message
     * name.
     */
    private Message checkComponents(Message message) {
        Message msg = new Message();
        int i;
        for (i = 0; i < message.Links.size(); i++) {
            if (message.Links.get(i).description.equalsIgnoreCase("Edit TTS Component"))
                msg.voice = true;
            if (message.Links.get(i).description.equalsIgnoreCase("Edit WAV-to-VOX Component"))
                msg.wav = true;
            if (message.Links.get(i).description.equalsIgnoreCase("Edit Email Component"))
                msg.email = true;
            if (message.Links.get(i).description.equalsIgnoreCase("Edit TDD Component"))
                msg.tdd = true;
            if (message.Links.get(i).description.equalsIgnoreCase("Edit SMS Component"))
                msg.text = true;
            if (message.Links.get(i).description.equalsIgnoreCase("Edit SMTP Component"))
                msg.text = true;
            if (message.Links.get(i).description.equalsIgnoreCase("Edit Mobile Component"))
                msg.mobile = true;
        }

        // Keys the message by scenario.messageID; each component request uses this ID.
        msg.messageCreated = new MessageCreated(scenario.messageID, message.name);
        return msg;
    }

    // Decodes base64 u-law audio and writes it out as an 8 kHz mono WAV file
    private File convertToFile(String wavData){
        try {
            File outputFile = null;
            // Base64 decoding comes first, then u-law to 8-bit PCM. Any exception along the way
            // ends in the catch and returns null.
            byte[] ulawData = Base64.decode(wavData, Base64.DEFAULT);
            byte[] pcmData = TConversionTool.ulaw2pcm8(ulawData, 0, ulawData.length, false);

            // With external storage mounted, the files go to the app's music directory; otherwise
            // they go to internal app storage.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File tempFolder = FileHelper.getExternalStorageDirectory(getActivity(), Environment.DIRECTORY_MUSIC);

                // Fixed file names, so each conversion overwrites the previous temp_in.pcm and
                // temp_out.wav.
                File inFile = new File(tempFolder + File.separator + "temp_in.pcm");
                inFile.createNewFile();
                if (inFile.exists()){
                    FileOutputStream fileOutputStream = new FileOutputStream(inFile);
                    fileOutputStream.write(pcmData);
                    fileOutputStream.close();
                    outputFile = new File(tempFolder + File.separator + "temp_out.wav");
                    inFile.createNewFile();

                    if (inFile.exists())
                        PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), inFile, outputFile);
                    // Both files are marked for deletion only when the process exits, so the WAV
                    // stays readable for playback until then.
                    inFile.deleteOnExit();
                    outputFile.deleteOnExit();
                }
            }
            else {
                File inFile = new File(getActivity().getFilesDir() + File.separator + "temp_in.pcm");
                inFile.createNewFile();
                if (inFile.exists()){
                    FileOutputStream fileOutputStream = new FileOutputStream(inFile);
                    fileOutputStream.write(pcmData);
                    fileOutputStream.close();
                }

                // The output path is set whether or not writing the input file succeeded.
                outputFile = new File(getActivity().getFilesDir() + File.separator + "temp_out.wav");
                inFile.createNewFile();
                if (inFile.exists())
                    PcmAudioHelper.convertRawToWav(WavAudioFormat.wavFormat(8000, 8, 1), inFile, outputFile);
                inFile.deleteOnExit();
                outputFile.deleteOnExit();

            }
            return outputFile;
        }
        catch (Exception e){
            if (CodeNext.DEVELOPER_MODE)
                e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any expiration other than the first entry unchecks and locks auto-recall; the first
        // entry unlocks it again.
        if (position != 0) {
            autoRecallSwitch.setChecked(false);
            autoRecallSwitch.setEnabled(false);
        } else {
            autoRecallSwitch.setEnabled(true);
        }
        expirationMinutes = convertSelectionToMinutes(position);
    }

    /**
     * Positions 1 to 12 step by 15 minutes, from 15 to 180, and positions 13 to 21 step by 60,
     * from 240 to 720; position 13 gives 240. An unknown position resets the spinner to the first
     * entry and returns 0.
     */
    private int convertSelectionToMinutes(int position) {
        switch (position) {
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
            default:
                expirationSpinner.setSelection(0);
                return 0;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
