/*
 * Gathers one message's name, audio data and per-channel content objects, together with a boolean
 * per channel saying which channels are in use. The seven-flag constructor sets only those channel
 * flags; the content objects and the wav flag are filled in separately, and Links starts empty.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Message implements Serializable {

    /**
     * Fixed version number for Java serialization; changing it stops earlier serialized instances
     * from loading.
     */
    private static final long serialVersionUID = 7847337844487347732L;

    @SerializedName("Name")
    public String name;
    @SerializedName("WavData")
    public String wavData;
    public boolean existingMessage;
    public MessageCreated messageCreated;
    public Tts textToSpeech;
    public Sms textObject;
    public MobileApp mobileObject;
    public Email emailObject;
    public Tdd tddObject;
    public Twitter twitterObject;
    public Facebook fbObject;
    /**
     * File serializes its path, not the recorded audio bytes.
     */
    public File recordedWAVFile;
    public boolean wav;
    public boolean voice;
    public boolean text;
    public ArrayList<Link> Links = new ArrayList<>();
    public boolean tdd;
    public boolean mobile;
    public boolean email;
    public boolean twitter;
    public boolean facebook;

    public Message() {
    }

    /**
     * Sets only existingMessage; every channel flag stays false and every content object stays
     * null.
     */
    public Message(boolean existingMessage) {
        this.existingMessage = existingMessage;
    }

    public Message(boolean voiceBool, boolean textBool, boolean tddBool, boolean emailBool, boolean mobileBool, boolean twitterBool, boolean facebookBool) {
        this.voice = voiceBool;
        this.text = textBool;
        this.tdd = tddBool;
        this.email = emailBool;
        this.mobile = mobileBool;
        this.twitter = twitterBool;
        this.facebook = facebookBool;
    }

}
