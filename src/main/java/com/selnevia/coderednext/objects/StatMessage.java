/*
 * Holds a single text value read from the Text key, with a getter only.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

public class StatMessage {

    @SerializedName("Text")
    private String text;

    public String getText() {
        return text;
    }
}
