/*
 * Holds one Facebook page's credentials as Gson reads them: the PageName, AccessToken, PageID and
 * FacebookUserID keys fill the private fields, and the getters and setters are the only way in or
 * out. The selection flag is a boxed Boolean, so it stays null when its key is absent.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookPageCredentials implements Serializable {

    @SerializedName("PageName")
    private String FbPageName;

    @SerializedName("AccessToken")
    private String FbPageToken;

    @SerializedName("PageID")
    private String FbPageID;

    @SerializedName("FacebookUserID")
    private String FbUserID;

    @SerializedName("isSelected")
    private Boolean isSelected;

    private boolean API;


    public String getFbPageName() {
        return FbPageName;
    }

    public String getFbPageID() {
        return FbPageID;
    }

    /**
     * Returns the page access token, which comes from the AccessToken key.
     */
    public String getFbToken() {
        return FbPageToken;
    }

    public String getFbUserID() {
        return FbUserID;
    }

    public Boolean getIsSelected(){
        return isSelected;
    }

    public void setFbPageName(String fbPageName) {
        FbPageName = fbPageName;
    }

    public void setFbPageID(String fbPageID) {
        FbPageID = fbPageID;
    }

    public void setFbToken(String fbToken) {
        FbPageToken = fbToken;
    }

    public void setFbUserID(String fbUserID) {
        FbUserID = fbUserID;
    }

    /**
     * Null is accepted here and handed back unchanged by getIsSelected.
     */
    public void setPageIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }
}
