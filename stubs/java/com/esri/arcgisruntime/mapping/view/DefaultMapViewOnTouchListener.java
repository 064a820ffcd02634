// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Takes every touch on the map view and reports confirmed single taps to onSingleTapConfirmed,
 * which subclasses override.
 */
public class DefaultMapViewOnTouchListener implements View.OnTouchListener {

    protected final Context mContext;
    protected final MapView mMapView;
    private final GestureDetector mGestureDetector;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        mContext = context;
        mMapView = mapView;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return DefaultMapViewOnTouchListener.this.onSingleTapConfirmed(e);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only taps are detected here; the SDK listener also pans, zooms and rotates the map from
        // these touches.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
}
