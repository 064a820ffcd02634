/*
 * Holds one launch as read from JSON and turns its stored creation timestamp into display text
 * each time getLaunchDate is called; the raw launchDate string itself is never changed.
 */
package com.selnevia.coderednext.objects;

import com.selnevia.coderednext.CodeNext;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Launch implements Serializable {

    @SerializedName("LaunchID")
    public int launchID;

    @SerializedName("UserID")
    public int userID;

    @SerializedName("Name")
    public String scenarioName;

    @SerializedName("Emergency")
    public boolean emergency;

    @SerializedName("Created")
    public String launchDate;

    @SerializedName("AutoRecall")
    public boolean isAutoRecall;

    /**
     * Has no key annotation, so Gson matches a key named statistics; it stays null when that key
     * is absent.
     */
    public Statistics statistics;

    public Polygon polygon;

    public Launch(int launchID, int userID, String scenarioName, boolean emergency, String launchDate) {
        this.launchID = launchID;
        this.userID = userID;
        this.scenarioName = scenarioName;
        this.emergency = emergency;
        this.launchDate = launchDate;
    }

    /**
     * Formats on every call; text that does not parse comes back unchanged.
     */
    public String getLaunchDate() {
        return convertDate(launchDate);
    }

    private String convertDate(String date) {

        // The input is read as UTC in the yyyy-MM-dd'T'HH:mm:ss form. The output format has no
        // zone set, so it uses the device zone and locale: 14:07:00 UTC on a UTC device in an
        // English locale gives 2:07 PM.
        SimpleDateFormat dateIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateIn.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateOut = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.getDefault());
        String formattedDate;
        try {
            formattedDate = dateOut.format(dateIn.parse(date));
        } catch (ParseException e) {
            if (CodeNext.DEVELOPER_MODE) e.printStackTrace();
            return date;
        }
        // When the formatted text equals the input apart from case, the input's own casing is
        // kept.
        if (!formattedDate.equalsIgnoreCase(date))
            return formattedDate;
        else
            return date;
    }
}
