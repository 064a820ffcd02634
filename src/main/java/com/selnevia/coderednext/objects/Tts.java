/*
 * Holds text-to-speech settings and the message text. The field defaults apply when the empty
 * constructor or Gson builds the object and a key is missing.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Tts implements Serializable {

    public String language = "Male";
    /**
     * The JSON Language key fills this voice field, not the field named language.
     */
    @SerializedName("Language")
    public String voice = "English";
    /**
     * Read from PrimaryMessageText and left null when that key is absent.
     */
    @SerializedName("PrimaryMessageText")
    public String textBody;

    public Tts(String language, String voice, String textBody) {
        this.language = language;
        this.voice = voice;
        this.textBody = textBody;
    }

    public Tts() {
    }
}
