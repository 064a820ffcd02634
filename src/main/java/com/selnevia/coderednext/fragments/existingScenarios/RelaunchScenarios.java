package com.selnevia.coderednext.fragments.existingScenarios;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selnevia.coderednext.R;

/**
 * The RelaunchScenarios allows the user to view a list of scenarios
 * that have already been created, select one, and then view its details and
 * member list.
 */
public class RelaunchScenarios extends AppCompatActivity implements OnScenarioSelectedListener {

	public boolean mTwoPane = true;
	private Fragment fragmentScenarioList = new ScenarioListFragment();
	public FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_relaunch_scenario);
		// Two-pane mode is detected by whether the layout contains the detail container.
		// ScenarioListFragment copies this flag in onAttach, so it must be set before the list
		// transaction below.
		mTwoPane = findViewById(R.id.scenario_detail_container) != null;

		fragmentManager =  getSupportFragmentManager();
		// A recreated activity gets its fragments and back stack back from the saved state.
		if (savedInstanceState != null)
			return;
		if(!mTwoPane){
			// Both branches put the list into created_scenarios under the back-stack name "List".
			// handleBack later pops that entry and finishes the activity.
			fragmentManager.beginTransaction().replace(R.id.created_scenarios, fragmentScenarioList, "List").addToBackStack("List").commit();
		} else {
			fragmentManager.beginTransaction().replace(R.id.created_scenarios, fragmentScenarioList, "List").addToBackStack("List").commit();
		}
	}

	@Override
	public void onScenarioSelected(Bundle bundle) {
		Fragment fragmentScenarioDetails = new ScenarioDetailsFragment();
		fragmentScenarioDetails.setArguments(bundle);
		// In two-pane mode the details fill the pane beside the list. In single-pane mode they
		// replace the list, so popping "Details" brings the list back.
		if(mTwoPane) {
			getSupportFragmentManager().beginTransaction().replace(R.id.scenario_detail_container, fragmentScenarioDetails, "Details").addToBackStack("Details").commit();
		}else {
			getSupportFragmentManager().beginTransaction().replace(R.id.created_scenarios, fragmentScenarioDetails, "Details").addToBackStack("Details").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(android.R.id.home == item.getItemId())
		{
			// on tap of the home button of the menu, handle the back gracefully as isn't wrapped inside OnBackPressed
			handleBack();
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Handles navigation based on which fragment is being viewed and the orientation of the device.
     */
    public void handleBack () {
		// In two-pane mode the list and details are shown together, so back clears the stack and
		// leaves the activity.
		if(mTwoPane) {
			// popBackStack only queues a pop, so the count stays the same during the loop and one
			// pop is queued per entry.
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
				getSupportFragmentManager().popBackStack();
			}
			finish();
		}else {
			// In single-pane mode with details showing, back pops up to and including "Details"
			// and stays in the activity.
			if (getSupportFragmentManager().findFragmentByTag("Details") != null) {
				getSupportFragmentManager().popBackStack("Details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
					getSupportFragmentManager().popBackStack();
				}
			finish();
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		// A rotation rebuilds the screen, which must not be finished then.
		if (!isChangingConfigurations())
			finish();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}


}
