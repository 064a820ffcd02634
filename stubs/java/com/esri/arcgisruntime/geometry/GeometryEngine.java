// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.geometry;

/**
 * Projects between Web Mercator and WGS84 with the spherical formulas the Web Mercator
 * definition uses. A geometry without a spatial reference is not projected: its coordinates are
 * kept and it is tagged with the output spatial reference, as the SDK does.
 */
public final class GeometryEngine {

    private static final double EARTH_RADIUS = 6378137.0;
    private static final int BUFFER_VERTICES = 60;

    private GeometryEngine() {
    }

    /**
     * Only the 3857/4326 pair is converted. Any other pair keeps the coordinates and just retags
     * them, whereas the SDK projects between all supported spatial references.
     */
    public static Geometry project(Geometry geometry, SpatialReference outputSpatialReference) {
        if (geometry instanceof Multipart) {
            PointCollection in = ((Multipart) geometry).getPoints();
            PointCollection out = new PointCollection(outputSpatialReference);
            for (Point point : in) {
                out.add((Point) project(new Point(point.getX(), point.getY(), in.getSpatialReference()),
                        outputSpatialReference));
            }
            return geometry instanceof Polygon ? new Polygon(out) : new Polyline(out);
        }
        Point point = (Point) geometry;
        int inWkid = point.getSpatialReference() == null ? 0 : point.getSpatialReference().getWkid();
        int outWkid = outputSpatialReference.getWkid();
        if (inWkid == 3857 && outWkid == 4326) {
            double lon = Math.toDegrees(point.getX() / EARTH_RADIUS);
            double lat = Math.toDegrees(2 * Math.atan(Math.exp(point.getY() / EARTH_RADIUS)) - Math.PI / 2);
            return new Point(lon, lat, outputSpatialReference);
        }
        if (inWkid == 4326 && outWkid == 3857) {
            double x = EARTH_RADIUS * Math.toRadians(point.getX());
            double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(point.getY()) / 2));
            return new Point(x, y, outputSpatialReference);
        }
        return new Point(point.getX(), point.getY(), outputSpatialReference);
    }

    /**
     * Returns the input unchanged, while the SDK's simplify returns a topologically simple copy.
     */
    public static Geometry simplify(Geometry geometry) {
        return geometry;
    }

    /**
     * A circle of the given distance around a point, as a polygon in the point's spatial
     * reference. maxDeviation and curveType do not change it.
     */
    public static Polygon bufferGeodetic(Geometry geometry, double distance, LinearUnit distanceUnit,
                                         double maxDeviation, GeodeticCurveType curveType) {
        SpatialReference sr = geometry.getSpatialReference() != null ? geometry.getSpatialReference()
                : SpatialReferences.getWgs84();
        // The cast means a non-point geometry throws ClassCastException here, while the SDK
        // buffers any geometry type.
        Point center = (Point) project(geometry, SpatialReferences.getWgs84());
        double lat1 = Math.toRadians(center.getY());
        double lon1 = Math.toRadians(center.getX());
        double d = distanceUnit.toMeters(distance) / EARTH_RADIUS;
        PointCollection ring = new PointCollection(sr);
        for (int i = 0; i < BUFFER_VERTICES; i++) {
            double bearing = 2 * Math.PI * i / BUFFER_VERTICES;
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
                    + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
            double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
                    Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
            ring.add((Point) project(new Point(Math.toDegrees(lon2), Math.toDegrees(lat2),
                    SpatialReferences.getWgs84()), sr));
        }
        return new Polygon(ring);
    }
}
