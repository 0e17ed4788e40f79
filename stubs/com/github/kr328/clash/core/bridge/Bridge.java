/*
 * Stand-in for the native Clash core, which no registry serves. It does the parts that the app
 * calls, for real but small: nativeLoad reads config.yaml and checks it as a core would (proxies,
 * groups, rules, listeners), groups keep their current member, each http listener demands its
 * Basic users and relays CONNECT through its group's current node (only "http" nodes, which are
 * HTTP CONNECT proxies themselves), and the relayed bytes give the traffic rates. The tunnel calls
 * only keep their state: there is no TUN device and no packet processing here.
 */
package com.github.kr328.clash.core.bridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Parses and checks config.yaml in nativeLoad, then calls nativeReset to close every listener and
 * open socket before swapping in the new proxies and groups maps and binding the new loopback
 * listeners. Each accepted client is relayed on its own thread, which resolves the listener's
 * target through node() against the current groups, so a later nativePatchSelector changes where
 * new connections go. The two pipe threads add relayed bytes to the upload and download counters,
 * and nativeQueryTrafficNow turns the change since its previous call into packed rates.
 */
public final class Bridge {
    private static final class Group {
        final String type;
        final List<String> members;
        volatile String now;

        Group(String type, List<String> members) {
            this.type = type;
            this.members = members;
            now = members.get(0);
        }
    }

    private String home;
    private volatile Map<String, Map<?, ?>> proxies = new LinkedHashMap<>();
    private volatile Map<String, Group> groups = new LinkedHashMap<>();
    private final Set<ServerSocket> listeners = ConcurrentHashMap.newKeySet();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicLong upload = new AtomicLong(), download = new AtomicLong();
    private long lastUpload, lastDownload, lastTime = System.nanoTime();
    private int tun = -1;

    public void nativeInit(String home, String version, int sdk) {
        this.home = home;
    }

    private static String text(Map<?, ?> map, String key, String where) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty())
            throw new IOException(where + ": missing " + key);
        return (String) value;
    }

    private static int port(Map<?, ?> map, String where) throws IOException {
        try {
            int port = Integer.parseInt(String.valueOf(map.get("port")));
            if (port > 0 && port < 65536) return port;
        } catch (NumberFormatException ignored) {
        }
        throw new IOException(where + ": bad port " + map.get("port"));
    }

    private static List<?> list(Map<?, ?> map, String key, String where) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof List<?>)) throw new IOException(where + ": " + key + " is not a list");
        return (List<?>) value;
    }

    private static Map<?, ?> map(Object value, String where) throws IOException {
        if (!(value instanceof Map<?, ?>)) throw new IOException(where + ": not a mapping");
        return (Map<?, ?>) value;
    }

    public void nativeLoad(CompletableDeferred<Unit> completion, String dir) {
        try {
            String source = new String(Files.readAllBytes(new File(dir, "config.yaml").toPath()), StandardCharsets.UTF_8);
            Map<?, ?> config = map(new Yaml(new SafeConstructor(new LoaderOptions())).load(source), "config");
            Map<String, Map<?, ?>> nodes = new LinkedHashMap<>();
            List<?> items = list(config, "proxies", "config");
            for (int i = 0; i < items.size(); i++) {
                String where = "proxies[" + i + "]";
                Map<?, ?> node = map(items.get(i), where);
                text(node, "type", where);
                text(node, "server", where);
                port(node, where);
                if (nodes.put(text(node, "name", where), node) != null) throw new IOException(where + ": duplicate name");
            }
            Map<String, Group> loaded = new LinkedHashMap<>();
            items = list(config, "proxy-groups", "config");
            for (int i = 0; i < items.size(); i++) {
                Map<?, ?> group = map(items.get(i), "proxy-groups[" + i + "]");
                String name = text(group, "name", "proxy-groups[" + i + "]");
                List<String> members = new ArrayList<>();
                for (Object member : list(group, "proxies", "proxy group " + name)) members.add(String.valueOf(member));
                if (members.isEmpty() || nodes.containsKey(name) || loaded.put(name, new Group(text(group, "type", name), members)) != null)
                    throw new IOException("proxy group " + name + ": empty or duplicate");
            }
            for (Map.Entry<String, Group> group : loaded.entrySet())
                for (String member : group.getValue().members)
                    if (!known(member, nodes, loaded)) throw new IOException("proxy group " + group.getKey() + ": proxy " + member + " not found");
            items = list(config, "rules", "config");
            for (int i = 0; i < items.size(); i++) {
                String[] parts = String.valueOf(items.get(i)).split(",");
                String target = parts.length > 1 ? parts["MATCH".equals(parts[0]) ? 1 : Math.min(2, parts.length - 1)] : "";
                if (!known(target, nodes, loaded)) throw new IOException("rules[" + i + "]: proxy " + target + " not found");
                if ("GEOIP".equals(parts[0]) && !new File(home, "geoip.metadb").isFile())
                    throw new IOException("rules[" + i + "]: geoip database not found");
            }
            List<Object[]> wanted = new ArrayList<>();
            items = config.containsKey("listeners") ? list(config, "listeners", "config") : new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                String where = "listeners[" + i + "]";
                Map<?, ?> listener = map(items.get(i), where);
                if (!"http".equals(listener.get("type"))) throw new IOException(where + ": unsupported type " + listener.get("type"));
                String target = text(listener, "proxy", where);
                if (!known(target, nodes, loaded)) throw new IOException(where + ": proxy " + target + " not found");
                Set<String> users = new HashSet<>();
                for (Object user : list(listener, "users", where)) {
                    Map<?, ?> entry = map(user, where);
                    users.add(Base64.getEncoder().encodeToString((text(entry, "username", where) + ":"
                            + text(entry, "password", where)).getBytes(StandardCharsets.UTF_8)));
                }
                wanted.add(new Object[] {port(listener, where), target, users});
            }
            // A loaded config replaces the last one, listeners included.
            nativeReset();
            proxies = nodes;
            groups = loaded;
            for (Object[] listener : wanted) listen((Integer) listener[0], (String) listener[1], (Set<?>) listener[2]);
            completion.complete(Unit.INSTANCE);
        } catch (Exception error) {
            completion.completeExceptionally(error);
        }
    }

    private static boolean known(String name, Map<String, ?> nodes, Map<String, ?> groups) {
        return nodes.containsKey(name) || groups.containsKey(name) || "DIRECT".equals(name) || "REJECT".equals(name);
    }

    public String nativeQueryGroup(String name, String mode) {
        // The mode argument is ignored here, so members come back in config order as plain names,
        // unlike the core, which uses the mode to sort its proxy list.
        Group group = groups.get(name);
        if (group == null) return null;
        try {
            return new JSONObject().put("name", name).put("type", group.type).put("now", group.now)
                    .put("all", new JSONArray(group.members)).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public boolean nativePatchSelector(String name, String proxy) {
        Group group = groups.get(name);
        // Any group type can be switched here, whereas the core returns false for groups that are
        // not selectable, such as url-test groups.
        if (group == null || !group.members.contains(proxy)) return false;
        group.now = proxy;
        return true;
    }

    /**
     * Upload in the high 32 bits and download in the low, each as Home.speed reads them: unit in
     * bits 30-31 (B, KB, MB, GB) and the value, hundredths for units above bytes, in the low 30.
     */
    public synchronized long nativeQueryTrafficNow() {
        long now = System.nanoTime();
        double seconds = Math.max((now - lastTime) / 1e9, 1);
        long up = upload.get(), down = download.get();
        long packed = pack((long) ((up - lastUpload) / seconds)) << 32 | pack((long) ((down - lastDownload) / seconds));
        lastUpload = up;
        lastDownload = down;
        lastTime = now;
        return packed;
    }

    private static long pack(long rate) {
        if (rate < 1024) return rate;
        int unit = 1;
        while (unit < 3 && rate >= 1024L << (10 * unit)) unit++;
        return (long) unit << 30 | rate * 100 >> (10 * unit);
    }

    public void nativeStartTun(int fd, String stack, String address, String dns, String route, TunInterface callback) {
        tun = fd;
    }

    public void nativeStopTun() {
        tun = -1;
    }

    public void nativeReset() {
        for (ServerSocket listener : listeners) close(listener);
        for (Socket socket : open) close(socket);
        listeners.clear();
        open.clear();
    }

    private static void close(java.io.Closeable item) {
        try {
            item.close();
        } catch (IOException ignored) {
        }
    }

    private void listen(int port, String target, Set<?> users) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        listeners.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    open.add(client);
                    new Thread(() -> relay(client, target, users), "core-relay").start();
                } catch (IOException ignored) {
                    // Closed by nativeReset.
                }
            }
        }, "core-listener-" + port).start();
    }

    static String line(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value; (value = input.read()) != '\n'; ) {
            if (value < 0 || line.length() > 8192) throw new IOException("bad request");
            if (value != '\r') line.append((char) value);
        }
        return line.toString();
    }

    private void relay(Socket client, String target, Set<?> users) {
        Socket upstream = new Socket(Proxy.NO_PROXY);
        try {
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            String[] request = line(input).split(" ");
            String authorization = "";
            for (String header; !(header = line(input)).isEmpty(); )
                if (header.toLowerCase(Locale.ROOT).startsWith("proxy-authorization: basic "))
                    authorization = header.substring(27).trim();
            Map<?, ?> node = node(target);
            // Plain HTTP requests get 405 here, and targets that resolve to DIRECT, REJECT or a
            // non-http node get 502, whereas the core's http listener also forwards plain requests
            // and connects or refuses through those outbounds.
            String reply = !users.contains(authorization) ? "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic"
                    : !"CONNECT".equals(request[0]) || request.length < 2 ? "405 Method Not Allowed"
                    : node == null || !"http".equals(node.get("type")) ? "502 Node Type Not Supported" : null;
            if (reply == null) {
                open.add(upstream);
                upstream.connect(new InetSocketAddress((String) node.get("server"), port(node, "node")), 5000);
                upstream.getOutputStream().write(("CONNECT " + request[1] + " HTTP/1.1\r\nHost: " + request[1] + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                InputStream answer = upstream.getInputStream();
                String status = line(answer);
                while (!line(answer).isEmpty()) ;
                if (!status.matches("HTTP/1\\.[01] 200.*")) reply = "502 Node Refused";
            }
            output.write(("HTTP/1.1 " + (reply == null ? "200 Connection established" : reply) + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            if (reply != null) return;
            new Thread(() -> pipe(input, upstream, upload, client), "core-upload").start();
            pipe(upstream.getInputStream(), client, download, upstream);
        } catch (IOException ignored) {
        } finally {
            close(client);
            close(upstream);
            open.remove(client);
            open.remove(upstream);
        }
    }

    /**
     * Follows groups to their current member, to a node at most eight levels down.
     */
    private Map<?, ?> node(String name) {
        for (int depth = 0; depth < 8; depth++) {
            Group group = groups.get(name);
            if (group == null) return proxies.get(name);
            name = group.now;
        }
        return null;
    }

    private static void pipe(InputStream input, Socket output, AtomicLong counter, Socket source) {
        byte[] buffer = new byte[16384];
        try {
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.getOutputStream().write(buffer, 0, read);
                counter.addAndGet(read);
            }
        } catch (IOException ignored) {
        } finally {
            close(output);
            close(source);
        }
    }
}
