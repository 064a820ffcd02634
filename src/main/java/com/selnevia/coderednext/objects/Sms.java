/*
 * Holds a text message's sender, subject and body under the Sender, Subject and Body keys; the
 * getters fill gaps with display defaults.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sms implements Serializable {

    @SerializedName("Sender")
    public String smsSender;
    @SerializedName("Subject")
    public String smsSubject;
    @SerializedName("Body")
    public String smsBody;

    public Sms(String smsSender, String smsSubject, String smsBody) {
        this.smsSender = smsSender;
        this.smsSubject = smsSubject;
        this.smsBody = smsBody;
    }

    public Sms() {
    }

    /**
     * Replaces a null or empty sender with None and stores it, so later reads and serialization
     * also see None.
     */
    public String getSmsSender() {
        if (smsSender == null || smsSender.equalsIgnoreCase("")) {
            smsSender = "None";
        }
        return smsSender;

    }

    /**
     * Same rule as the sender: null or empty becomes None and is kept.
     */
    public String getSmsSubject() {
        if (smsSubject == null || smsSubject.equalsIgnoreCase("")) {
            smsSubject = "None";
        }
        return smsSubject;
    }

    /**
     * Unlike the other two getters, an empty body stays empty; only null or the literal text null,
     * in any case, becomes the empty string.
     */
    public String getSmsBody() {
        if (smsBody == null || smsBody.equalsIgnoreCase("null")) {
            smsBody = "";
        }
        return smsBody;

    }

}
