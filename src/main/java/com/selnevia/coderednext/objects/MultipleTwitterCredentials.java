/*
 * Holds one of several Twitter accounts as read from JSON: its credential ID, token name and
 * secret, user and display names, and a selection flag. Only the selection flag can be changed
 * from outside. getDuplicateValueObject yields a separate instance, so the flag on the copy can be
 * flipped without touching the original.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

public class MultipleTwitterCredentials {

    @SerializedName("IsSelected")
    private boolean IsSelected;

    @SerializedName("TwitterCredentialID")
    private int TwitterCredentialID;

    @SerializedName("AccessTokenName")
    private String AccessTokenName;

    @SerializedName("AccessTokenSecret")
    private String AccessTokenSecret;

    @SerializedName("UserName")
    private String UserName;

    @SerializedName("DisplayName")
    private String DisplayName;

    public boolean isSelected(){return IsSelected;}

    public void setIsSelected(boolean selected) {
        IsSelected = selected;
    }

    public int getTwitterCredentialID(){return TwitterCredentialID;}

    public String getAccessTokenName(){return AccessTokenName;}

    public String getAccessTokenSecret(){return AccessTokenSecret;}

    public String getUserName(){return UserName;}

    public String getDisplayName(){return DisplayName;}

    /**
     * Copies field by field. The strings are shared references, which leaves both objects
     * unchanged because String is immutable; the int and boolean are copied by value.
     */
    public MultipleTwitterCredentials getDuplicateValueObject() {
        MultipleTwitterCredentials credentials = new MultipleTwitterCredentials();

        credentials.IsSelected=this.IsSelected;
        credentials.TwitterCredentialID=this.TwitterCredentialID;
        credentials.AccessTokenName=this.AccessTokenName;
        credentials.AccessTokenSecret=this.AccessTokenSecret;
        credentials.UserName=this.UserName;
        credentials.DisplayName=this.DisplayName;

        return credentials;
    }
}
