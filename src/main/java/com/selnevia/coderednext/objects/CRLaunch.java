/*
 * Holds the settings of one launch, usually reached through a lazily created shared instance.
 */
package com.selnevia.coderednext.objects;

import java.util.Calendar;

public class CRLaunch {

    public String launchId;
    public CRAudienceArea area;
    public Calendar date;
    public boolean isSendText;
    public boolean isSendCall;
    public boolean isSendEmail;
    public String message;
    public int totalCalls;
    public boolean isLaunchToMobile;
    public boolean isAudioRecorded;

    private static CRLaunch sharedObject;
    public static CRLaunch sharedInstance() {
        if (sharedObject == null) {
            sharedObject = new CRLaunch();
        }
        return sharedObject;
    }
    /**
     * Requires sharedInstance to have run first, otherwise sharedObject is null and the first
     * write throws NullPointerException. It resets only the id, date, message, call total and
     * mobile flag. The area, the send flags and isAudioRecorded keep their values.
     */
    public static void clearInstance(){
        CRLaunch crLaunch = CRLaunch.sharedObject;
        crLaunch.launchId = "";
        crLaunch.date = null;
        crLaunch.message = "";
        crLaunch.totalCalls = 0;
        crLaunch.isLaunchToMobile = true;
    }

    /**
     * New launches default to sending to mobile, with no recorded audio.
     */
    public CRLaunch(){
        this.isLaunchToMobile = true;
        isAudioRecorded = false;
    }

}
