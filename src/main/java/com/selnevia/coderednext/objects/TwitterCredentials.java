package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Accepts two key sets. AccessToken, TokenSecret and ScreenName fill the getters starting with
 * getTwitter; AccessTokenName, AccessTokenSecret and UserName fill the getters named after those
 * keys. Absent keys leave null.
 */
public class TwitterCredentials {

    @SerializedName("AccessToken")
    private String TwitterToken;

    @SerializedName("TokenSecret")
    private String TwitterTokenSecret;

    @SerializedName("ScreenName")
    private String TwitterUserName;

    @SerializedName("AccessTokenName")
    private String AccessTokenName;

    @SerializedName("AccessTokenSecret")
    private String AccessTokenSecret;

    @SerializedName("UserName")
    private String UserName;

    private boolean API;

    public boolean isAPI() {
        return API;
    }

    public String getTwitterUserName() {
        return TwitterUserName;
    }

    public String getTwitterToken() {
        return TwitterToken;
    }

    public String getTwitterTokenSecret() {
        return TwitterTokenSecret;
    }

    public String getUserName() {
        return UserName;
    }

    public String getAccessTokenName() {
        return AccessTokenName;
    }

    public String getAccessTokenSecret() {
        return AccessTokenSecret;
    }
}
