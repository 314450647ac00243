/*
 * Sends JSON POST requests to a studio server and returns the raw status and body. Each public
 * method checks its inputs against fixed patterns, builds a request body and hands it to post.
 * post sets the headers, writes the body, rejects redirects and non-JSON replies, and reads at
 * most MAX_BYTES. Export, send and self-license pass a caller-supplied cookie, while activate and
 * refresh go to the license endpoint without one. Each call opens and disconnects its own
 * connection.
 */
package com.beldatra.tattoobooking;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Client for the Studio pocket export and pocket license endpoints.
 */
public final class PocketExportClient {

    /**
     * Each constant holds a fixed request body with an empty payload, and send posts it unchanged.
     */
    public enum Action {
        EXPORT("{\"type\":\"studioPocketExport\",\"payload\":{}}"),
        ACCESS("{\"type\":\"studioPocketAccess\",\"payload\":{}}");

        final String body;
        Action(String b) { body = b; }
    }

    /**
     * This is read once when the class initializes, so changing the system property later does not
     * alter the three endpoint strings.
     */
    public static final String STUDIO_URL = System.getProperty("studio.url", "https://studio.example");
    public static final String ENDPOINT = STUDIO_URL + "/api/save";
    public static final String LICENSE_ENDPOINT = STUDIO_URL + "/api/pocket-license";
    /**
     * The device must be exactly 64 lowercase hex characters, so selfLicense can splice it into
     * its JSON text without any quote or backslash getting in.
     */
    private static final Pattern DEVICE = Pattern.compile("^[a-f0-9]{64}$");
    /**
     * The code is four groups of five uppercase letters or digits joined by hyphens, 23 characters
     * in all.
     */
    private static final Pattern CODE = Pattern.compile("^[0-9A-Z]{5}(-[0-9A-Z]{5}){3}$");
    /**
     * The token is two URL-safe base64 segments joined by a dot, the first 10 to 3500 characters
     * long and the second 40 to 200.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{10,3500}\\.[A-Za-z0-9_-]{40,200}$");
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    public static final class Result {
        public final int    status;
        public final String body;
        Result(int s, String b) { status = s; body = b; }
    }

    public static Result download(String cookie) throws Exception {
        return send(cookie, Action.EXPORT);
    }

    public static Result send(String cookie, Action action) throws Exception {
        return post(ENDPOINT, cookie, action.body);
    }

    /**
     * A device that fails the pattern throws IllegalArgumentException before any network work.
     */
    public static Result selfLicense(String cookie, String device) throws Exception {
        if (device == null || !DEVICE.matcher(device).matches())
            throw new IllegalArgumentException("BAD_DEVICE");
        return post(ENDPOINT, cookie, "{\"type\":\"pocketLicenseSelf\",\"payload\":{\"device\":\"" + device + "\"}}");
    }

    public static Result activate(String code, String device) throws Exception {
        if (code == null || !CODE.matcher(code).matches() || device == null || !DEVICE.matcher(device).matches())
            throw new IllegalArgumentException("BAD_INPUT");
        JSONObject o = new JSONObject();
        o.put("op", "activate");
        o.put("code", code);
        o.put("device", device);
        // The label falls back to "Android" when Build.MODEL is null.
        o.put("label", Build.MODEL == null ? "Android" : Build.MODEL);
        return post(LICENSE_ENDPOINT, null, o.toString());
    }

    public static Result refresh(String token, String device) throws Exception {
        if (token == null || !TOKEN.matcher(token).matches() || device == null || !DEVICE.matcher(device).matches())
            throw new IllegalArgumentException("BAD_INPUT");
        JSONObject o = new JSONObject();
        o.put("op", "refresh");
        o.put("token", token);
        o.put("device", device);
        return post(LICENSE_ENDPOINT, null, o.toString());
    }

    private static Result post(String endpoint, String cookie, String bodyText) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // With redirects off, a 3xx reply comes back as its own status and is turned into an
            // IOException below instead of being followed.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Cache-Control", "no-store");
            if (cookie != null && !cookie.isEmpty())
                c.setRequestProperty("Cookie", cookie);
            c.setDoOutput(true);

            byte[] data = bodyText.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream os = c.getOutputStream()) { os.write(data); }

            // The status check comes before the content-type check, so a redirect reports
            // SERVER_REDIRECT whatever its content type.
            int status = c.getResponseCode();
            String ct = c.getContentType();
            if (status >= 300 && status < 400)
                throw new IOException("SERVER_REDIRECT");
            if (ct == null || !ct.toLowerCase(Locale.ROOT).contains("application/json"))
                throw new IOException("SERVER_NOT_JSON_HTTP_" + status);
            // The error stream can be null, which the loop below treats as an empty body.
            // Response size is capped at MAX_BYTES.
            try (InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                if (is != null) {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) != -1) {
                        // The size is checked before writing, so with 4194300 bytes buffered and
                        // an 8192-byte chunk the sum passes 4194304 and the read aborts.
                        if (buf.size() + n > MAX_BYTES) throw new IOException("RESPONSE_TOO_LARGE");
                        buf.write(chunk, 0, n);
                    }
                }
                String body = buf.toString("UTF-8");
                // A blank or whitespace-only body is returned as "{}", and any other body is kept
                // untrimmed.
                return new Result(status, body.trim().isEmpty() ? "{}" : body);
            }
        } finally {
            c.disconnect();
        }
    }
}
