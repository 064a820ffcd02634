/*
 * Shows the statistics details of one contact, read from the launching intent as a serialized
 * StatContact plus a contact type string. onCreate uses the type to choose a phone or e-mail
 * layout, then hands the type-specific fields to showPhoneContactDetails or
 * showEmailContactDetails, and fills the name and date views after either layout. Those helpers
 * turn raw codes into localized text through convertDisposition and convertStatus, and they hide
 * rows whose data is null. The layout must be set before any findViewById call, so each helper
 * runs only after its setContentView.
 */
package com.selnevia.coderednext.statistics;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.objects.StatContact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class ContactStatisticsDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature is requested before any content view is set, because window
        // features must be requested before setContentView.
        if (getResources().getBoolean(R.bool.show_as_dialog)) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Bundle extras = getIntent().getExtras();
        StatContact statContact = (StatContact) extras.getSerializable("StatContact");
        String contactType = extras.getString("ContactType");

        // Any type other than "email", in any letter case, gets the phone layout, so "SMS" and
        // "voice" both land here. A null type falls to the e-mail branch.
        if (contactType != null && !contactType.equalsIgnoreCase("email")) {
            setContentView(R.layout.statistics_contact_phone_detail_full);
            showPhoneContactDetails(statContact, contactType);
        } else {
            setContentView(R.layout.statistics_contact_email_detail_full);
            showEmailContactDetails(statContact);
        }

        ((TextView) findViewById(R.id.nameTextView)).setText(statContact.getFirstName() + " " + statContact.getLastName());
        ((TextView) findViewById(R.id.dateTextView)).setText(statContact.getDate());
    }

    /**
     * Show phone contact details.
     *
     * @param statContact Contact with phone details
     * @param contactType Contact type
     */
    private void showPhoneContactDetails(StatContact statContact, String contactType) {
        TextView addressTextView = findViewById(R.id.addressTextView);
        TextView phoneNumberTextView = findViewById(R.id.phoneNumberTextView);
        TextView dispositionTextView = findViewById(R.id.dispositionTextView);
        TextView callLengthTextView = findViewById(R.id.callLengthTextView);
        TextView keyPressedTextView = findViewById(R.id.keyPressedTextView);
        TextView specialNeedsTextView = findViewById(R.id.specialNeedsTextView);
        LinearLayout keyPressedLinearLayout = findViewById(R.id.keys_pressed_linearLayout);

        // A null address hides the view entirely rather than leaving an empty line.
        if (statContact.getAddress() != null) {
            addressTextView.setText(statContact.getAddress());
        } else {
            addressTextView.setVisibility(View.GONE);
        }

        // Because && binds tighter than ||, this reads as (voice with a phone number) or (sms with
        // an SMS number). Any other phone type, such as "fax", hides the number.
        if (contactType.equalsIgnoreCase("voice") && statContact.getPhoneNumber() != null
                || contactType.equalsIgnoreCase("sms") && statContact.getSmsNumber() != null) {

            // Format phone number
            String orgPhoneNumber;
            if (contactType.equalsIgnoreCase("voice"))
                orgPhoneNumber = statContact.getPhoneNumber();
            else
                orgPhoneNumber = statContact.getSmsNumber();

            // The country of the current configuration locale, e.g. "US", becomes the default
            // region for numbers written without a leading plus sign.
            String locale = getResources().getConfiguration().locale.getCountry();
            phoneNumberTextView.setText(formatPhoneNumber(orgPhoneNumber,locale));
        } else {
            phoneNumberTextView.setVisibility(View.GONE);
        }

        // Voice contacts fill keys, special needs, disposition and call length. Every other phone
        // type reuses the disposition row as a status row by relabeling its header, and it hides
        // the call length, keys and special needs rows.
        if (contactType.equalsIgnoreCase("voice")) {
            if (statContact.getKeysPressed() != null) {
                keyPressedTextView.setText(statContact.getKeysPressed());
            } else {
                // The whole row is hidden, label included, not just the empty value.
                keyPressedLinearLayout.setVisibility(View.GONE);
            }
            specialNeedsTextView.setText(getString(statContact.isSpecialNeeds() ? R.string.yes : R.string.no));

            dispositionTextView.setText(convertDisposition(statContact.getDisposition()));
            // Concatenating with an empty string hands setText a string, whatever type
            // getCallLength returns.
            callLengthTextView.setText(statContact.getCallLength() + "");
        } else {
            dispositionTextView.setText(convertStatus(statContact.getStatus()));
            TextView dispositionHeaderTextView = findViewById(R.id.disposition_header_textView);
            dispositionHeaderTextView.setText(getString(R.string.status));
            LinearLayout callLengthLinearLayout = findViewById(R.id.call_length_linearLayout);
            LinearLayout specialNeedsLinearLayout = findViewById(R.id.special_needs_linearLayout);
            callLengthLinearLayout.setVisibility(View.GONE);
            keyPressedLinearLayout.setVisibility(View.GONE);
            specialNeedsLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show e-mail contact details.
     *
     * @param statContact Contact with e-mail details
     */
    private void showEmailContactDetails(StatContact statContact) {
        TextView emailAddressTextView = findViewById(R.id.emailTextView);
        TextView statusTextView = findViewById(R.id.statusTextView);
        TextView emailConfirmationTextView = findViewById(R.id.emailConfirmationTextView);
        TextView emailConfirmationDateTextView = findViewById(R.id.emailConfirmationDateTextView);

        // As with the address, a missing e-mail address hides its view instead of showing blank
        // text.
        if (statContact.getEmailAddress() != null) {
            emailAddressTextView.setText(statContact.getEmailAddress());
        } else {
            emailAddressTextView.setVisibility(View.GONE);
        }   statusTextView.setText(convertStatus(statContact.getStatus()));
        emailConfirmationTextView.setText(getString(statContact.isEmailConfirmation() ? R.string.yes : R.string.no));

        // Without a confirmation date, the whole date row is hidden, not only the value.
        if (statContact.getEmailConfirmationDate() != null) {
            emailConfirmationDateTextView.setText(statContact.getEmailConfirmationDate());
        } else {
            LinearLayout dateLinearLayout = findViewById(R.id.email_confirmation_date_linearLayout);
            dateLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Format phone number according to locale code.
     *
     * @param orgPhoneNumber Original phone number
     * @param locale         Locale to be used
     * @return Phone number formatted for given locale, the original number if it can't be formatted
     */
    private String formatPhoneNumber(String orgPhoneNumber, String locale) {
        String formattedNumber = null;

        // If either the number or the region is null, parsing is skipped and the original number
        // is returned, which may itself be null.
        if ((orgPhoneNumber != null) && (locale != null)) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                // A number with a plus sign is parsed by its own country code; otherwise the given
                // region applies. For example, "2025550123" with "US" formats as "(202) 555-0123"
                // in NATIONAL style.
                PhoneNumber phoneNumber = phoneUtil.parse(orgPhoneNumber, locale);
                formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e) {
                // Unparseable input is returned unchanged, so the user still sees the raw text.
                // The stack trace is printed only in developer mode.
                if (CodeNext.DEVELOPER_MODE)
                    e.printStackTrace();
                return orgPhoneNumber;
            }
        }

        return (formattedNumber != null) ? formattedNumber : orgPhoneNumber;
    }

    /**
     * Convert disposition code in call status.
     *
     * @param disposition Disposition code
     * @return Human friendly disposition
     */
    public String convertDisposition(String disposition) {
        // Codes are matched without regard to case, so "dl" and "DL" both map to live connect.
        if (disposition.equalsIgnoreCase("DL")) {
            return getString(R.string.live_connect);
        } else if (disposition.equalsIgnoreCase("DA")) {
            return getString(R.string.answering_machine);
        } else if (disposition.equalsIgnoreCase("FX")) {
            return getString(R.string.fax);
        } else if (disposition.equalsIgnoreCase("OI")) {
            return getString(R.string.operator_intercept);
        } else if (disposition.equalsIgnoreCase("NR")) {
            return getString(R.string.no_ring);
        } else if (disposition.equalsIgnoreCase("BY")) {
            return getString(R.string.busy);
        } else if (disposition.equalsIgnoreCase("TO")) {
            return getString(R.string.time_out);
        } else {
            // Any unrecognized code, including an empty string, is shown as operator intercept,
            // the same text as "OI".
            return getString(R.string.operator_intercept);
        }
    }

    /**
     * Convert contact status.
     *
     * @param status Contact status
     * @return Human friendly status
     */
    public String convertStatus(String status) {
        String convertedStatus;

        // The status is lowercased before matching, so "Delivered" matches "delivered". "awaiting
        // provider" matches only with a single space between the words, and anything unlisted
        // becomes the unknown text.
        switch(status.toLowerCase()){
            case "pending":
                convertedStatus = getString(R.string.pending);
                break;
            case "scheduled":
                convertedStatus = getString(R.string.scheduled);
                break;
            case "queued":
                convertedStatus = getString(R.string.queued);
                break;
            case "sent":
                convertedStatus = getString(R.string.sent);
                break;
            case "delivered":
                convertedStatus = getString(R.string.delivered);
                break;
            case "undelivered":
                convertedStatus = getString(R.string.undelivered);
                break;
            case "rejected":
                convertedStatus = getString(R.string.rejected);
                break;
            case "failed":
                convertedStatus = getString(R.string.failed);
                break;
            case "awaiting provider":
                convertedStatus = getString(R.string.awaiting_provider);
                break;
            case "deferred":
                convertedStatus = getString(R.string.deferred);
                break;
            case "bounced":
                convertedStatus = getString(R.string.bounced);
                break;
            default:
                convertedStatus = getString(R.string.unknown);
                break;
        }

        return convertedStatus;
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes this screen, returning to whatever activity launched it.
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_home menu supplies the control center action handled below.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the screen, and the control center item is handed to
        // ErrorManager. Both cases still fall through to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A rotation rebuilds the screen, which must not be finished then.
        if (!isChangingConfigurations())
            finish();
        // The superclass call comes last, after the optional finish, so the activity's own
        // teardown runs on top of a finished state.
        super.onDestroy();
    }
}
