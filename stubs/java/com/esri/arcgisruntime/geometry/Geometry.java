// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.geometry;

public abstract class Geometry {

    private final SpatialReference mSpatialReference;

    Geometry(SpatialReference spatialReference) {
        mSpatialReference = spatialReference;
    }

    /**
     * Null for geometries made without a spatial reference, such as new Point(x, y).
     */
    public SpatialReference getSpatialReference() {
        return mSpatialReference;
    }
}
