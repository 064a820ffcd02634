/*
 * Holds the ID and name of a created message, read from the MessageID and Name keys.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageCreated implements Serializable {

    @SerializedName("Name")
    public String messageName;
    @SerializedName("MessageID")
    public int messageId;

    /**
     * Takes the ID first, then the name, the reverse of the field order.
     */
    public MessageCreated(int messageId, String messageName) {
        this.messageName = messageName;
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getMessageName() {
        return messageName;
    }
}
