// Stand-in for the app's backend server: scenarios, launches and their statistics.
package backend;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;

import static backend.BackendServer.json;
import static backend.BackendServer.list;
import static backend.BackendServer.text;

/**
 * A launch records the scenario's message and audience at that moment and the targets they reach.
 * Nothing is delivered here (no phone, SMS or e-mail gateway): targets stay "queued", no call has
 * a disposition, and a launch ends only when stopped, expired, or when it has no targets.
 */
class LaunchApi {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final String SUPPORT = " Try again. If error persists, contact support.";

    static MockResponse handle(BackendServer b, BackendServer.Req r) {
        Store st = b.store;
        if (r.is("GET", "api", "scenariofiltered")) {
            List<Store.Scenario> all = new ArrayList<>(st.scenarios.values());
            all.sort(Comparator.comparing((Store.Scenario s) -> s.name.toLowerCase()));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.Scenario s : all) out.add(scenario(s));
            return list(out);
        }
        if (r.is("POST", "api", "scenario") || r.is("PUT", "api", "scenario", "*")) {
            Store.Scenario s = r.l.length == 3 ? st.scenarios.get(r.id(2)) : new Store.Scenario();
            if (s == null) return text(404, "Scenario not found.");
            String name = r.form.get("Name");
            int audienceID = number(r.form.get("AudienceID")), messageID = number(r.form.get("MessageID"));
            if (name == null || name.trim().isEmpty() || !st.audiences.containsKey(audienceID) || !st.messages.containsKey(messageID))
                return text(400, "Name, AudienceID and MessageID must name an existing audience and message.");
            if (s.id == 0) {
                s.id = st.nextId++;
                st.scenarios.put(s.id, s);
            }
            s.name = name;
            s.audienceID = audienceID;
            s.messageID = messageID;
            s.emergency = Boolean.parseBoolean(r.form.get("Emergency"));
            return json(201, scenario(s));
        }
        if (r.is("GET", "api", "scenario", "*", "count")) {
            Store.Scenario s = st.scenarios.get(r.id(2));
            Store.Audience a = s == null ? null : st.audiences.get(s.audienceID);
            return a == null ? text(404, "No counts.") : json(200, st.counts(a, r.user));
        }
        if (r.is("POST", "api", "scenario", "*", "launch")) return launch(st, r);
        if (r.is("GET", "api", "launch")) return launchList(st, r);

        Store.Launch l = r.l.length > 2 && r.l[1].equals("launch") ? st.launches.get(r.id(2)) : null;
        if (l == null) return text(404, "Launch not found.");
        if (r.is("GET", "api", "launch", "*")) return json(200, launchJson(l));
        if (r.is("GET", "api", "launch", "*", "stats")) return json(200, stats(l));
        if (r.is("GET", "api", "launch", "*", "user")) return json(200, BackendServer.userInfo(l.user));
        if (r.is("GET", "api", "launch", "*", "voice")) return list(new ArrayList<>());   // no call was attempted
        if (r.is("POST", "api", "launch", "*", "stop")) {
            if (!r.user.launchCode.equals(r.form.get("LaunchCode"))) return text(400, "Invalid user LaunchCode.");
            if (end(l) == null) {
                l.ended = Instant.now();
                l.stopped = true;
            }
            return text(201, "");
        }
        if (r.is("GET", "api", "launch", "*", "message", "*")) return launchMessage(l, r.l[4]);
        if (r.is("GET", "api", "launch", "*", "contacts", "*")) return contacts(l, r);
        return text(404, "Not found.");
    }

    static MockResponse launch(Store st, BackendServer.Req r) {
        Store.Scenario s = st.scenarios.get(r.id(2));
        if (s == null) return text(400, "Invalid ScenarioID." + SUPPORT);
        String code = r.form.get("LaunchCode");
        if (code == null || code.isEmpty()) return text(400, "Missing LaunchCode." + SUPPORT);
        if (!code.matches("\\d{1,6}")) return text(400, "Invalid LaunchCode format." + SUPPORT);
        if (!code.equals(r.user.launchCode)) return text(400, "Invalid user LaunchCode.");
        Store.Audience a = st.audiences.get(s.audienceID);
        Store.Message m = st.messages.get(s.messageID);
        if (a == null || m == null)
            return text(400, "The launch service reports unspecified data is missing or invalid." + SUPPORT);

        Store.Launch l = new Store.Launch();
        l.id = st.nextId++;
        l.scenarioID = s.id;
        l.user = r.user;
        l.name = s.name;
        l.emergency = s.emergency;
        l.autoRecall = Boolean.parseBoolean(r.form.get("AutoRecall"));
        // A missing, non-numeric or negative ExpirationMinutes becomes 0, which stats report as
        // "None".
        l.expirationMinutes = Math.max(0, number(r.form.get("ExpirationMinutes")));
        l.created = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        l.parts = new TreeMap<>();
        for (Map.Entry<String, Map<String, String>> e : m.parts.entrySet()) l.parts.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        l.ulaw = MessageApi.audio(m);
        l.wkt = Store.areaWkt(a);
        Set<Store.Contact> reached = st.audienceContacts(a);
        for (String channel : new String[]{"voice", "sms", "email", "tdd"}) {
            if (!channel(l, channel)) continue;
            for (Map.Entry<String, Store.Contact> e : Store.reach(reached, channel).entrySet()) {
                Store.Target t = new Store.Target();
                t.channel = channel;
                t.to = e.getKey();
                t.contact = e.getValue();
                l.targets.add(t);
            }
        }
        st.launches.put(l.id, l);
        return json(201, launchJson(l));
    }

    /** Whether the launched message has this channel. */
    static boolean channel(Store.Launch l, String channel) {
        return channel.equals("voice") ? l.ulaw != null || l.parts.containsKey("tts") : l.parts.containsKey(channel);
    }

    /** End time: when stopped, when expired, or the start when there was nothing to deliver; else null. */
    static Instant end(Store.Launch l) {
        if (l.ended != null) return l.ended;
        Instant expiry = l.created.plus(Duration.ofMinutes(l.expirationMinutes));
        if (l.expirationMinutes > 0 && !Instant.now().isBefore(expiry)) return expiry;
        return l.targets.isEmpty() ? l.created : null;
    }

    static MockResponse launchList(Store st, BackendServer.Req r) {
        List<Store.Launch> all = new ArrayList<>();
        String filter = r.query.get("filter");
        LocalDate from, to;
        try {
            from = r.query.get("startRange") == null ? null : LocalDate.parse(r.query.get("startRange"), DAY);
            to = r.query.get("endRange") == null ? null : LocalDate.parse(r.query.get("endRange"), DAY);
        } catch (DateTimeParseException e) {
            return text(400, "startRange and endRange must be MM/dd/yyyy.");
        }
        for (Store.Launch l : st.launches.values()) {
            LocalDate day = l.created.atZone(ZoneId.systemDefault()).toLocalDate();
            if (filter != null && !l.name.toLowerCase().contains(filter.toLowerCase())) continue;
            if (from != null && day.isBefore(from) || to != null && !day.isBefore(to)) continue;
            all.add(l);
        }
        String[] sort = r.query.getOrDefault("sort", "launchid desc").toLowerCase().split("\\s+");
        Comparator<Store.Launch> by = sort[0].equals("name")
                ? Comparator.comparing((Store.Launch l) -> l.name.toLowerCase()).thenComparingInt(l -> l.id)
                : Comparator.comparingInt((Store.Launch l) -> l.id);
        all.sort(sort.length > 1 && sort[1].equals("desc") ? by.reversed() : by);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.Launch l : page(all, r)) out.add(launchJson(l));
        return list(out);
    }

    static <T> List<T> page(List<T> all, BackendServer.Req r) {
        int skip = Math.max(0, number(r.query.get("skip")));
        String take = r.query.get("take");
        int end = take == null ? all.size() : (int) Math.min(all.size(), (long) skip + Math.max(0, number(take)));
        return skip >= end ? new ArrayList<>() : all.subList(skip, end);
    }

    static Map<String, Object> stats(Store.Launch l) {
        int[] n = new int[4];
        for (Store.Target t : l.targets) n[List.of("voice", "sms", "email", "tdd").indexOf(t.channel)]++;
        Map<String, Object> dispositions = new LinkedHashMap<>();
        for (String d : new String[]{"FX", "BY", "DA", "DL", "NR", "OI", "TO"}) dispositions.put(d, 0);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("StartTime", TIME.format(l.created));
        Instant end = end(l);
        if (end != null) o.put("EndTime", TIME.format(end));
        o.put("PhoneNumbers", n[0]);
        o.put("SMSes", n[1]);
        o.put("Emails", n[2]);
        o.put("TDDs", n[3]);
        o.put("BillableMinutes", 0);
        o.put("DispositionTotals", dispositions);
        o.put("launchVoiceDetails", new ArrayList<>());
        o.put("ExpirationMinutes", expiration(l.expirationMinutes));
        o.put("Facebook", l.parts.containsKey("facebook"));
        o.put("Tweet", l.parts.containsKey("twitter"));
        o.put("Mobile", l.parts.containsKey("mobile"));
        return o;
    }

    /** 0 -> "None", 75 -> "1 hour 15 minutes", 120 -> "2 hours", as MainStatistics maps them. */
    static String expiration(int minutes) {
        if (minutes <= 0) return "None";
        int h = minutes / 60, m = minutes % 60;
        String hours = h == 0 ? "" : h + (h == 1 ? " hour" : " hours");
        String mins = m == 0 ? "" : m + " minutes";
        return (hours + " " + mins).trim();
    }

    static MockResponse launchMessage(Store.Launch l, String part) {
        Map<String, Object> o = new LinkedHashMap<>();
        switch (part) {
            case "wav":
                if (l.ulaw == null) return text(404, "No audio.");
                o.put("WavData", Base64.getEncoder().encodeToString(l.ulaw));
                return json(200, o);
            case "polygon":
                if (l.wkt == null) return text(404, "No area.");
                o.put("Points", l.wkt);
                return json(200, o);
            case "sms":
            case "email":
            case "mobile":
                return l.parts.containsKey(part) ? json(200, l.parts.get(part)) : text(404, "Component not found.");
            case "tdd":
            case "twitter":
            case "facebook":
                if (!l.parts.containsKey(part)) return text(404, "Component not found.");
                o.put("Text", l.parts.get(part).get(part.equals("tdd") ? "TDDText" : "Text"));
                return json(200, o);
            default:
                return text(404, "Not found.");
        }
    }

    /** Per-contact rows of the voice, sms or email targets; none was attempted, so voice rows have no disposition. */
    static MockResponse contacts(Store.Launch l, BackendServer.Req r) {
        String channel = r.l[4];
        if (!List.of("voice", "sms", "email").contains(channel)) return list(new ArrayList<>());
        String filter = r.query.get("filter");
        List<Store.Target> rows = new ArrayList<>();
        for (Store.Target t : l.targets) {
            if (!t.channel.equals(channel)) continue;
            if (filter != null && !filter.isEmpty() && !(channel.equals("email")
                    ? t.to.toLowerCase().contains(filter.toLowerCase())
                    : t.to.replaceAll("\\D", "").contains(filter.replaceAll("\\D", "")))) continue;
            rows.add(t);
        }
        Comparator<Store.Target> by = Comparator.comparing((Store.Target t) -> nz(t.contact.lastName).toLowerCase())
                .thenComparing(t -> nz(t.contact.firstName).toLowerCase());
        rows.sort(r.query.getOrDefault("sort", "").toLowerCase().endsWith("desc") ? by.reversed() : by);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.Target t : page(rows, r)) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("FirstName", t.contact.firstName);
            o.put("LastName", t.contact.lastName);
            o.put("Address", t.contact.address);
            o.put(channel.equals("voice") ? "PhoneNumber" : channel.equals("sms") ? "SMSNumber" : "EmailAddress", t.to);
            o.put("Status", t.status);
            o.put("AttemptTime", TIME.format(l.created));   // queued at launch time; never attempted
            // Both flags are fixed at false because no target is ever sent.
            o.put("AcceptedByServer", false);
            o.put("EmailConfirmation", false);
            out.add(o);
        }
        return list(out);
    }

    static Map<String, Object> scenario(Store.Scenario s) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("ScenarioID", s.id);
        o.put("Name", s.name);
        o.put("AudienceID", s.audienceID);
        o.put("MessageID", s.messageID);
        o.put("Emergency", s.emergency);
        return o;
    }

    static Map<String, Object> launchJson(Store.Launch l) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("LaunchID", l.id);
        o.put("UserID", l.user.userID);
        o.put("Name", l.name);
        o.put("Emergency", l.emergency);
        o.put("Created", TIME.format(l.created));
        o.put("AutoRecall", l.autoRecall);
        return o;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }
}
