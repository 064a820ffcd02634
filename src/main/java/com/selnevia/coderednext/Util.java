/*
 * Converts WKT geometry text into lists of ArcGIS Points, one list per polygon ring kept, and
 * parses each coordinate with its own decimal reader. wktToGeopoints picks a branch by keyword
 * (GEOMETRYCOLLECTION, MULTI, POLYGON, anything else); each branch keeps only the text before the
 * first "), (" so holes are dropped, strips every character except digits, '-', '.' and space,
 * splits on single spaces and pairs consecutive numbers. Each pair (a b) becomes new Point(b, a),
 * so the second number is passed first. wktPointToDouble turns each token into a double.
 */
package com.selnevia.coderednext;

import com.esri.arcgisruntime.geometry.Point;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Util {

    /**
     * Returns null for null input or when stripping runs out of memory in the collection branch;
     * otherwise a list, which outside that branch can hold empty inner lists.
     */
    public static ArrayList<ArrayList<Point>> wktToGeopoints(String wktString) {
        ArrayList<ArrayList<Point>> wholeFilterPointsList = new ArrayList<ArrayList<Point>>();
        // Splits a multipolygon where one polygon ends and the next begins; "MULTIPOLYGON (((1 2,
        // 3 4)), ((5 6, 7 8)))" yields "MULTIPOLYGON (((1 2, 3 4))" and "5 6, 7 8)))", which strip
        // to "1 2 3 4" and "5 6, 7 8" minus the comma.
        Pattern polygonSplitPattern = Pattern.compile(", \\(\\(");
        Pattern nonNumberPattern = Pattern.compile("[^0-9-. ]");
        // Index 0 of a split on this pattern is the outer ring; any following holes are discarded.
        Pattern innerRingSplitPattern = Pattern.compile("\\), \\(");
        Pattern spacePattern = Pattern.compile(" ");
        if (wktString == null)
            return null;
        if (wktString.contains("GEOMETRYCOLLECTION")) {

            /** parse type, start and end character positions of each geometry **/
            ArrayList<String> geometryStrings = new ArrayList<>();
            int i = 0;
            // Each run of letters starts a new piece whose text reaches up to the next letter, so
            // "GEOMETRYCOLLECTION (POLYGON ((1 2, 3 4)), POINT (5 6))" gives "GEOMETRYCOLLECTION
            // (", "POLYGON ((1 2, 3 4)), " and "POINT (5 6".
            while (i < wktString.length()) {
                if (Character.isLetter(wktString.charAt(i))) {
                    int s_pos = i;
                    int s_type_len = 0;
                    if (s_pos + 1 < wktString.length()) {
                        while (s_pos + s_type_len < wktString.length()
                                && Character.isLetter(wktString.charAt(s_pos + s_type_len))) {
                            ++s_type_len;
                        }
                    }
                    int e_pos = s_pos + s_type_len;
                    // The e_pos + 1 bound stops the scan one short of the end, so the last piece
                    // never includes the final character.
                    while (e_pos + 1 < wktString.length() &&
                            !Character.isLetter(wktString.charAt(e_pos))) {
                        ++e_pos;
                    }
                    geometryStrings.add(wktString.substring(s_pos, e_pos));
                    // Resumes at the letter that ended this piece so it opens the next one.
                    i = e_pos;
                    continue;
                }

                // move to next possible indexed character;
                ++i;
            }
            /** for each parsed polygon geometry, collect the points of its rings;
             *  line and point geometries are skipped
             */

            for (String geometryString : geometryStrings) {
                if(geometryString.contains("LINESTRING") || geometryString.contains("MULTILINESTRING")
                        || geometryString.contains("POINT") || geometryString.contains("MULTIPOINT")){
                    continue;
                }
                if (geometryString.contains("MULTIPOLYGON") || geometryString.contains("MULTI")) {
                    String[] parts = polygonSplitPattern.split(geometryString);
                    for (String str : parts) {
                        String coordinates = innerRingSplitPattern.split(str)[0];
                        // only numbers and space left
                        try {
                            coordinates = nonNumberPattern.matcher(coordinates).replaceAll("");
                        } catch (OutOfMemoryError e) {
                            if (CodeNext.DEVELOPER_MODE)
                                e.printStackTrace();
                            return null;
                        }
                        ArrayList<Point> filterPointsList = new ArrayList<Point>();
                        // Fewer than three characters cannot hold two numbers and a separator; the
                        // bare "GEOMETRYCOLLECTION (" piece strips to blanks and is skipped this
                        // way.
                        if (coordinates.length() < 3) {
                            continue;
                        }
                        // Pairing relies on coordinates being separated by ", ": once the comma is
                        // removed the space remains, whereas "1 2,3 4" would merge into "1 23 4".
                        String[] xy = spacePattern.split(coordinates.trim());
                        // Stepping by two with a bound of length - 1 drops a trailing unpaired
                        // number.
                        for (int j = 0; j < xy.length - 1; j += 2) {
                            double x = wktPointToDouble(xy[j]);
                            double y = wktPointToDouble(xy[j + 1]);

                            filterPointsList.add(new Point(y, x));
                        }
                        if (filterPointsList.size() > 0) {
                            wholeFilterPointsList.add(filterPointsList);
                        }
                    }
                } else {
                    ArrayList<Point> filterPointsList = new ArrayList<Point>();
                    String coordinates;
                    coordinates = innerRingSplitPattern.split(geometryString)[0];
                    // only numbers and space left
                    try {
                        coordinates = nonNumberPattern.matcher(coordinates).replaceAll("");
                    } catch (OutOfMemoryError e) {
                        if (CodeNext.DEVELOPER_MODE)
                            e.printStackTrace();
                        return null;
                    }
                    if (coordinates.length() < 3) {
                        continue;
                    }
                    String[] xy = spacePattern.split(coordinates.trim());
                    for (int j = 0; j < xy.length - 1; j += 2) {
                        double x = wktPointToDouble(xy[j]);
                        double y = wktPointToDouble(xy[j + 1]);

                        filterPointsList.add(new Point(y, x));
                    }
                    if (filterPointsList.size() > 0) {
                        wholeFilterPointsList.add(filterPointsList);
                    }
                }
            }
        } else if (wktString.contains("MULTIPOLYGON") || wktString.contains("MULTI")) {
            String[] parts = polygonSplitPattern.split(wktString);
            for (String str : parts) {
                String coordinates = innerRingSplitPattern.split(str)[0];
                // only numbers and space left
                coordinates = nonNumberPattern.matcher(coordinates).replaceAll("");
                ArrayList<Point> filterPointsList = new ArrayList<Point>();
                String[] xy = spacePattern.split(coordinates.trim());
                for (int j = 0; j < xy.length - 1; j += 2) {
                    double x = wktPointToDouble(xy[j]);
                    double y = wktPointToDouble(xy[j + 1]);

                    filterPointsList.add(new Point(y, x));
                }
                wholeFilterPointsList.add(filterPointsList);
            }
        } else if (wktString.contains("POLYGON")) {
            ArrayList<Point> filterPointsList = new ArrayList<Point>();
            String coordinates = innerRingSplitPattern.split(wktString)[0];
            coordinates = nonNumberPattern.matcher(coordinates).replaceAll("");
            coordinates = coordinates.trim();
            String[] xy = spacePattern.split(coordinates);
            for (int j = 0; j < xy.length - 1; j += 2) {
                double x = wktPointToDouble(xy[j]);
                double y = wktPointToDouble(xy[j + 1]);

                filterPointsList.add(new Point(y, x));
            }
            wholeFilterPointsList.add(filterPointsList);
        } else {
            ArrayList<Point> filterPointsList = new ArrayList<Point>();
            String coordinates = innerRingSplitPattern.split(wktString)[0];
            coordinates = nonNumberPattern.matcher(coordinates).replaceAll("");
            coordinates = coordinates.trim();
            String[] xy = spacePattern.split(coordinates);

            for (int j = 0; j < xy.length - 1; j += 2) {
                double x = wktPointToDouble(xy[j]);
                double y = wktPointToDouble(xy[j + 1]);

                filterPointsList.add(new Point(y, x));
            }
            wholeFilterPointsList.add(filterPointsList);
        }
        return wholeFilterPointsList;
    }

    /**
     * Reads digits by hand: the integer part accumulates left to right and the fraction right to
     * left, dividing by ten after each digit; "-12.25" gives 12, then fraction 5/10=0.5 and
     * (0.5+2)/10=0.25, total 12.25, negated to -12.25.
     */
    public static double wktPointToDouble(String number) {
        double result, fraction;
        boolean negative;
        int i;

        // Appending ".0" guarantees the integer loop meets a '.', so "7" reads as 7.0 and an empty
        // token from doubled spaces reads as 0.0.
        if (!number.contains("."))
            number = number + ".0";
        result = 0;
        fraction = 0;
        if (number.charAt(0) == '-') {
            negative = true;
            number = number.substring(1);
        } else
            negative = false;
        i = 0;
        while (number.charAt(i) != '.') {
            result *= 10;
            switch (number.charAt(i)) {
                case '0':
                    break;
                case '1':
                    result += 1;
                    break;
                case '2':
                    result += 2;
                    break;
                case '3':
                    result += 3;
                    break;
                case '4':
                    result += 4;
                    break;
                case '5':
                    result += 5;
                    break;
                case '6':
                    result += 6;
                    break;
                case '7':
                    result += 7;
                    break;
                case '8':
                    result += 8;
                    break;
                case '9':
                    result += 9;
                    break;

                // Other characters add nothing, but the multiply by ten above still shifts the
                // value for them.
                default:
                    break;
            }
            i++;
        }
        //Numbers after floating point
        String after_point = number.substring(i + 1);
        int len_floatingPart = after_point.length();
        for (i = 0; i < len_floatingPart; i++) {
            switch (after_point.charAt(len_floatingPart - 1 - i)) {
                case '0':
                    break;
                case '1':
                    fraction += 1;
                    break;
                case '2':
                    fraction += 2;
                    break;
                case '3':
                    fraction += 3;
                    break;
                case '4':
                    fraction += 4;
                    break;
                case '5':
                    fraction += 5;
                    break;
                case '6':
                    fraction += 6;
                    break;
                case '7':
                    fraction += 7;
                    break;
                case '8':
                    fraction += 8;
                    break;
                case '9':
                    fraction += 9;
                    break;

                default:
                    break;
            }
            fraction /= 10;
        }
        result += fraction;
        if (negative)
            result *= -1;
        return result;
    }
}
