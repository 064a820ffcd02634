// Stand-in for the app's backend server: audiences, their circle or polygon, all call and contact groups.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static backend.BackendServer.json;
import static backend.BackendServer.list;
import static backend.BackendServer.text;

class AudienceApi {

    static MockResponse handle(BackendServer b, BackendServer.Req r) {
        Store st = b.store;
        if (r.is("GET", "api", "contactgroup")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.ContactGroup g : st.groups.values()) out.add(group(g));
            return list(out);
        }
        if (r.is("GET", "api", "audience")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.Audience a : st.audiences.values()) out.add(brief(a));
            return list(out);
        }
        if (r.is("POST", "api", "audience")) {
            String name = r.form.get("Name");
            if (name == null || name.trim().isEmpty()) return text(400, "Name is required.");
            Store.Audience a = new Store.Audience();
            a.id = st.nextId++;
            a.name = name;
            st.audiences.put(a.id, a);
            return json(201, brief(a));
        }
        Store.Audience a = r.l.length > 3 && r.l[1].equals("audience") ? st.audiences.get(r.id(2)) : null;
        if (a == null) return text(404, "Audience not found.");
        switch (r.method + " " + r.l[3] + (r.l.length > 4 ? "/*" : "")) {
            case "GET count":
                return json(200, st.counts(a, r.user));
            case "GET allcall":
                return a.publicData == null ? text(404, "No all call.") : json(200, allCall(a));
            case "POST allcall":
                a.publicData = Boolean.parseBoolean(r.form.get("PublicData"));
                a.allGroups = Boolean.parseBoolean(r.form.get("ContactGroups"));
                return json(201, allCall(a));
            case "POST circle":
            case "PUT circle":
                try {
                    double lat = Double.parseDouble(r.form.get("Latitude"));
                    double lon = Double.parseDouble(r.form.get("Longitude"));
                    double radius = Double.parseDouble(r.form.get("Radius"));
                    if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || !(radius > 0)) throw new NumberFormatException();
                    a.latitude = lat;
                    a.longitude = lon;
                    a.radius = radius;
                    a.ring = null;          // one area per audience
                } catch (NumberFormatException | NullPointerException e) {
                    return text(400, "Latitude, Longitude and Radius are required.");
                }
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("Latitude", a.latitude);
                c.put("Longitude", a.longitude);
                c.put("Radius", a.radius);
                return json(201, c);
            case "DELETE circle":
                a.latitude = a.longitude = a.radius = null;
                // Answers 200 with an empty body even when the audience had no circle; any polygon
                // ring is left in place.
                return text(200, "");
            case "GET polygon":
                // A circle is answered as a 36-gon: the app's map draws polygons only.
                String wkt = Store.areaWkt(a);
                return wkt == null ? text(404, "No polygon.") : json(200, points(wkt));
            case "POST polygon":
            case "PUT polygon":
                List<double[]> ring = Store.parseRing(r.form.get("Points"));
                if (ring == null) return text(400, "Points must be a closed ring of at least three longitude latitude pairs.");
                a.ring = ring;
                a.latitude = a.longitude = a.radius = null;
                return json(201, points(Store.wkt(ring)));
            case "DELETE polygon":
                a.ring = null;
                return text(200, "");
            case "GET contactgroup":
                List<Map<String, Object>> out = new ArrayList<>();
                for (int id : a.groups) out.add(group(st.groups.get(id)));
                return list(out);
            case "POST contactgroup/*":
                if (r.l.length != 5 || !st.groups.containsKey(r.id(4))) return text(404, "Contact group not found.");
                a.groups.add(r.id(4));
                return text(201, "");
            case "DELETE contactgroup":
                a.groups.clear();
                return text(200, "");
            default:
                return text(404, "Not found.");
        }
    }

    static Map<String, Object> brief(Store.Audience a) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("AudienceID", a.id);
        o.put("Name", a.name);
        return o;
    }

    static Map<String, Object> group(Store.ContactGroup g) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("ContactGroupID", g.contactGroupID);
        o.put("Name", g.name);
        return o;
    }

    static Map<String, Object> allCall(Store.Audience a) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("ContactGroups", a.allGroups);
        o.put("PublicData", a.publicData);
        return o;
    }

    static Map<String, Object> points(String wkt) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("Points", wkt);
        return o;
    }
}
