// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;

public class Viewpoint {

    private final Point mCenter;
    private final double mScale;

    public Viewpoint(double latitude, double longitude, double scale) {
        mCenter = new Point(longitude, latitude, SpatialReferences.getWgs84());
        mScale = scale;
    }

    public Geometry getTargetGeometry() {
        return mCenter;
    }

    public double getTargetScale() {
        return mScale;
    }
}
