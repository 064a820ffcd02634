/*
 * Holds a mobile app alert body and its expiry under the Body and ExpiresMinutes keys; the expiry
 * is kept as text, not as a number.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MobileApp implements Serializable {

    @SerializedName("Body")
    public String mobileBody;
    @SerializedName("ExpiresMinutes")
    public String expirationTime;

    public MobileApp() {
    }

    public MobileApp(String mobileBody, String expirationTime) {
        this.mobileBody = mobileBody;
        this.expirationTime = expirationTime;
    }
}
