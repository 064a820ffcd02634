/*
 * Hosts the saved-message list and its details in one pane or two, depending on whether the layout
 * has a details container. The list fragment is added under the tag List on first creation and
 * found again by tag after recreation. Each selection puts a new details fragment, tagged Details,
 * into either the details container or the main container. Back and the home arrow either pop the
 * details or leave through returnToPreviousActivity, which also runs on destruction outside a
 * configuration change and returns the current scenario with result code 1.
 */
package com.selnevia.coderednext.fragments.existingMessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.BuildScenario;

public class SavedMessages extends AppCompatActivity implements OnMessageSelectedListener {

    /**
     * Starts true and is cleared in onCreate when the layout has no details container; the list
     * fragment reads it from the activity.
     */
    public boolean mTwoPane = true;
    /**
     * Created up front, but replaced by the restored instance on recreation.
     */
    private Fragment fragmentList = new SavedMessageListFragment();
    private Fragment fragmentDetails;
    public FragmentManager fragmentManager;

    private BuildScenario buildScenario;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_saved_messages);

        getBuildScenarioObject();

        // The layout variant that was loaded decides the mode.
        if (findViewById(R.id.message_detail_container) == null)
            mTwoPane = false;

        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            // Recreated: the fragment manager has brought back the fragments and their back stack.
            fragmentList = fragmentManager.findFragmentByTag("List");
            fragmentDetails = fragmentManager.findFragmentByTag("Details");
        } else if (!mTwoPane) {
            // Both modes put the list into the saved_messages container and record it on the back
            // stack.
            fragmentManager.beginTransaction().replace(R.id.saved_messages, fragmentList, "List").addToBackStack("List").commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.saved_messages, fragmentList, "List").addToBackStack("List").commit();
        }
    }

    private void getBuildScenarioObject(){
        // Reads the scenario that the launching activity passed under the Scenario extra.
        buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
    }

    // Called by the list fragment with details on which message was selected
    public void onMessageSelected(Bundle arguments) {
        // A new details fragment is made for each selection. In two-pane mode it fills the side
        // container; otherwise it takes the list's place, and back returns to the list.
        fragmentDetails = new SavedMessageDetailsFragment();
        fragmentDetails.setArguments(arguments);
        if (mTwoPane) {
            getSupportFragmentManager().beginTransaction().replace(R.id.message_detail_container, fragmentDetails, "Details").addToBackStack("Details").commit();
        } else
            getSupportFragmentManager().beginTransaction().replace(R.id.saved_messages, fragmentDetails, "Details").addToBackStack("Details").commit();
    }

    // If back button (arrow) is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
            handleBack();
        return super.onOptionsItemSelected(item);
    }

    // If native back button is pressed
    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onDestroy() {
        // Also sets the result here, so every way of closing returns the scenario. A rotation
        // rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            returnToPreviousActivity();
        super.onDestroy();
    }

    private void returnToPreviousActivity(){

        Intent returnIntent = new Intent();

        Bundle scenarioBundle = new Bundle();
        scenarioBundle.putSerializable("BuildScenario", buildScenario);

        returnIntent.putExtras(scenarioBundle);
        setResult(1, returnIntent);
        finish();
    }

    public void handleBack() {

        // Two-pane back always leaves the activity. Single pane first pops the Details entry
        // inclusively when present, and leaves only when just the list is showing.
        if (mTwoPane) {
            for(int i = 0 ; i < getSupportFragmentManager().getBackStackEntryCount() ; i++) {
                getSupportFragmentManager().popBackStack();
            }
            returnToPreviousActivity();
        } else {
            if (getSupportFragmentManager().findFragmentByTag("Details") != null)
                getSupportFragmentManager().popBackStack("Details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else {
                for(int i = 0 ; i < getSupportFragmentManager().getBackStackEntryCount() ; i++) {
                    getSupportFragmentManager().popBackStack();
                }
                returnToPreviousActivity();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The fragment to update depends on the mode: the list in two-pane mode, the details
        // fragment in single pane.
        if(resultCode == 1){
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
            if(mTwoPane)
                ((SavedMessageListFragment)fragmentList).setBuildScenario(buildScenario);
            else{
                ((SavedMessageDetailsFragment)fragmentDetails).setBuildScenario(buildScenario);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
