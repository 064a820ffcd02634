/*
 * Shows one number passed in by the caller under the TDD messages heading, or an error dialog when
 * the intent carried no extras. Its only actions close the screen or open the control center.
 */
package com.selnevia.coderednext.statistics;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;

/**
 * Shows how many TDD messages a launch sent. StatisticsDetails hands over only the count, under
 * "TddCount", so nothing is fetched here.
 */
public class TddStatistics extends AppCompatActivity {
    private String tddCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_tdd);

        // Runs before the views are filled, because tddCount decides between showing the count and
        // showing the error.
        getLaunchInfo();

        TextView messageType = findViewById(R.id.message_type);
        TextView countTV = findViewById(R.id.count);
        Button close = findViewById(R.id.back_to_results_button);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageType.setText(getString(R.string.tdd_messages));
        // tddCount is null only when there were no extras at all.
        if (tddCount != null) {
            countTV.setText(tddCount);
        } else {
            ErrorManager.showCustomError(TddStatistics.this, true,
                    getString(R.string.error_message_stats));
        }
    }

    private void getLaunchInfo() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when TddCount is missing, so extras without it show "0" rather than
            // the error.
            tddCount = String.valueOf(bundle.getInt("TddCount"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is fetched here, so Up only finishes; the control center item hands off to
        // ErrorManager.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(TddStatistics.this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
