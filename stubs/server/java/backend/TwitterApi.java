// Stand-in for the app's backend server: linked Twitter accounts. Twitter's own
// sign-in is not rebuilt: a plain local page on this server takes its place.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static backend.BackendServer.json;
import static backend.BackendServer.list;
import static backend.BackendServer.text;

/**
 * Flow: GET /api/TwitterLogin hands out a request token and the URL of the local sign-in page
 * (/twitter/authorize). The page asks for a screen name and redirects to /twitter/callback with
 * oauth_token and oauth_verifier. The app posts that callback URL to POST /api/TwitterLogin, which
 * answers the access token, secret and screen name; POST /api/MultipleTwitterCredentials stores them.
 */
class TwitterApi {

    static MockResponse handle(BackendServer b, BackendServer.Req r) {
        Store st = b.store;
        if (r.is("GET", "api", "twitterlogin")) {
            Store.TwitterRequest t = new Store.TwitterRequest();
            t.token = BackendServer.token();
            // The verifier is made together with the request token and never changes, whereas in
            // Twitter's OAuth 1.0a flow the oauth_verifier is issued only after the user approves
            // access on Twitter's page.
            t.verifier = BackendServer.token();
            t.user = r.user;
            st.twitterRequests.put(t.token, t);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("AuthorizationURL", b.url() + "twitter/authorize?request=" + t.token);
            o.put("RequestToken", t.token);
            return json(200, o);
        }
        if (r.is("POST", "api", "twitterlogin")) {
            Store.TwitterRequest t = st.twitterRequests.get(r.form.get("RequestToken"));
            String callback = r.form.get("HTML");
            Map<String, String> q = BackendServer.parseForm(callback == null || !callback.contains("?") ? "" : callback.substring(callback.indexOf('?') + 1));
            if (t == null || t.user != r.user || t.screenName == null
                    || !t.token.equals(q.get("oauth_token")) || !t.verifier.equals(q.get("oauth_verifier")))
                return text(400, "Invalid or unauthorised request token.");
            st.twitterRequests.remove(t.token);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("AccessToken", BackendServer.token());
            o.put("TokenSecret", BackendServer.token());
            o.put("ScreenName", t.screenName);
            return json(200, o);
        }
        if (r.is("POST", "api", "multipletwittercredentials")) {
            Store.TwitterAccount a = new Store.TwitterAccount();
            a.token = r.form.get("AccessTokenName");
            a.secret = r.form.get("AccessTokenSecret");
            a.userName = r.form.get("UserName");
            if (a.token == null || a.secret == null || a.userName == null || a.userName.isEmpty())
                return text(400, "AccessTokenName, AccessTokenSecret and UserName are required.");
            a.id = st.nextId++;
            a.user = r.user;
            st.twitterAccounts.add(a);
            return text(201, "");
        }
        if (r.is("GET", "api", "multipletwittercredentials")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.TwitterAccount a : st.twitterAccounts) {
                if (a.user != r.user) continue;
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("IsSelected", a.selected);
                o.put("TwitterCredentialID", a.id);
                o.put("AccessTokenName", a.token);
                o.put("AccessTokenSecret", a.secret);
                o.put("UserName", a.userName);
                o.put("DisplayName", a.userName);
                out.add(o);
            }
            return list(out);
        }
        return text(404, "Not found.");
    }

    /** The local sign-in page and its callback (no session: they stand for Twitter's site). */
    static MockResponse page(BackendServer b, BackendServer.Req r) {
        if (r.is("GET", "twitter", "callback")) return html("<p>Signed in. You can close this page.</p>");
        if (!r.is("GET", "twitter", "authorize")) return text(404, "Not found.");
        Store.TwitterRequest t = b.store.twitterRequests.get(r.query.get("request"));
        if (t == null) return html("<p>This sign-in request is unknown or used.</p>").setResponseCode(404);
        String name = r.query.get("screen_name");
        if (name == null || name.trim().isEmpty())
            return html("<h3>Sign in to link a Twitter account (local stand-in)</h3>"
                    + "<form method=\"get\" action=\"/twitter/authorize\">"
                    + "<input type=\"hidden\" name=\"request\" value=\"" + t.token + "\">"
                    + "Screen name: <input type=\"text\" name=\"screen_name\"> "
                    + "<input type=\"submit\" value=\"Authorize\"></form>");
        // Any screen name is accepted as typed, with no password and no check that the account
        // exists, unlike Twitter's authorize page, which has the user sign in and approve before
        // redirecting to the callback.
        t.screenName = name.trim();
        return new MockResponse().setResponseCode(302)
                .addHeader("Location", b.url() + "twitter/callback?oauth_token=" + t.token + "&oauth_verifier=" + t.verifier);
    }

    static MockResponse html(String body) {
        return new MockResponse().addHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><body>" + body + "</body></html>");
    }
}
