// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.symbology.Symbol;

public class Graphic {

    private final Geometry mGeometry;
    /**
     * The symbol is stored but never read, and nothing here returns it, unlike the SDK's Graphic,
     * which has getSymbol.
     */
    private final Symbol mSymbol;

    public Graphic(Geometry geometry, Symbol symbol) {
        mGeometry = geometry;
        mSymbol = symbol;
    }

    public Geometry getGeometry() {
        return mGeometry;
    }
}
