// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.mapping;

import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedEvent;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the basemap type and the first view. There are no tiles to fetch, so loading always
 * succeeds; listeners hear LOADED on the main thread.
 */
public class ArcGISMap {

    // Scale of level of detail 0 in the Web Mercator tiling scheme; each level halves it.
    private static final double LOD_0_SCALE = 591657527.591555;

    private final Basemap.Type mBasemapType;
    private final Viewpoint mInitialViewpoint;
    private final List<LoadStatusChangedListener> mListeners = new ArrayList<>();
    private LoadStatus mLoadStatus = LoadStatus.NOT_LOADED;

    public ArcGISMap(Basemap.Type basemapType, double latitude, double longitude, int levelOfDetail) {
        mBasemapType = basemapType;
        mInitialViewpoint = new Viewpoint(latitude, longitude, LOD_0_SCALE / Math.pow(2, levelOfDetail));
    }

    public Viewpoint getInitialViewpoint() {
        return mInitialViewpoint;
    }

    public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        mListeners.add(listener);
    }

    public void loadAsync() {
        if (mLoadStatus != LoadStatus.NOT_LOADED) {
            return;
        }
        // Listeners here hear only LOADED, where the SDK also reports the change to LOADING.
        mLoadStatus = LoadStatus.LOADING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoadStatus = LoadStatus.LOADED;
                for (LoadStatusChangedListener listener : new ArrayList<>(mListeners)) {
                    listener.loadStatusChanged(new LoadStatusChangedEvent(ArcGISMap.this, mLoadStatus));
                }
            }
        });
    }
}
