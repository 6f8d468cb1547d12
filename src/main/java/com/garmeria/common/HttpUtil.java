/*
 * Sends one HTTP request per call over HttpURLConnection and returns the whole body as UTF-8 text.
 * The public methods differ only in HTTP method, body, timeout and cookie, and all of them
 * delegate to request. deserializeCookie turns stored cookie text into the Cookie those calls
 * accept. A call blocks for up to the timeout while connecting and again on each read.
 */
package com.garmeria.common;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls that give the response body as text, or null when the request fails or the
 * server answers with an error status.
 */
public class HttpUtil {

    /**
     * Serves as both the connect and the read timeout, so a call can wait about 30 s to connect
     * and up to 30 s between reads.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public enum HttpMethod {
        Get
    }

    public static String requestString(String url, HttpMethod method) {
        // The enum constant Get becomes "GET", the upper-case form that setRequestMethod accepts.
        return request(url, method.name().toUpperCase(), null, DEFAULT_TIMEOUT_SECONDS, null);
    }

    public static String getData(String url) {
        return request(url, "GET", null, DEFAULT_TIMEOUT_SECONDS, null);
    }

    public static String getData(String url, int timeoutSeconds, Cookie cookie) {
        return request(url, "GET", null, timeoutSeconds, cookie);
    }

    public static String post(String url, String json, Cookie cookie) {
        return request(url, "POST", json, DEFAULT_TIMEOUT_SECONDS, cookie);
    }

    /**
     * Reads a cookie written as "name=value", as a Cookie header or the first part of a
     * Set-Cookie header holds it; null when the text has no name.
     */
    public static Cookie deserializeCookie(String text) {
        // Only the part before the first semicolon counts, so attributes are dropped: "sid=ab;
        // Path=/" gives name sid and value ab.
        String pair = text.split(";")[0];
        int equals = pair.indexOf('=');
        // equals is -1 when there is no '=' and 0 for "=x", and both give null. The value may be
        // empty ("sid=") and keeps any later '=' ("a=b=c" gives value "b=c").
        if (equals <= 0) {
            return null;
        }
        return new BasicClientCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
    }

    private static String request(String url, String method, String json, int timeoutSeconds, Cookie cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Seconds become milliseconds, so the default 30 becomes 30000 ms.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            if (cookie != null) {
                // Only the name and value are sent; the cookie's domain, path and expiry play no
                // part.
                connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            if (json != null) {
                // Output must be enabled before getOutputStream, and only a non-null json body
                // does this, so the getData calls never send a body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status. Integer division keeps
            // only the status class, so 200 and 204 pass, while 304, 404 or 500 give null without
            // the body being read.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    body.write(buffer, 0, length);
                }
                // Decoding once at the end keeps a multi-byte UTF-8 character intact when it is
                // split across two 4096-byte reads.
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and I/O errors all end here and return the same null as an error
            // status.
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the body is read or the request fails; connection is still null only if
            // the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
