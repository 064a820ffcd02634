// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.geometry;

public class LinearUnit {

    private final LinearUnitId mUnitId;

    public LinearUnit(LinearUnitId unitId) {
        mUnitId = unitId;
    }

    public double toMeters(double value) {
        return value * mUnitId.mMeters;
    }
}
