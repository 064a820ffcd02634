/*
 * Holds one contact's delivery result from a launch report: Gson fills the private fields from
 * their keys, and the getters turn raw values into display form. Dates are converted from UTC on
 * each read, and names lose the None placeholder. An empty address, key list or confirmation time
 * becomes null, so a caller can test for absence with a single null check.
 */
package com.selnevia.coderednext.objects;

import com.selnevia.coderednext.CodeNext;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class StatContact implements Serializable {

    @SerializedName("AttemptTime")
    private String date;

    @SerializedName("Disposition")
    private String disposition;

    @SerializedName("KeysPressed")
    private String keysPressed;

    /**
     * Primitive, so a missing CallLength reads as 0.
     */
    @SerializedName("CallLength")
    private int callLength;

    @SerializedName("SpecialNeeds")
    private boolean hasSpecialNeeds;

    @SerializedName("Address")
    private String address;

    @SerializedName("PhoneNumber")
    private String phoneNumber;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("SMSNumber")
    private String smsNumber;

    @SerializedName("EmailAddress")
    private String emailAddress;

    /**
     * Primitive, so a missing EmailConfirmation reads as false.
     */
    @SerializedName("EmailConfirmation")
    private boolean hasEmailConfirmation;

    @SerializedName("EmailConfirmationTime")
    private String emailConfirmationDate;

    @SerializedName("Status")
    private String status;

    @SerializedName("AcceptedByServer")
    private boolean isAccepted;


    public int getCallLength() {
        return callLength;
    }

    /**
     * Formats AttemptTime on every call; text that does not parse is returned as given.
     */
    public String getDate() {
        return convertDate(date);
    }

    public String getDisposition() {
        return disposition;
    }

    public String getLastName() {
        // Null or None in any case becomes empty and is written back, so later reads pass the
        // check straight away.
        if (lastName == null || lastName.equalsIgnoreCase("None")) {
            lastName = "";
        }
        return lastName;
    }

    public String getFirstName() {
        // Same rule as getLastName: null or None becomes empty and is stored.
        if (firstName == null || firstName.equalsIgnoreCase("None")) {
            firstName = "";
        }
        return firstName;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public String getAddress() {
        // Empty becomes null, so callers need only a null test.
        return address != null && !address.isEmpty() ? address : null;
    }

    public String getKeysPressed() {
        return keysPressed != null && !keysPressed.isEmpty() ? keysPressed : null;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getEmailConfirmationDate() {
        // Null and empty both give null; any other value is formatted the same way as getDate.
        return emailConfirmationDate != null && !emailConfirmationDate.isEmpty() ? convertDate(emailConfirmationDate) : null;
    }

    public boolean isEmailConfirmation() {
        return hasEmailConfirmation;
    }

    public boolean isSpecialNeeds() {
        return hasSpecialNeeds;
    }


    /**
     * Reads yyyy-MM-dd'T'HH:mm:ss as UTC and writes month/day/year with 12-hour time in the device
     * zone and locale: 09:30:00 UTC on a UTC device in an English locale shows 9:30 AM.
     */
    private String convertDate(String date) {

        SimpleDateFormat dateIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateIn.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateOut = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.getDefault());
        String formattedDate;
        try {
            formattedDate = dateOut.format(dateIn.parse(date));
        } catch (ParseException e) {
            // Text that does not parse is returned as given; the stack trace prints only in
            // developer mode.
            if (CodeNext.DEVELOPER_MODE) e.printStackTrace();
            return date;
        }
        // When the result differs from the input only by case, the input's casing is kept.
        if (!formattedDate.equalsIgnoreCase(date))
            return formattedDate;
        else
            return date;
    }
}
