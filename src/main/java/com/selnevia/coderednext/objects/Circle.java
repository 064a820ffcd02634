/*
 * Serializable holder of a centre point and a radius that Gson reads and writes under the keys
 * Latitude, Longitude and Radius; the constructor sets all three together.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Circular alert area of an audience. The radius is in miles.
 */
public class Circle implements Serializable {

    @SerializedName("Latitude")
    public double latitude;

    @SerializedName("Longitude")
    public double longitude;

    /**
     * Stored as given; nothing here checks its sign or range.
     */
    @SerializedName("Radius")
    public double radius;

    public Circle(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
