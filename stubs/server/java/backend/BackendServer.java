// Stand-in for the app's backend server: HTTP entry point, routing, sessions and request parsing.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Local replacement of the backend the app calls. Data lives in memory,
 * seeded from stubs/server/seed.json. Start: main [port] (default 8090), or start(port) in tests.
 */
public class BackendServer {

    static final String SEED = "stubs/server/seed.json";
    static final String COOKIE = "CRSession";
    static final String NO_API = "Your account does not have access to the API feature.";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    // Kept here so the level stays set: MockWebServer logs every request at INFO.
    static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    static final SecureRandom RANDOM = new SecureRandom();

    final Store store;
    final MockWebServer server = new MockWebServer();
    final Map<String, Store.User> sessions = new HashMap<>();

    BackendServer(Store store) {
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Backend replacement listening on " + s.url());
    }

    /** Starts on 127.0.0.1 with the seed from the working directory; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        LOG.setLevel(Level.WARNING);
        BackendServer s = new BackendServer(Store.load(Paths.get(SEED)));
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.dispatch(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:8090/ */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** One parsed request. s = decoded path segments, l = the same in lower case. */
    static class Req {
        String method, contentType;
        String[] s, l;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        byte[] body;
        Store.User user;

        int id(int i) {
            try {
                return Integer.parseInt(s[i]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                return -1;
            }
        }

        boolean is(String m, String... path) {
            if (!method.equals(m) || l.length != path.length) return false;
            for (int i = 0; i < path.length; i++)
                if (!path[i].equals("*") && !path[i].equals(l[i])) return false;
            return true;
        }
    }

    /**
     * Synchronized, so requests that reach the store through this method run one at a time.
     */
    synchronized MockResponse dispatch(RecordedRequest request) {
        Req r = new Req();
        r.method = request.getMethod();
        r.contentType = request.getHeader("Content-Type");
        String path = request.getPath(), q = "";
        int mark = path.indexOf('?');
        if (mark >= 0) {
            q = path.substring(mark + 1);
            path = path.substring(0, mark);
        }
        List<String> segs = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) segs.add(decode(p));
        r.s = segs.toArray(new String[0]);
        r.l = new String[r.s.length];
        for (int i = 0; i < r.s.length; i++) r.l[i] = r.s[i].toLowerCase();
        r.query = parseForm(q);
        r.body = request.getBody().readByteArray();
        if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded"))
            r.form = parseForm(new String(r.body, StandardCharsets.UTF_8));

        if (r.l.length > 0 && r.l[0].equals("twitter")) return TwitterApi.page(this, r);
        if (r.l.length < 2 || !r.l[0].equals("api")) return text(404, "Not found");
        if (r.is("POST", "api", "login")) return login(r);

        r.user = sessions.get(cookie(request.getHeader("Cookie")));
        if (r.user == null) return text(401, "Authorization has been denied for this request.");
        if (r.is("GET", "api", "user")) return json(200, userInfo(r.user));
        if (!r.user.features.contains("API")) return text(401, NO_API);

        switch (r.l[1]) {
            case "message": return MessageApi.handle(this, r);
            case "audience":
            case "contactgroup": return AudienceApi.handle(this, r);
            case "scenario":
            case "scenariofiltered":
            case "launch": return LaunchApi.handle(this, r);
            case "twitterlogin":
            case "multipletwittercredentials": return TwitterApi.handle(this, r);
            default: return text(404, "Not found");
        }
    }

    /** POST /api/login: 200 with one Link per feature and a new session cookie, or 401. */
    MockResponse login(Req r) {
        Store.User u = r.form.get("Username") == null || r.form.get("Password") == null ? null
                : store.user(r.form.get("Username"), r.form.get("Password"));
        if (u == null) return text(401, "The user name or password is incorrect.");
        String token = token();
        sessions.put(token, u);
        List<Map<String, Object>> links = new ArrayList<>();
        for (String f : u.features) {
            Map<String, Object> link = new LinkedHashMap<>();
            // Every link gets this same href and a generated description; only rel carries the
            // user's feature name.
            link.put("href", "/api/login");
            link.put("rel", f);
            link.put("description", "Feature " + f);
            links.add(link);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Message", "Login successful.");
        body.put("Links", links);
        return json(200, body).addHeader("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    static Map<String, Object> userInfo(Store.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserID", u.userID);
        m.put("Username", u.username);
        m.put("FirstName", u.firstName);
        m.put("LastName", u.lastName);
        m.put("Email", u.email);
        return m;
    }

    // ---- helpers ----

    static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
        }
        return null;
    }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** key=value&... (form bodies and queries); a repeated key keeps the last value. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    /** The content of the multipart part with this name, or null. */
    static byte[] multipart(Req r, String name) {
        if (r.contentType == null || !r.contentType.contains("boundary=")) return null;
        String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        // ISO-8859-1 maps bytes to chars one to one, so string search is safe on binary content.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"" + name + "\"")) continue;
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .addHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(body);
    }

    /** A JSON list, or 404 when it is empty (the app reads 404 as "none"). */
    static MockResponse list(List<?> items) {
        return items.isEmpty() ? text(404, "No records found.") : json(200, items);
    }
}
