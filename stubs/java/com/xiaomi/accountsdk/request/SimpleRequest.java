// Stand-in for the vendor account SDK's plain request: real HTTP to the stand-in server (system property
// stubs.server), keeping the path and query of the URL it is given; the JSON body is read into maps and lists.
package com.xiaomi.accountsdk.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleRequest {

    public static class MapContent {
        private final Map<String, Object> body;

        public MapContent(Map<String, Object> body) {
            this.body = body;
        }

        public Object getFromBody(String key) {
            return body.get(key);
        }

        @Override
        public String toString() {
            return String.valueOf(body);
        }
    }

    /** The stand-in server's address for a URL the app gives: its path and query on stubs.server. */
    public static String serverUrl(String url) {
        String server = System.getProperty("stubs.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        return server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    public static MapContent getAsMap(String url, Map params, Map cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return toMap(request("GET", url, params, cookies));
    }

    public static MapContent postAsMap(String url, Map params, Map cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return toMap(request("POST", url, params, cookies));
    }

    /** Sends the request and gives the body as text. */
    public static String request(String method, String url, Map params, Map cookies)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        String query = encode(params);
        String target = serverUrl(url);
        if ("GET".equals(method) && !query.isEmpty()) {
            target += (target.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (Object e : cookies.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
            }
            conn.setRequestProperty("Cookie", cookie.toString());
        }
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        if (status == 401) {
            throw new AuthenticationFailureException("authentication failure: " + status);
        }
        if (status == 403) {
            throw new AccessDeniedException(status, "access denied");
        }
        if (status != 200) {
            throw new IOException("unexpected http status " + status);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    static String encode(Map params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Object e : params.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (entry.getValue() == null) {
                    continue;
                }
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    static MapContent toMap(String body) throws IOException {
        try {
            return new MapContent(jsonToMap(new JSONObject(body)));
        } catch (JSONException e) {
            throw new IOException("invalid json body: " + body, e);
        }
    }

    private static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int k = 0; k < array.length(); k++) {
                list.add(fromJson(array.get(k)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
