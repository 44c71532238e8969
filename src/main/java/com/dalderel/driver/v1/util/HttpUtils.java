/*
 * Performs one blocking HttpURLConnection exchange per call. get and post only shape the URL or
 * the body; send then opens the connection, adds the token header, writes any body and reads the
 * reply as UTF-8 text.
 */
package com.dalderel.driver.v1.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calls to the auth REST API. GET sends the params as a query, POST as a JSON body; a token goes
 * in "Authorization: Bearer". The reply body is returned whatever the status, null when none.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    public static String get(String uri, String path, String token, Map<String, Object> params) {
        // Each key and value is URL-encoded as UTF-8, so {q: "a b"} gives ?q=a+b. A null value is
        // sent as the text null, and null or empty params add no ? at all.
        String query = params == null || params.isEmpty() ? "" : "?" + params.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(String.valueOf(e.getValue())))
                .collect(Collectors.joining("&"));
        return send("GET", uri + path + query, token, null);
    }

    public static String post(String uri, String path, String token, Map<String, Object> params) {
        // Gson turns a null params map into the body null.
        return send("POST", uri + path, token, GsonUtil.getGson().toJson(params));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String send(String method, String url, String token, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them. This keeps error replies readable by the caller.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when there is no body, and that case yields an empty
            // string rather than null.
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any I/O failure, such as a refused connection, returns null, so callers cannot tell
            // which step failed.
            return null;
        }
    }
}
