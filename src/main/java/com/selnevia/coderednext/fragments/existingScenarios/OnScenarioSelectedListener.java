package com.selnevia.coderednext.fragments.existingScenarios;

import android.os.Bundle;

/**
 * Interface used to communicate between {@link RelaunchScenarios}, {@link ScenarioListFragment},
 * and {@link ScenarioDetailsFragment}.
 */
public interface OnScenarioSelectedListener {

    /**
     * Perform action when a scenario is selected.
     */
    void onScenarioSelected(Bundle bundle);
}
