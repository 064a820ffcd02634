/*
 * Holds tweet text under the Text key, plus a private flag that only the two-argument constructor
 * sets and getTwitter reads; without that constructor the flag is false.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Twitter implements Serializable {

    @SerializedName("Text")
    public String TwitterText;

    private boolean twitterBool;

    public Twitter(String twitterText, boolean twitter) {
        this.TwitterText = twitterText;
        this.twitterBool = twitter;
    }

    public Twitter() {
    }

    public String getTwitterText() {
        return TwitterText;
    }

    public boolean getTwitter() {
        return twitterBool;
    }
}
