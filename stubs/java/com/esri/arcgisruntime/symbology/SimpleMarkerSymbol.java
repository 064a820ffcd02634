// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.symbology;

public class SimpleMarkerSymbol extends Symbol {

    public enum Style {
        /**
         * Only CIRCLE is defined here; the SDK also has SQUARE, CROSS, DIAMOND, TRIANGLE and X.
         */
        CIRCLE
    }

    private final Style mStyle;
    private final int mColor;
    private final float mSize;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        mStyle = style;
        mColor = color;
        mSize = size;
    }
}
