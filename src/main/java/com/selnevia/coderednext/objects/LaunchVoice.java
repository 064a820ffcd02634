/*
 * Carries one voice call attempt's details. Only disposition is renamed, so Gson matches each
 * other field to a key spelled exactly like it; the boxed Integer and Boolean stay null when
 * absent.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LaunchVoice implements Serializable {

    @SerializedName("Disposition")
    public String disposition;
    public String AttemptTime;
    public String FirstName;
    public String LastName;
    public String KeysPressed;
    public Integer CallLength;
    public Boolean SpecialNeeds;
    public String Address;
    public String PhoneNumber;

}
