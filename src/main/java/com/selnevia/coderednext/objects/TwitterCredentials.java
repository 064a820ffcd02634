package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Accepts two key sets. AccessToken, TokenSecret and ScreenName fill the plain getters;
 * AccessTokenName, AccessTokenSecret and UserName fill the getters ending in 1. Absent keys leave
 * null.
 */
public class TwitterCredentials {

    @SerializedName("AccessToken")
    private String TwitterToken;

    @SerializedName("TokenSecret")
    private String TwitterTokenSecret;

    @SerializedName("ScreenName")
    private String TwitterUserName;

    @SerializedName("AccessTokenName")
    private String TwitterToken1;

    @SerializedName("AccessTokenSecret")
    private String TwitterTokenSecret1;

    @SerializedName("UserName")
    private String TwitterUserName1;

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

    public String getTwitterUserName1() {
        return TwitterUserName1;
    }

    public String getTwitterToken1() {
        return TwitterToken1;
    }

    public String getTwitterTokenSecret1() {
        return TwitterTokenSecret1;
    }
}
