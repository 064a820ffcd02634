/*
 * Gson target for a user's first and last name under the keys FirstName and LastName. Unlike the
 * other objects, it does not implement Serializable.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Name of a user, as GET /api/user and GET /api/launch/{id}/user answer it.
 */
public class UserInfo {

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("LastName")
    public String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
