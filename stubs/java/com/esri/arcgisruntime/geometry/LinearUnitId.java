// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.geometry;

public enum LinearUnitId {
    /**
     * Only MILES here; the SDK's enum also lists other units such as METERS, FEET and KILOMETERS.
     */
    MILES(1609.344);

    final double mMeters;

    LinearUnitId(double meters) {
        mMeters = meters;
    }
}
