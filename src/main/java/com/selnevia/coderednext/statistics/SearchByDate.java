/*
 * Lets the user pick a single day or a range of days on a calendar and opens LaunchResults for
 * that choice. The screen starts with the day one week ago already chosen, so search works at
 * once. Each tap updates startDate and endDate through the listener and shows them as MM/dd or
 * MM/dd-MM/dd. Search sends the start day, and an end day moved one day later, as MM/dd/yyyy.
 * Clear starts the picker over and disables search until a date is tapped.
 */
package com.selnevia.coderednext.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SearchByDate extends AppCompatActivity implements View.OnClickListener {
    private CalendarPickerView calendar;
    public ImageButton searchDatesButton;
    public ImageButton clearSelectedButton;
    public TextView selectedDatesTextView;
    /**
     * Both formats use the device's default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    public Date startDate;
    public Date endDate;
    private Date firstDate;
    private Date lastDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.show_as_dialog))
            //hide title bar of dialog.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_by_date);

        calendar = findViewById(R.id.calendarView);
        selectedDatesTextView = findViewById(R.id.date_selection);
        searchDatesButton = findViewById(R.id.search_selected_dates);
        clearSelectedButton = findViewById(R.id.clear_selected_dates);

        searchDatesButton.setEnabled(false);
        searchDatesButton.setOnClickListener(this);
        clearSelectedButton.setOnClickListener(this);

        Calendar date = Calendar.getInstance();
        date.set(1969, 31, 12);

        // One week before today, with time fields zeroed to midnight. For example, when today is
        // the 10th, the preset day is the 3rd at 00:00.
        Calendar defaultDate = Calendar.getInstance();
        defaultDate.add(Calendar.DAY_OF_MONTH, -7);
        defaultDate.set(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
                defaultDate.get(Calendar.DAY_OF_MONTH),0, 0, 0 );
        defaultDate.set(Calendar.MILLISECOND, 0);
        defaultDate.set(Calendar.HOUR_OF_DAY, 0);

        // Because a start day is preset, search is enabled and the label is filled before any tap.
        searchDatesButton.setEnabled(true);
        startDate = defaultDate.getTime();
        selectedDatesTextView.setText(dateFormat.format(startDate));
        selectedDatesTextView.setVisibility(View.VISIBLE);

        // Used as the upper bound passed to init, which lets today still be picked.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        firstDate = date.getTime();
        lastDate = tomorrow.getTime();
        calendar.init(firstDate, lastDate).withSelectedDate(defaultDate.getTime())
                .inMode(CalendarPickerView.SelectionMode.RANGE);

        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Example: with start 03/03 and no end, tapping 03/07 sets the end, and the label
                // reads "03/03-03/07". A further tap on 03/05 makes 03/05 the new start and clears
                // the end.
                String text;
                // The rules are: with no start or a finished range, a tap starts over; a date
                // before the start replaces it; a later date becomes the end.
                if (startDate == null){
                    startDate = date;
                    endDate = null;
                }
                else if (startDate != null && endDate != null){
                    startDate = date;
                    endDate = null;
                }
                else if (date.equals(startDate)) {
                    // Tapping the current start again keeps it marked in the picker and leaves
                    // startDate and endDate unchanged.
                    calendar.selectDate(date);
                }
                else if (date.before(startDate)){
                    startDate = date;
                    endDate = null;
                }
                else if (date.equals(endDate)) {
                    startDate = endDate;
                    endDate = null;
                }
                else {
                    endDate = date;
                }

                // Whichever branch ran, a start day now exists, so search is enabled.
                if (endDate == null) {
                    text = dateFormat.format(startDate);
                    selectedDatesTextView.setText(text);
                    selectedDatesTextView.setVisibility(View.VISIBLE);
                    searchDatesButton.setEnabled(true);
                }
                else {
                    text = dateFormat.format(startDate) + "-" + dateFormat.format(endDate);
                    selectedDatesTextView.setText(text);
                    selectedDatesTextView.setVisibility(View.VISIBLE);
                    searchDatesButton.setEnabled(true);
                }
            }

            @Override
            public void onDateUnselected(Date date) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        switch(itemID) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(SearchByDate.this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.search_selected_dates:
                // LaunchResults receives a title from a string resource plus the two date strings
                // built by addBundle.
                Intent intent = new Intent(SearchByDate.this, LaunchResults.class);
                intent.putExtras(addBundle());
                startActivity(intent);
                break;
            case R.id.clear_selected_dates:
                // The picker has no call that only clears the selection; a new init over the same
                // range starts with none.
                calendar.init(firstDate, lastDate).inMode(CalendarPickerView.SelectionMode.RANGE);
                startDate = null;
                endDate = null;
                selectedDatesTextView.setVisibility(View.GONE);
                searchDatesButton.setEnabled(false);
                break;
        }
    }

    /**
     * Called only from search, which is enabled only after a start date is set, so startDate is
     * not null here.
     */
    private Bundle addBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("Title", getString(R.string.search_date));
        bundle.putString("StartDate", fullDateFormat.format(startDate));
        // The end is sent as the day after the last chosen day. A single day, March 3, sends
        // StartDate March 3 and EndDate March 4, and a range ending March 31 sends April 1.
        if (endDate == null)
            bundle.putString("EndDate", fullDateFormat.format( addDay(startDate) ));
        else
            bundle.putString("EndDate", fullDateFormat.format( addDay(endDate) ));

        return bundle;
    }

    /**
     * Calendar.add carries over month and year ends, and the time of day of the given date is
     * kept.
     */
    private Date addDay(Date day) {
        Calendar date = Calendar.getInstance();
        date.setTime(day);
        date.add(Calendar.DAY_OF_MONTH, 1);

        return date.getTime();
    }
}
