/*
 * Keeps the HTTP client's cookies in memory and hands them to OkHttp. loadForRequest filters them
 * by expiry and URL match, saveFromResponse merges new cookies over stored ones, and setCookies
 * replaces the whole list. All three methods are synchronized on the jar. Each builds a new list
 * and then assigns it, so a list already returned or iterated is never changed afterwards.
 */
package com.selnevia.coderednext.cookie;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar of the Retrofit 2 client, seeded with the session cookies of the login response.
 */
public class CookiesController implements CookieJar {

    /**
     * Never null after construction, because setCookies turns null input into an empty list.
     */
    private List<Cookie> cookies = new ArrayList<>();

    public CookiesController(List<Cookie> cookies) {
        setCookies(cookies);
    }

    /**
     * Replaces the stored cookies; null entries (Set-Cookie values that did not parse) are
     * dropped.
     */
    public synchronized void setCookies(List<Cookie> cookies) {
        List<Cookie> kept = new ArrayList<>();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie != null) {
                    kept.add(cookie);
                }
            }
        }
        this.cookies = kept;
    }

    /**
     * Unexpired cookies that match the request URL (a cookie with Path=/ matches every path of its
     * host).
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        // A cookie whose expiresAt is not later than now is skipped here but stays stored until a
        // response replaces it.
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            if (cookie.expiresAt() > now && cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }

    /**
     * A cookie from a response replaces the stored one with the same name, domain and path.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
        List<Cookie> merged = new ArrayList<>();
        for (Cookie stored : cookies) {
            boolean replaced = false;
            for (Cookie cookie : responseCookies) {
                // Example: a stored "sid" cookie with path / is dropped when the response carries
                // "sid" for the same domain and path /, while a stored "sid" with path /api is
                // kept beside the new one.
                if (cookie.name().equals(stored.name()) && cookie.domain().equals(stored.domain()) && cookie.path().equals(stored.path())) {
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                merged.add(stored);
            }
        }
        // Response cookies are appended as given, expired ones included, which loadForRequest
        // later skips. Two cookies with the same key in one response are both kept.
        merged.addAll(responseCookies);
        cookies = merged;
    }
}
