// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.geometry;

public abstract class Multipart extends Geometry {

    private final PointCollection mPoints;

    Multipart(PointCollection points) {
        super(points.getSpatialReference());
        mPoints = points;
    }

    public PointCollection getPoints() {
        return mPoints;
    }
}
