/*
 * Wraps a polygon's points as one string under the Points key; its format is not parsed here.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Polygon implements Serializable {

    @SerializedName("Points")
    public String points;

    public Polygon(String points) {
        this.points = points;
    }
}
