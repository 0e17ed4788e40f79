/*
 * Fetches and validates a JSON manifest from a fixed endpoint and exposes its host allow-list.
 * open sends a request with the given query appended, with no redirects or caching, and returns
 * the connection only for status 200. read calls open with a timestamp, caps the body at 131072
 * bytes (128 KiB), requires schema 1 and a "latest" key, and runs domains so a manifest with bad
 * hosts is never returned.
 */
package app.privilix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Remote {
    static final String BASE = "https://service.example/index.php";

    static HttpURLConnection open(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + query).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("Accept-Encoding", "identity");
        try {
            // Any status other than 200, including a redirect, throws. The connection is closed on
            // failure, so the caller only ever holds a 200 connection and must disconnect it
            // itself.
            if (c.getResponseCode() != 200) throw new IOException();
            return c;
        } catch (Exception e) {
            c.disconnect();
            throw e;
        }
    }

    static JSONObject read() throws Exception {
        // The changing timestamp makes every request URL different, which works alongside the
        // no-cache header.
        HttpURLConnection c = open("?manifest=1&t=" + System.currentTimeMillis());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (out.size() + read > 131072) throw new IOException();
                out.write(buffer, 0, read);
            }
            JSONObject manifest = new JSONObject(out.toString("UTF-8"));
            if (manifest.getInt("schema") != 1 || !manifest.has("latest")) throw new IOException();
            domains(manifest);
            return manifest;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Entries are lowercased. Each must be made of dot-separated labels of 1 to 63 characters that
     * don't start or end with a hyphen, ending in a 2–63 letter suffix, with at most 253
     * characters in total. Single-label names are rejected. One bad entry, or more than 300
     * entries, fails the whole list.
     */
    static List<String> domains(JSONObject manifest) throws Exception {
        JSONArray array = manifest.getJSONArray("domains");
        if (array.length() > 300) throw new IOException();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String host = array.getString(i).toLowerCase(Locale.ROOT);
            if (host.length() <= 253 && host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) {
                values.add(host);
                continue;
            }
            throw new IOException();
        }
        return values;
    }
}
