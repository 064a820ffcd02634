/*
 * Shows the finished-launch screen with the launch id taken from the intent extras, and offers two
 * ways out: back to the control center with the screens above it cleared, or on to statistics with
 * the same extras. The system back key takes the same path as the return button.
 */
package com.selnevia.coderednext.buildNewScenario;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.ControlCenter;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.statistics.MainStatistics;

public class LaunchComplete extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_complete);

        //get the launch id
        Bundle bu = getIntent().getExtras();

        Button returnToControlCenterButton = findViewById(R.id.returnToControlCenterButton);
        Button viewStatisticsButton = findViewById(R.id.viewStatisticsButton);

        returnToControlCenterButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(LaunchComplete.this, ControlCenter.class);
                // If a ControlCenter is already in the task, the screens above it are removed
                // instead of a second copy being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(i);
            }
        });

        viewStatisticsButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                Intent i = new Intent(LaunchComplete.this, MainStatistics.class);
                // Forwards the received extras unchanged so the statistics screen gets the same
                // launch id.
                i.putExtras(bu);
                startActivity(i);
            }
        });

        TextView launchCodeTextView = findViewById(R.id.launchCodeTextView);

        // With no extras the label keeps its layout text.
        if (bu != null)
        {
            // A missing "Launch ID" key reads as 0, so the label then ends in 0.
            launchCodeTextView.setText(getString(R.string.launch_id_colon) + bu.getInt("Launch ID"));
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent i = new Intent(LaunchComplete.this, ControlCenter.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(i);
    }


}
