// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map, only its background. It keeps the current view as a centre in Web Mercator (the
 * streets basemap's spatial reference) and a scale, and maps screen pixels through that view.
 */
public class MapView extends View {

    // Map scales assume 96 pixels per inch: at scale 1 one pixel is 0.0254 / 96 metres.
    private static final double METERS_PER_PIXEL_AT_SCALE_1 = 0.0254 / 96;

    private final List<GraphicsOverlay> mGraphicsOverlays = new ArrayList<>();
    private ArcGISMap mMap;
    private Point mCenter;
    private double mScale;
    /**
     * Both settings are stored but have no effect because no map is drawn, unlike the SDK, where
     * they change what the view shows.
     */
    private boolean mAttributionTextVisible = true;
    private WrapAroundMode mWrapAroundMode;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(ArcGISMap map) {
        mMap = map;
        Viewpoint viewpoint = map.getInitialViewpoint();
        setViewpointCenterAsync((Point) viewpoint.getTargetGeometry(), viewpoint.getTargetScale());
        map.loadAsync();
    }

    public List<GraphicsOverlay> getGraphicsOverlays() {
        return mGraphicsOverlays;
    }

    public void setAttributionTextVisible(boolean visible) {
        mAttributionTextVisible = visible;
    }

    public void setWrapAroundMode(WrapAroundMode wrapAroundMode) {
        mWrapAroundMode = wrapAroundMode;
    }

    /**
     * The view moves at once and the method returns nothing, where the SDK returns a
     * ListenableFuture<Boolean> for the change of view.
     */
    public void setViewpointCenterAsync(Point center, double scale) {
        mCenter = toMap(center);
        mScale = scale;
    }

    /**
     * Centres the view on the geometry's extent and, once the view has a size, scales it so the
     * extent just fits.
     */
    public void setViewpointGeometryAsync(Geometry boundingGeometry) {
        if (boundingGeometry instanceof Point) {
            mCenter = toMap((Point) boundingGeometry);
            return;
        }
        Multipart multipart = (Multipart) GeometryEngine.project(boundingGeometry, SpatialReferences.getWebMercator());
        if (multipart.getPoints().isEmpty()) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point point : multipart.getPoints()) {
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
        }
        mCenter = new Point((minX + maxX) / 2, (minY + maxY) / 2, SpatialReferences.getWebMercator());
        if (getWidth() > 0 && getHeight() > 0 && (maxX > minX || maxY > minY)) {
            double metersPerPixel = Math.max((maxX - minX) / getWidth(), (maxY - minY) / getHeight());
            mScale = metersPerPixel / METERS_PER_PIXEL_AT_SCALE_1;
        }
    }

    /**
     * Returns the map location (Web Mercator) under a screen pixel, or null before a map is set.
     */
    public Point screenToLocation(android.graphics.Point screenPoint) {
        if (mCenter == null) {
            return null;
        }
        double metersPerPixel = mScale * METERS_PER_PIXEL_AT_SCALE_1;
        double x = mCenter.getX() + (screenPoint.x - getWidth() / 2.0) * metersPerPixel;
        double y = mCenter.getY() - (screenPoint.y - getHeight() / 2.0) * metersPerPixel;
        return new Point(x, y, SpatialReferences.getWebMercator());
    }

    public android.graphics.Point locationToScreen(Point mapPoint) {
        Point point = toMap(mapPoint);
        double metersPerPixel = mScale * METERS_PER_PIXEL_AT_SCALE_1;
        double x = getWidth() / 2.0 + (point.getX() - mCenter.getX()) / metersPerPixel;
        double y = getHeight() / 2.0 - (point.getY() - mCenter.getY()) / metersPerPixel;
        return new android.graphics.Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * These three bodies are empty because nothing is rendered, unlike the SDK view, which pauses
     * and resumes drawing and releases its resources on dispose.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void dispose() {
    }

    // A point without a spatial reference is taken to be in the map's spatial reference already.
    private static Point toMap(Point point) {
        return (Point) GeometryEngine.project(point, SpatialReferences.getWebMercator());
    }
}
