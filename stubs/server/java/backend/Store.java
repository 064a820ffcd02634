// Stand-in for the app's backend server: its data model, kept in memory and seeded from seed.json.
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** In-memory data of one organisation: seeded users, contacts and groups, plus what the app creates. */
public class Store {

    // Seeded records; field names map to the seed's keys (FirstName -> firstName).
    public static class User {
        int userID;
        String username, password, firstName, lastName, email, launchCode;
        List<String> features = new ArrayList<>();
    }

    public static class Contact {
        int contactID;
        String firstName, lastName, address, city, state, zip;
        double latitude, longitude;
        String homePhone, workPhone, cellPhone, otherPhone, textNumber;
        String homeEmail, workEmail, otherEmail, tddNumber;
        boolean publicData;
    }

    public static class ContactGroup {
        int contactGroupID;
        String name;
        List<Integer> members = new ArrayList<>();
    }

    static class Seed {
        List<User> users = new ArrayList<>();
        List<Contact> contacts = new ArrayList<>();
        List<ContactGroup> contactGroups = new ArrayList<>();
    }

    // Records the app creates.
    public static class Audience {
        int id;
        String name;
        Double latitude, longitude, radius;      // circle, radius in miles
        List<double[]> ring;                     // polygon, lon/lat pairs, closed
        Boolean publicData, allGroups;           // all call, null when not set
        Set<Integer> groups = new LinkedHashSet<>();
    }

    public static class Message {
        int id;
        String name;
        // Component name (tts, sms, email, tdd, twitter, facebook, mobile) -> its JSON fields.
        Map<String, Map<String, String>> parts = new TreeMap<>();
        byte[] ulaw;                             // recorded WAV as 8 kHz mono G.711 mu-law
        byte[] spoken;                           // the TTS text spoken, the same way
    }

    public static class Scenario {
        int id;
        String name;
        int audienceID, messageID;
        boolean emergency;
    }

    public static class Target {
        String channel;                          // voice, sms, email, tdd
        String to;                               // number or address
        Contact contact;
        String status = "queued";
    }

    public static class Launch {
        int id, scenarioID, expirationMinutes;
        User user;
        String name;
        boolean emergency, autoRecall, stopped;
        Instant created, ended;
        Map<String, Map<String, String>> parts;  // message components at launch time
        byte[] ulaw;
        String wkt;                              // audience area at launch time
        List<Target> targets = new ArrayList<>();
    }

    public static class TwitterAccount {
        int id;
        User user;
        String token, secret, userName;
        boolean selected;
    }

    public static class TwitterRequest {
        String token, verifier, screenName;
        User user;
    }

    final List<User> users;
    final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    final Map<Integer, ContactGroup> groups = new LinkedHashMap<>();
    final Map<Integer, Audience> audiences = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    final Map<Integer, Scenario> scenarios = new LinkedHashMap<>();
    final Map<Integer, Launch> launches = new LinkedHashMap<>();
    final List<TwitterAccount> twitterAccounts = new ArrayList<>();
    final Map<String, TwitterRequest> twitterRequests = new HashMap<>();
    int nextId = 1;

    static final Gson SEED_GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    Store(Seed seed) {
        users = seed.users;
        for (Contact c : seed.contacts) contacts.put(c.contactID, c);
        for (ContactGroup g : seed.contactGroups) groups.put(g.contactGroupID, g);
    }

    /** Reads the seed file, e.g. stubs/server/seed.json from the working directory /work/main. */
    public static Store load(Path seedFile) throws IOException {
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return new Store(SEED_GSON.fromJson(r, Seed.class));
        }
    }

    User user(String username, String password) {
        for (User u : users)
            if (u.username.equalsIgnoreCase(username) && u.password.equals(password)) return u;
        return null;
    }

    // ---- audience contents ----

    /** Contacts in the area, in the chosen groups, and all-call sets. */
    Set<Contact> audienceContacts(Audience a) {
        Set<Contact> set = new LinkedHashSet<>();
        for (Contact c : contacts.values()) {
            if (a.radius != null && miles(a.latitude, a.longitude, c.latitude, c.longitude) <= a.radius) set.add(c);
            if (a.ring != null && inside(a.ring, c.longitude, c.latitude)) set.add(c);
            if (Boolean.TRUE.equals(a.publicData) && c.publicData) set.add(c);
        }
        for (ContactGroup g : groups.values())
            if (a.groups.contains(g.contactGroupID) || Boolean.TRUE.equals(a.allGroups))
                for (int id : g.members) if (contacts.containsKey(id)) set.add(contacts.get(id));
        return set;
    }

    /** Distinct numbers or addresses per channel, each with the first contact that has it. */
    static Map<String, Contact> reach(Set<Contact> set, String channel) {
        Map<String, Contact> out = new LinkedHashMap<>();
        for (Contact c : set) {
            String[] values;
            switch (channel) {
                case "voice": values = new String[]{c.homePhone, c.workPhone, c.cellPhone, c.otherPhone}; break;
                case "sms": values = new String[]{c.textNumber}; break;
                case "email": values = new String[]{c.homeEmail, c.workEmail, c.otherEmail}; break;
                default: values = new String[]{c.tddNumber};
            }
            for (String v : values)
                if (v != null && !v.trim().isEmpty() && !out.containsKey(v.trim())) out.put(v.trim(), c);
        }
        return out;
    }

    Map<String, Object> counts(Audience a, User u) {
        Set<Contact> set = audienceContacts(a);
        int twitter = 0;
        for (TwitterAccount t : twitterAccounts) if (t.user == u) twitter++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Contacts", String.valueOf(set.size()));
        m.put("Phone", String.valueOf(reach(set, "voice").size()));
        m.put("Email", String.valueOf(reach(set, "email").size()));
        m.put("SMS", String.valueOf(reach(set, "sms").size()));
        m.put("tdd", String.valueOf(reach(set, "tdd").size()));
        m.put("facebook", "0");
        m.put("twitter", String.valueOf(twitter));
        return m;
    }

    // ---- geometry ----

    /** Haversine distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    /** Ray casting on lon/lat. */
    static boolean inside(List<double[]> ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i), b = ring.get(j);
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    /** Parses "x y,x y,..." (or a WKT POLYGON) into a closed ring; null when it is not a valid ring. */
    static List<double[]> parseRing(String points) {
        if (points == null) return null;
        String s = points.replaceAll("(?i)polygon|[()]", "").trim();
        List<double[]> ring = new ArrayList<>();
        try {
            for (String pair : s.split(",")) {
                String[] xy = pair.trim().split("\\s+");
                if (xy.length != 2) return null;
                double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
                if (Math.abs(x) > 180 || Math.abs(y) > 90) return null;
                ring.add(new double[]{x, y});
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (ring.isEmpty()) return null;
        double[] first = ring.get(0), last = ring.get(ring.size() - 1);
        if (first[0] != last[0] || first[1] != last[1]) ring.add(first);
        return ring.size() >= 4 ? ring : null;
    }

    /** WKT as the app's Util.wktToGeopoints reads it: ", " separators, plain decimals. */
    static String wkt(List<double[]> ring) {
        StringBuilder sb = new StringBuilder("POLYGON ((");
        for (int i = 0; i < ring.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(BigDecimal.valueOf(ring.get(i)[0]).toPlainString()).append(' ')
              .append(BigDecimal.valueOf(ring.get(i)[1]).toPlainString());
        }
        return sb.append("))").toString();
    }

    /** A 36-gon approximating a circle, since the app's map draws polygons only. */
    static List<double[]> circleRing(double lat, double lon, double radiusMiles) {
        List<double[]> ring = new ArrayList<>();
        double d = radiusMiles / 3958.8, la = Math.toRadians(lat), lo = Math.toRadians(lon);
        for (int i = 0; i <= 36; i++) {
            double brg = Math.toRadians(i % 36 * 10);
            double lat2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(brg));
            double lon2 = lo + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(la), Math.cos(d) - Math.sin(la) * Math.sin(lat2));
            ring.add(new double[]{Math.round(Math.toDegrees(lon2) * 1e6) / 1e6, Math.round(Math.toDegrees(lat2) * 1e6) / 1e6});
        }
        return ring;
    }

    /** The audience's area as WKT, or null when it has none. */
    static String areaWkt(Audience a) {
        if (a.ring != null) return wkt(a.ring);
        if (a.radius != null) return wkt(circleRing(a.latitude, a.longitude, a.radius));
        return null;
    }
}
