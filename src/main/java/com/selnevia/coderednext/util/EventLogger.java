/*
 * Formats each event as one debug line under the EventLogger tag; nothing is stored or sent.
 */
package com.selnevia.coderednext.util;

import android.util.Log;

/**
 * Stands in for the analytics service the events were sent to (not part of this build): each
 * event is written to the Android log instead.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    /**
     * userName is null when analytics are off.
     */
    public static void logEvent(String userName, String eventName, String message) {
        // String concatenation prints a null userName as the text "null".
        Log.d(TAG, eventName + " user: " + userName + " message: " + message);
    }
}
