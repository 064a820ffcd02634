// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.tasks.geocode;

import com.esri.arcgisruntime.geometry.Point;

public class GeocodeResult {

    private final String mLabel;
    private final Point mDisplayLocation;

    /**
     * A result here has only a label and a location; the SDK result also has a score and
     * attributes.
     */
    public GeocodeResult(String label, Point displayLocation) {
        mLabel = label;
        mDisplayLocation = displayLocation;
    }

    public String getLabel() {
        return mLabel;
    }

    public Point getDisplayLocation() {
        return mDisplayLocation;
    }
}
