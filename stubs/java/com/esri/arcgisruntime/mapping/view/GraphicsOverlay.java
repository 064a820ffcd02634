// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.mapping.view;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay {

    private final List<Graphic> mGraphics = new ArrayList<>();

    /**
     * This is a plain list, and adding a graphic draws nothing, unlike the SDK, whose list updates
     * the drawn overlay.
     */
    public List<Graphic> getGraphics() {
        return mGraphics;
    }
}
