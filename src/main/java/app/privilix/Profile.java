/*
 * Fetches a proxy subscription over HTTPS and turns its YAML into a rule-mode JSON config with a
 * fallback group (AUTO) and a select group (SELECT) on top of it. download fetches the host
 * allow-list through Remote, validates the URL with syntax and check, and follows at most three
 * redirects, re-checking each one. It caps the body at LIMIT bytes and passes it, together with
 * the Subscription-Userinfo header, to parse. parse also reads an expiry date, first from proxy
 * labels and then from the header, and collects renewal notes. runtimeConfig, coreConfig and
 * contains then work on the saved object that parse returns.
 */
package app.privilix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class Profile {
    /**
     * Caps both the downloaded body in bytes and the YAML input in code points (2 × 1024 × 1024 =
     * 2097152).
     */
    static final int LIMIT = 2 * 1024 * 1024;
    static final String AUTO = "JKKA-AUTO";
    static final String SELECT = "JKKA-SELECT";
    static final String TEST = "https://www.gstatic.com/generate_204";

    /**
     * The URL must use https and have a host of lowercase letters, digits, dots and hyphens, with
     * no trailing or doubled dot. It may not have user info or a fragment, its port must be absent
     * or 443, its path must be at least two characters, and the raw string may be at most 4096
     * characters. Any other input throws IllegalArgumentException.
     */
    static URI syntax(String raw) throws Exception {
        URI u = new URI(raw);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        // The raw-authority comparison rejects anything beyond the bare host and an optional
        // ":443". For example, "host:0443" parses to port 443 but fails because the raw authority
        // is not "host:443". The path rule rejects an empty path and "/".
        if (!"https".equalsIgnoreCase(u.getScheme()) || host.isEmpty() || !host.matches("[a-z0-9.-]+") ||
                host.endsWith(".") || host.contains("..") ||
                !u.getRawAuthority().equalsIgnoreCase(host + (u.getPort() == 443 ? ":443" : "")) ||
                u.getRawUserInfo() != null || u.getRawFragment() != null ||
                (u.getPort() != -1 && u.getPort() != 443) || u.getPath() == null ||
                u.getPath().length() < 2 || raw.length() > 4096) {
            throw new IllegalArgumentException();
        }
        return u;
    }

    /**
     * The host passes if it equals an allowed entry or is a subdomain of one. The "." prefix stops
     * "xexample.org" from matching "example.org". An empty list always ends in Denied.
     */
    static URI check(String raw, List<String> allowed) throws Exception {
        URI u = syntax(raw);
        String host = u.getHost().toLowerCase(Locale.ROOT);
        boolean known = false;
        for (String item : allowed) known |= host.equals(item) || host.endsWith("." + item);
        if (!known) throw new Denied();
        return u;
    }

    /**
     * If the allow-list can't be read, the error becomes ServerError. A host outside the list
     * gives Denied, content that fails to parse gives FormatError, and other transport or status
     * failures surface as IOException.
     */
    static JSONObject download(String raw) throws Exception {
        List<String> allowed;
        try {
            allowed = Remote.domains(Remote.read());
        } catch (Exception e) {
            throw new ServerError();
        }
        URI u = check(raw, allowed);
        // Makes four requests at most. Each 3xx response resolves Location against the current URL
        // and checks it against the list again before the next request.
        for (int hop = 0; hop < 4; hop++) {
            HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection();
            try {
                // Redirects are handled by hand so that every hop passes check.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(35000);
                c.setRequestProperty("User-Agent", "clash.meta/1.19.0 (Android; jkka)");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    u = check(u.resolve(c.getHeaderField("Location")).toString(), allowed);
                    continue;
                }
                if (code != 200) throw new IOException("HTTP " + code);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // The size is checked before each write, so a body larger than LIMIT
                        // aborts mid-stream instead of being buffered whole.
                        if (out.size() + read > LIMIT) throw new IOException();
                        out.write(buffer, 0, read);
                    }
                }
                JSONObject result;
                try {
                    result = parse(out.toString("UTF-8"), c.getHeaderField("Subscription-Userinfo"));
                } catch (Exception | LinkageError e) {
                    throw new FormatError();
                }
                // Stores the URL as first requested, not the final redirect target, along with the
                // fetch time in milliseconds.
                return result.put("url", raw).put("time", System.currentTimeMillis());
            } finally {
                c.disconnect();
            }
        }
        // Reached only when all four responses were redirects.
        throw new IOException();
    }

    /**
     * Matches a year from 2000 to 2099, then a month and a day, separated by the CJK year/month
     * characters or by ". / -" with optional spaces. It does not match when a digit sits directly
     * next to the date.
     */
    private static final Pattern DATE = Pattern.compile(
            "(?<![0-9])(20[0-9]{2})\\s*[年./-]\\s*([0-9]{1,2})\\s*[月./-]\\s*([0-9]{1,2})(?![0-9])日?");

    /**
     * Only the first match is tried. Its numbers are rebuilt as an ISO date with zero-padded month
     * and day, so month 3, day 7 gives "-03-07". Impossible dates such as month 13 return "".
     */
    static String dateInName(String name) {
        Matcher matcher = DATE.matcher(name);
        if (!matcher.find()) return "";
        try {
            return LocalDate.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))).toString();
        } catch (DateTimeException ignored) {
            return "";
        }
    }

    /**
     * Matches a case-insensitive "expire" key at the start or after ";", "," or whitespace. The
     * value must be exactly 10 digits (read as seconds) or 13 digits (read as milliseconds).
     */
    private static final Pattern EXPIRE = Pattern.compile("(?i)(?:^|[;,\\s])expire\\s*=\\s*([0-9]{10}|[0-9]{13})(?![0-9])");

    static String headerDate(String header) {
        if (header == null) return "";
        Matcher matcher = EXPIRE.matcher(header);
        if (!matcher.find()) return "";
        long value = Long.parseLong(matcher.group(1));
        // Only an all-zero value reaches this case.
        if (value <= 0) return "";
        Instant instant = matcher.group(1).length() == 13 ? Instant.ofEpochMilli(value) : Instant.ofEpochSecond(value);
        // Subtracting one millisecond before converting to the Asia/Shanghai date makes an expiry
        // at exactly local midnight count as the previous day.
        return instant.minusMillis(1).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString();
    }

    /**
     * The loader rejects duplicate keys, any alias, nesting deeper than 32 and input longer than
     * LIMIT code points. The root must be a mapping whose "proxies" value is a list of 1 to 600
     * entries.
     */
    static JSONObject parse(String yaml, String userinfo) throws Exception {
        LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        options.setMaxAliasesForCollections(0);
        options.setNestingDepthLimit(32);
        options.setCodePointLimit(LIMIT);
        Object parsed = new Yaml(new SafeConstructor(options)).load(yaml);
        if (!(parsed instanceof Map<?, ?>)) throw new IOException();
        Object source = ((Map<?, ?>) parsed).get("proxies");
        if (!(source instanceof List<?>) || ((List<?>) source).isEmpty() || ((List<?>) source).size() > 600) {
            throw new IOException();
        }
        JSONArray proxies = new JSONArray();
        JSONArray names = new JSONArray();
        // Seeding the set with the group names and built-in policy names makes a proxy with one of
        // those names fail like a duplicate.
        Set<String> used = new HashSet<>(Arrays.asList(AUTO, SELECT, "DIRECT", "REJECT", "GLOBAL", "PASS", "REJECT-DROP"));
        Set<String> renewal = new LinkedHashSet<>();
        String expiry = "";
        for (Object item : (List<?>) source) {
            if (!(item instanceof Map<?, ?>)) throw new IOException();
            JSONObject p = new JSONObject((Map<?, ?>) item);
            String label = p.optString("name", "");
            // An entry whose server is a single digit is treated as an info entry. It can supply
            // the expiry date but is never added as a proxy.
            boolean info = p.optString("server", "").matches("[0-9]");
            // Only the first qualifying label that yields a valid date sets expiry. If a label
            // yields no date, expiry stays empty and later labels can still try.
            if (expiry.isEmpty() && (info || label.contains("到期") || label.contains("有效期") || label.toLowerCase(Locale.ROOT).contains("expire"))) {
                expiry = dateInName(label);
            }
            // Label matching ignores ASCII and ideographic spaces. Renewal labels are stored
            // trimmed, without duplicates and in order of appearance, and are dropped from the
            // proxy list even if they have a server.
            String compact = label.replaceAll("[\\s　]+", "");
            if (compact.contains("续费") || compact.contains("續費")) {
                renewal.add(label.trim());
                continue;
            }
            if (info) continue;
            String name = p.getString("name");
            // The name must be non-blank and unique, and a missing name, type or server makes
            // getString throw. Any single bad entry fails the whole parse instead of being
            // skipped.
            if (name.trim().isEmpty() || !used.add(name) ||
                    p.getString("type").isEmpty() || p.getString("server").isEmpty()) throw new IOException();
            proxies.put(p);
            names.put(name);
        }
        // Fails when every entry was either an info entry or a renewal entry.
        if (names.length() == 0) throw new IOException();

        // The select group offers AUTO first, then every proxy; the AUTO group lists only the
        // proxies.
        JSONArray autoNames = new JSONArray().put(AUTO);
        for (int i = 0; i < names.length(); i++) autoNames.put(names.getString(i));
        JSONObject auto = new JSONObject()
                .put("name", AUTO).put("type", "fallback").put("url", TEST).put("proxies", names);
        tune(auto);
        JSONObject select = new JSONObject()
                .put("name", SELECT).put("type", "select").put("proxies", autoNames);
        // Private IPv4 ranges, ".cn" domains and CN GeoIP addresses go direct; everything else
        // goes through SELECT.
        JSONObject config = new JSONObject()
                .put("mode", "rule").put("log-level", "silent").put("ipv6", false).put("proxies", proxies)
                .put("proxy-groups", new JSONArray().put(auto).put(select))
                .put("rules", new JSONArray()
                        .put("IP-CIDR,10.0.0.0/8,DIRECT,no-resolve")
                        .put("IP-CIDR,172.16.0.0/12,DIRECT,no-resolve")
                        .put("IP-CIDR,192.168.0.0/16,DIRECT,no-resolve")
                        .put("DOMAIN-SUFFIX,cn,DIRECT")
                        .put("GEOIP,CN,DIRECT")
                        .put("MATCH," + SELECT));
        // An expiry from the labels takes precedence over the header. skipped counts the dropped
        // info and renewal entries, so 10 entries with 2 info entries and 1 renewal entry give 3.
        return new JSONObject()
                .put("renewal", String.join("\n", renewal))
                .put("expiry", expiry.isEmpty() ? headerDate(userinfo) : expiry)
                .put("config", config)
                .put("names", names)
                .put("skipped", ((List<?>) source).size() - names.length())
                .put("choice", AUTO);
    }

    static JSONObject parse(String yaml) throws Exception {
        return parse(yaml, null);
    }

    /**
     * The same settings are applied at parse time and again in runtimeConfig, so a saved config
     * always runs with the current values.
     */
    private static void tune(JSONObject group) throws JSONException {
        group.put("type", "fallback").put("url", TEST).put("interval", 120)
                .put("timeout", 5000).put("expected-status", "204").put("lazy", false);
    }

    /**
     * Changes the saved config in place and returns that same object.
     */
    static JSONObject runtimeConfig(JSONObject saved) throws JSONException {
        JSONObject config = saved.getJSONObject("config");
        JSONArray groups = config.getJSONArray("proxy-groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (AUTO.equals(group.optString("name"))) tune(group);
        }
        return config;
    }

    // Serializes the config and turns the escaped "\/" back into "/".
    static String coreConfig(JSONObject config) {
        // Each backslash is copied together with the character after it, and only the pair "\/"
        // loses its backslash. So "\\/" stays "\\" followed by "/", and a lone trailing backslash
        // is kept.
        String raw = config.toString();
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char next = raw.charAt(i + 1);
                if (next != '/') out.append(c);
                out.append(next);
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Accepts any saved proxy name or AUTO, but not SELECT.
     */
    static boolean contains(JSONObject saved, String proxy) throws Exception {
        JSONArray names = saved.getJSONArray("names");
        for (int i = 0; i < names.length(); i++) if (proxy.equals(names.getString(i))) return true;
        return AUTO.equals(proxy);
    }

    /**
     * Separate types let callers tell an allow-list rejection, unparsable content and a failed
     * allow-list fetch apart from plain I/O errors.
     */
    static final class Denied extends IOException {}
    static final class FormatError extends IOException {}
    static final class ServerError extends IOException {}
}
