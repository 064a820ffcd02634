/*
 * Keeps one process-wide Retrofit instance whose OkHttp client shares a cookie jar seeded from the
 * Set-Cookie headers of a retrofit 1 response. getClient returns null until initClientWithResponse
 * has run once. The first call builds the client. Later calls only replace the jar's cookies, so
 * timeouts and base URL stay as first built.
 */
package com.selnevia.coderednext.http;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.cookie.CookiesController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.client.Header;
import retrofit.client.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {
    /**
     * Assigned together with retrofit on the first init, so it is non-null whenever retrofit is;
     * the else branch below relies on that.
     */
    private static CookiesController cookieJar;

    private static Retrofit retrofit;

    /**
     * Header names match by case-sensitive substring, so Set-Cookie matches but set-cookie does
     * not; a response with no such header yields an empty list.
     */
    private static List<Cookie> parse(retrofit.client.Response response) {

        List<Cookie> cookies = new ArrayList<>();

        for (int i = 0; i < response.getHeaders().size(); i++) {
            Header header = response.getHeaders().get(i);
            HttpUrl httpUrl = HttpUrl.parse(response.getUrl());
            if (header.getName().contains("Set-Cookie")) {
                Cookie cookie = Cookie.parse(httpUrl, header.getValue());
                cookies.add(cookie);

            }
        }

        return cookies;
    }


    public static Retrofit initClientWithResponse(Response response) {
        List<Cookie> cookies = parse(response);

        if (retrofit == null) {
            cookieJar = new CookiesController(cookies);
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(300, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            // As a network interceptor this runs for every request sent on the
                            // wire, redirects included, and adds Connection: close so OkHttp does
                            // not reuse the socket.
                            Request originalRequest = chain.request();
                            Request.Builder requestBuilder = originalRequest.newBuilder()
                                    .addHeader("Connection", "close");
                            Request request = requestBuilder.build();
                            return chain.proceed(request);
                        }
                    })
                    .cookieJar(cookieJar).build();
            retrofit = new retrofit2.Retrofit.Builder()
                    .baseUrl(CodeNext.Base_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient).build();

        } else {
            cookieJar.setCookies(cookies);
        }

        return retrofit;
    }

    public static Retrofit getClient() {
        return retrofit;
    }

}
