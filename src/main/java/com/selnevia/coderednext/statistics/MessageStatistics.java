/*
 * Shows one message-type statistic passed in by the launching screen. getLaunchInfo reads the
 * text, count and title from the intent extras before any view is filled. onCreate then sets three
 * text views and picks an icon by comparing the title, ignoring case, with three string resources.
 * If a value is missing, an error is shown through ErrorManager instead.
 */
package com.selnevia.coderednext.statistics;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;

public class MessageStatistics extends AppCompatActivity {
    private String message;
    private String count;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_message);

        getLaunchInfo();

        TextView messageType = findViewById(R.id.message_type);
        TextView countTV = findViewById(R.id.count);
        TextView messageTV = findViewById(R.id.message);
        ImageView typeIV = findViewById(R.id.typeImageView);

        Button close = findViewById(R.id.back_to_results_button);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // All three must be present; otherwise none of the views is filled and only the error is
        // shown.
        if (count != null && message != null && title != null) {
            countTV.setText(count);
            messageTV.setText(message);
            messageType.setText(title);

            // A title that matches none of the three strings leaves the image view as the layout
            // defines it.
            if (title.equalsIgnoreCase(getString(R.string.action_email))) {
                typeIV.setImageDrawable(ContextCompat.getDrawable(MessageStatistics.this, R.drawable.email));
            } else if (title.equalsIgnoreCase(getString(R.string.text_messages))) {
                typeIV.setImageDrawable(ContextCompat.getDrawable(MessageStatistics.this, R.drawable.text));
            } else if (title.equalsIgnoreCase(getString(R.string.tdd_messages))) {
                typeIV.setImageDrawable(ContextCompat.getDrawable(MessageStatistics.this, R.drawable.tdd));
            }
        } else {
            ErrorManager.showCustomError(MessageStatistics.this, true,
                    getString(R.string.error_message_stats));
        }
    }

    private void getLaunchInfo() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            message = bundle.getString("Message");
            // getInt gives 0 when "Count" is absent, so count is null only when the whole bundle
            // is null.
            count = String.valueOf(bundle.getInt("Count"));
            title = bundle.getString("Title");
        }
    }
}
