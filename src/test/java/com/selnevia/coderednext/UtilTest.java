/*
 * Checks Util.wktToGeopoints against WKT strings by comparing the returned rings, point by point
 * within DELTA, to expected latitude/longitude pairs. The cases are a single polygon, a polygon
 * with a hole, a multipolygon, a mixed geometry collection and an empty collection.
 */
package com.selnevia.coderednext;

import com.esri.arcgisruntime.geometry.Point;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

public class UtilTest {

    private static final double DELTA = 1e-9;

    // WKT gives "lon lat"; the point lists hold Point(lat, lon), so getX() is the latitude.
    private static void assertRing(ArrayList<Point> ring, double... latLon) {
        // The varargs hold pairs, so the ring must have half as many points as values. A size
        // mismatch fails here, before any index is read.
        assertEquals(latLon.length / 2, ring.size());
        for (int i = 0; i < ring.size(); i++) {
            assertEquals(latLon[2 * i], ring.get(i).getX(), DELTA);
            assertEquals(latLon[2 * i + 1], ring.get(i).getY(), DELTA);
        }
    }

    @Test
    public void savedAudiencePolygonBecomesOneRingOfLatLonPoints() {
        ArrayList<ArrayList<Point>> rings = Util.wktToGeopoints(
                "POLYGON ((-96.808891 32.779167, -96.7969 32.7763, -96.8017 32.7894, -96.808891 32.779167))");

        assertEquals(1, rings.size());
        assertRing(rings.get(0),
                32.779167, -96.808891, 32.7763, -96.7969, 32.7894, -96.8017, 32.779167, -96.808891);
    }

    @Test
    public void polygonAndMultipolygonKeepOnlyOuterRings() {
        ArrayList<ArrayList<Point>> polygon = Util.wktToGeopoints(
                "POLYGON ((35 10, 45 45, 15 40, 35 10), (20 30, 35 35, 30 20, 20 30))");
        assertEquals(1, polygon.size());
        // The hole (20 30, ...) adds no ring. Only the outer ring is left, with each pair swapped
        // to lat-lon, so "35 10" becomes 10, 35.
        assertRing(polygon.get(0), 10, 35, 45, 45, 40, 15, 10, 35);

        ArrayList<ArrayList<Point>> multi = Util.wktToGeopoints(
                "MULTIPOLYGON (((40 40, 20 45, 45 30, 40 40)), "
                        + "((-20.5 35, 10 30, 10 10, -20.5 35), (30 20, 20 15, 20 25, 30 20)))");
        // Each member polygon adds its outer ring in order, and the second member's hole is
        // dropped, which gives two rings.
        assertEquals(2, multi.size());
        assertRing(multi.get(0), 40, 40, 45, 20, 30, 45, 40, 40);
        assertRing(multi.get(1), 35, -20.5, 30, 10, 10, 10, 35, -20.5);
    }

    @Test
    public void geometryCollectionReadsPolygonsAndSkipsPointsAndLines() {
        ArrayList<ArrayList<Point>> rings = Util.wktToGeopoints(
                "GEOMETRYCOLLECTION (POINT (4 6), "
                        + "MULTIPOLYGON (((1 2, 3 4, 5 6, 1 2)), ((7 8, 9 10, 11 12, 7 8))), "
                        + "LINESTRING (1 1, 2 2), "
                        + "POLYGON ((-96.5 32.25, -96 32.75, -96.75 33, -96.5 32.25)))");

        // POINT and LINESTRING add nothing. The two multipolygon members add a ring each, and the
        // trailing POLYGON adds the third ring, in the order they appear.
        assertEquals(3, rings.size());
        assertRing(rings.get(0), 2, 1, 4, 3, 6, 5, 2, 1);
        assertRing(rings.get(1), 8, 7, 10, 9, 12, 11, 8, 7);
        assertRing(rings.get(2), 32.25, -96.5, 32.75, -96, 33, -96.75, 32.25, -96.5);
    }

    @Test
    public void emptyGeometryCollectionHasNoRings() {
        // size() is called directly on the result, so an empty collection must give an empty list,
        // not null.
        assertEquals(0, Util.wktToGeopoints("GEOMETRYCOLLECTION EMPTY").size());
    }
}
