// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.symbology;

public class SimpleFillSymbol extends Symbol {

    public enum Style {
        /**
         * Only SOLID is defined here; the SDK also has fill styles such as CROSS and NULL.
         */
        SOLID
    }

    private final Style mStyle;
    private final int mColor;
    private final SimpleLineSymbol mOutline;

    public SimpleFillSymbol(Style style, int color, SimpleLineSymbol outline) {
        mStyle = style;
        mColor = color;
        mOutline = outline;
    }
}
