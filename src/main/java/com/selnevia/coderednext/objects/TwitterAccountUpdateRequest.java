/*
 * Request body naming one Twitter credential by its ID together with a selection flag, written
 * under the IsSelected and TwitterCredentialID keys.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

public class TwitterAccountUpdateRequest {
    @SerializedName("IsSelected")
    public boolean IsSelected;

    @SerializedName("TwitterCredentialID")
    public int TwitterCredentialID;
}
