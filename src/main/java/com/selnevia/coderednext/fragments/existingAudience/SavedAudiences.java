/*
 * Hosts the saved-audience screens. In single-pane layouts the list fragment appears alone; in
 * two-pane layouts it appears beside a detail container, chosen by whether the inflated layout has
 * saved_audience_detail_container. Choosing an audience replaces the detail fragment, either in
 * the detail container or over the list. Back and home pop the back stack and finish with result
 * code 1, carrying the build scenario, unless they only leave a single-pane detail view.
 */
package com.selnevia.coderednext.fragments.existingAudience;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.BuildScenario;

public class SavedAudiences extends AppCompatActivity implements OnAudienceSelectedListener {

    /**
     * Overwritten in onCreate before the fragment attaches. Commits run asynchronously, so the
     * list fragment's onAttach sees the real value. Fragments brought back after a rotation attach
     * before it is set, so the fragments read it again when their views are made.
     */
    public boolean mTwoPane = true;
    /**
     * Replaced with the fragment manager's restored instances after recreation, so
     * onActivityResult reaches the live fragments.
     */
    public FragmentManager fragmentManager;
    private Fragment fragmentList = new SavedAudienceListFragment();

    private Fragment fragmentDetails = new SavedAudienceDetailsFragment();
    /**
     * Passed back to the caller on finish; replaced by scenarios returned from activities started
     * here.
     */
    private BuildScenario buildScenario;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_saved_audience);
        getBuildScenarioObject();
        mTwoPane = findViewById(R.id.saved_audience_detail_container) != null;
        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            // Recreated: the fragment manager has brought back the fragments and their back stack.
            fragmentList = fragmentManager.findFragmentByTag("List");
            fragmentDetails = fragmentManager.findFragmentByTag("Details");
        } else if (!mTwoPane)
            getSupportFragmentManager().beginTransaction().replace(R.id.saved_audience, fragmentList, "List").addToBackStack("List").commit();
        else
            getSupportFragmentManager().beginTransaction().replace(R.id.saved_audience, fragmentList, "List").addToBackStack("List").commit();
    }

    /**
     * Needs the launching intent to carry extras; reads the scenario stored under "Scenario".
     */
    private void getBuildScenarioObject(){
        buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
    }


    /**
     * Builds a new detail fragment with the selection bundle each time and records the replacement
     * on the back stack under "Details".
     */
    public void onAudienceSelected(Bundle args) {
        fragmentDetails = new SavedAudienceDetailsFragment();
        fragmentDetails.setArguments(args);
        if (mTwoPane) {
            getSupportFragmentManager().beginTransaction().replace(R.id.saved_audience_detail_container, fragmentDetails, "Details").addToBackStack("Details").commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.saved_audience, fragmentDetails, "Details").addToBackStack("Details").commit();
        }
    }

    /**
     * Home uses the same back handling as the back key, then returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                handleBack();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onDestroy() {
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            returnToPreviousActivity();
        super.onDestroy();
    }

    /**
     * Sends the scenario back under "BuildScenario" with result code 1, the same code
     * onActivityResult accepts, and then finishes.
     */
    private void returnToPreviousActivity() {

        Intent in = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        in.putExtras(bundle);
        setResult(1, in);
        finish();
    }


    /**
     * In two-pane mode it clears the back stack and finishes. In single-pane mode, when a detail
     * fragment exists, it pops back to just before it so the list shows again; otherwise it clears
     * the stack and finishes.
     */
    public void handleBack() {
        if (mTwoPane) {
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
            returnToPreviousActivity();
        } else {
            if (getSupportFragmentManager().findFragmentByTag("Details") != null) {
                getSupportFragmentManager().popBackStack("Details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    getSupportFragmentManager().popBackStack();
                }
                returnToPreviousActivity();
            }
        }
    }

    /**
     * Accepts a scenario only with result code 1, then hands it to the list fragment in two-pane
     * mode or to the detail fragment otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
            if (mTwoPane) {
                ((SavedAudienceListFragment) fragmentList).setBuildScenario(buildScenario);
            } else {
                ((SavedAudienceDetailsFragment) fragmentDetails).setBuildScenario(buildScenario);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
