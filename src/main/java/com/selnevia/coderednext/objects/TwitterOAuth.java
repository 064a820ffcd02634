/*
 * Holds the authorization URL and request token read from the AuthorizationURL and RequestToken
 * keys; both are read-only and null when their key is missing.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

public class TwitterOAuth {

    @SerializedName("AuthorizationURL")
    private String AuthUrl;

    @SerializedName("RequestToken")
    private String RequestToken;

    public String getRequestToken() {
        return RequestToken;
    }

    public String getAuthUrl() {
        return AuthUrl;
    }
}
