/*
 * Carries a launch's delivery totals: per-channel counts, billable voice minutes, disposition
 * totals, voice details, expiry and which social channels were used. Start and end times are
 * stored raw and formatted with seconds on each read. getDispositions never returns null: when
 * none came in, it creates an empty DispositionTotals the first time it is read.
 */
package com.selnevia.coderednext.objects;

import com.selnevia.coderednext.CodeNext;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class Statistics implements Serializable {

    @SerializedName("StartTime")
    public String startTime;

    @SerializedName("EndTime")
    public String endTime;

    @SerializedName("PhoneNumbers")
    public int phoneNumbers;

    @SerializedName("Emails")
    public int emails;

    @SerializedName("SMSes")
    public int smses;

    @SerializedName("TDDs")
    public int tdds;

    /**
     * Read from BillableMinutes but exposed through getVoiceMinutes; a missing key gives 0.
     */
    @SerializedName("BillableMinutes")
    private int voiceMinutes;

    @SerializedName("DispositionTotals")
    public DispositionTotals dispositions;

    /**
     * Has no key annotation, so Gson matches a key named launchVoiceDetails; it stays null when
     * that key is absent.
     */
    public ArrayList<LaunchVoice> launchVoiceDetails;

    /**
     * Kept as text and returned unchanged by its getter.
     */
    @SerializedName("ExpirationMinutes")
    public String expirationMinutes;

    @SerializedName("Facebook")
    public boolean isFacebook;

    @SerializedName("Tweet")
    public boolean isTwitter;

    @SerializedName("Mobile")
    public boolean isMobile;

    public String getExpirationMinutes() {
        return expirationMinutes;
    }

    public DispositionTotals getDispositions() {
        // Stores the new empty totals, so every later call returns the same object.
        if (dispositions == null)
            dispositions = new DispositionTotals();
        return dispositions;
    }

    /**
     * Each count string must be a decimal integer. Integer.parseInt throws NumberFormatException
     * on null, empty or non-numeric text, and the object is then not built.
     */
    public Statistics(String startTime, String endTime, String phoneNumbers, String emails, String smses, String tdds) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.phoneNumbers = Integer.parseInt(phoneNumbers);
        this.emails = Integer.parseInt(emails);
        this.smses = Integer.parseInt(smses);
        this.tdds = Integer.parseInt(tdds);
    }

    public String getEndTime() {
        // Null stays null.
        if (endTime == null) {
            endTime = null;
            return endTime;
        } else if (endTime.startsWith("9999-12-31")) {
            endTime = "Not available";
            return endTime;
        } else
            return convertDate(endTime);
    }

    public int getVoiceMinutes() {
        return voiceMinutes;
    }

    public String getStartTime() {
        return convertDate(startTime);
    }

    /**
     * Same conversion as the other date helpers, but the output includes seconds: 14:07:05 UTC on
     * a UTC device in an English locale gives 2:07:05 PM.
     */
    private String convertDate(String date) {
        SimpleDateFormat dateIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateIn.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateOut = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.getDefault());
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
