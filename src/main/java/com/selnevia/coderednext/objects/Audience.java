/*
 * Serializable audience record that Gson fills from the JSON keys AudienceID and Name, alongside
 * fields the app sets itself. Being Serializable lets it be put into a Bundle or an Intent extra.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Saved audience. audienceCounts and checked have no SerializedName: the app fills them, not the
 * JSON.
 */
public class Audience implements Serializable {

    @SerializedName("AudienceID")
    public int audienceID;

    @SerializedName("Name")
    public String audienceName;

    public AudienceCounts audienceCounts;

    public boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
