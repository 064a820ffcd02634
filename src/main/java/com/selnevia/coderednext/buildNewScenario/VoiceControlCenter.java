package com.selnevia.coderednext.buildNewScenario;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.messageComponents.CreateTTS;
import com.selnevia.coderednext.buildNewScenario.messageComponents.RecordTts;
import com.selnevia.coderednext.objects.BuildScenario;

/**
 *
 * onCreate is called when the activity starts for the first time.
 * onStart is called just before the activity becomes visible.
 * onResume is called just before the activity starts interacting with the user.
 * onPause is called when an activity is about to go into the background as the result of user choice.
 * onStop is called when the activity is no longer visible.
 * onDestroy is called before the activity is destroyed.
 * onRestart is called after the activity has been stopped, just prior to it being restarted.
 */

public class VoiceControlCenter extends AppCompatActivity {

    /**
     * Voice step of the scenario builder. The message uses either text-to-speech or a recording,
     * and this screen passes the scenario on to whichever helper is chosen.
     */
    private BuildScenario buildScenario;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the layout.
        setContentView(R.layout.text_to_speech_center);

        getBuildScenario(savedInstanceState);

        // Set the item selected listeners.
        Button createTTSButton = findViewById(R.id.createTTSButton);
        Button recordTTSButton = findViewById(R.id.recordNow);

        //create TTS
        createTTSButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //clear the record if exist
                buildScenario.message.recordedWAVFile = null;

                Intent in = new Intent(VoiceControlCenter.this, CreateTTS.class);
                Bundle bu = new Bundle();
                bu.putSerializable("Scenario", buildScenario);
                in.putExtras(bu);
                // Request code 1. Only the result code is checked in onActivityResult.
                startActivityForResult(in, 1);
            }
        });

        //record now
        recordTTSButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                //if tts exist clear the tts
                buildScenario.message.textToSpeech = null;

                Intent in = new Intent(VoiceControlCenter.this, RecordTts.class);
                Bundle bu = new Bundle();
                bu.putSerializable("Scenario", buildScenario);
                in.putExtras(bu);
                startActivityForResult(in, 1);
            }
        });

    }

    /*
     * Get the build scenario from either the saved instance
     * state or from an intent
     *
     */
    private void getBuildScenario(Bundle savedInstanceState)
    {
        // Saved state takes priority. It holds the latest edits, which can differ from the
        // scenario the intent carried.
        if (savedInstanceState != null)
        {
            buildScenario= (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }

        if (buildScenario == null)
        {
            // The object has been created in a bundle.
            Bundle bundle = getIntent().getExtras();
            // The intent uses the key "Scenario", while saved state and results use
            // "BuildScenario".
            buildScenario= (BuildScenario) bundle.getSerializable("Scenario");
        }
    }



    @Override
    protected void onDestroy()
    {
        Intent result = new Intent();

        Bundle bu = new Bundle();
        bu.putSerializable("BuildScenario", buildScenario);
        result.putExtras(bu);

        // Result code 1 tells the caller that the extras carry the scenario under "BuildScenario".
        // Back and Up use the same code.
        setResult(1, result);
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        super.onDestroy();
    }

    /**
     * Called by Android when the configuration changes, such as when the orientation
     * changes between landscape and portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration Config) {
        super.onConfigurationChanged(Config);
    }

    /*
     * Jump out of the activity if the back button is pressed
     */
    @Override
    public void onBackPressed()
    {
        Intent result = new Intent();

        Bundle bu = new Bundle();
        bu.putSerializable("BuildScenario", buildScenario);
        result.putExtras(bu);

        // Back returns the current scenario, so edits made in the helper screens are kept by the
        // caller.
        setResult(1, result);
        finish();
    }

    /*
     * Initialize the contents of the Activity's standard options menu.
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        return true;
    }

    /*
     * This hook is called whenever an item in your
     * options menu is selected.
     * Jump to corresponding pages if a page link in the drop down menu is tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {

        // Handle presses on the action bar items
        switch (menuItem.getItemId())
        {
            case android.R.id.home:

                Intent result = new Intent();

                Bundle bu = new Bundle();
                bu.putSerializable("BuildScenario", buildScenario);
                result.putExtras(bu);

                setResult(1, result);
                finish();

                break;

            case R.id.action_control_center:

                ErrorManager.gotoControlCenter(VoiceControlCenter.this);

                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Called when the current activity is being paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    /*
     * This activity expects a result from the helper activity.
     * When the helper finishes with result code 1, the updated
     * build scenario is taken from its extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 1 replaces the scenario. Any other code, for example a cancelled
        // helper, keeps the current one.
        if (resultCode == 1)
        {
            //get the new pick
            Bundle bu = data.getExtras();
            buildScenario= (BuildScenario) bu.getSerializable("BuildScenario");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method
     * will be passed to both).
     *
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This lets a recreated activity resume with the edited scenario instead of the original
        // one from the intent.
        outState.putSerializable("BuildScenario", buildScenario);

        super.onSaveInstanceState(outState);
    }

}
