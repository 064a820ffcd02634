/*
 * Home screen of the control center. Each tile opens another screen (build a scenario, relaunch an
 * existing one, statistics, voice recording), or switches the host activity to its settings view.
 * On each view creation it reads the "Map" and "API" flags from the "Flags" preferences. Without
 * the API flag, the dashboard is hidden and a no-features panel is shown in its place.
 */
package com.selnevia.coderednext.fragments;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.selnevia.coderednext.ControlCenter;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.buildNewScenario.BuildNewScenarioActivity;
import com.selnevia.coderednext.buildNewScenario.messageComponents.RecordTts;
import com.selnevia.coderednext.fragments.existingScenarios.RelaunchScenarios;
import com.selnevia.coderednext.statistics.StatisticsControlCenter;

public class MainControlCenterFragment extends Fragment {
    /**
     * Filled from the "Flags" preferences under "Map" and "API" each time the view is created.
     */
    private boolean mappingAvailable;
    private boolean apiAvailable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_control_center, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing keys keep the current field values, which start as false.
        SharedPreferences preferences = getActivity().getSharedPreferences("Flags", Context.MODE_PRIVATE);
        mappingAvailable = preferences.getBoolean("Map", mappingAvailable);
        apiAvailable = preferences.getBoolean("API", apiAvailable);
        LinearLayout buildNewScenarioLayout = view.findViewById(R.id.buildNewScenarioLayout);
        LinearLayout launchExistingScenarioLayout = view.findViewById(R.id.launchExistingScenarioLayout);
        LinearLayout statisticsLayout = view.findViewById(R.id.statisticsLayout);
        LinearLayout recordMyVoiceLayout = view.findViewById(R.id.recordMyVoiceLayout);
        LinearLayout settingsLayout = view.findViewById(R.id.settingsLayout);
        LinearLayout dashboardLayout = view.findViewById(R.id.dashboardLayout);
        LinearLayout noFeaturesLayout = view.findViewById(R.id.noFeaturesLayout);

        // Each tile starts its screen with a plain intent; only the voice tile below adds extras.
        buildNewScenarioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BuildNewScenarioActivity.class);
                startActivity(intent);
            }
        });

        launchExistingScenarioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RelaunchScenarios.class);
                startActivity(intent);
            }
        });

        statisticsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatisticsControlCenter.class);
                startActivity(intent);
            }
        });

        recordMyVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RecordTts gets a Bundle holding "RecordMyVoice" = true, the only launch in this
                // fragment that carries a value.
                Intent intent = new Intent(getActivity(), RecordTts.class);
                Bundle extras = new Bundle();
                extras.putBoolean("RecordMyVoice", true);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        // Stays inside the host activity, which must be a ControlCenter or the cast throws
        // ClassCastException; index 1 is handed to its displayView.
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ControlCenter) getActivity()).displayView(1);
            }
        });

        // Only the hidden case is set here. With the API flag on, the dashboard and the
        // no-features panel keep the visibility the layout gives them.
        if (!apiAvailable) {
            dashboardLayout.setVisibility(View.GONE);
            noFeaturesLayout.setVisibility(View.VISIBLE);
        }
    }
}
