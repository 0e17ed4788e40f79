/*
 * Races proxy nodes by download speed through local HTTP listeners that the constructor adds to a
 * proxy configuration, with one listener and one select-type group per lane. start runs a
 * background thread in which up to three pool workers take nodes from a shuffled list through a
 * shared counter. Each worker points its lane's group at a node via Route, tunnels through that
 * lane's listener with CONNECT, opens TLS to the speed host and times a 64 KiB download. The three
 * fastest sampled nodes then get a 1 MiB download one after another on lane 0, and the fastest is
 * passed to the result consumer, or null if an exception escapes. cancel ends a race for good; the
 * copy constructor reuses password, groups and ports with fresh executors.
 */
package app.privilix;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cloudflare download speed race through local authenticated HTTP listeners, one listener and proxy group per lane. */
final class DownloadRace {
    /**
     * Called before every measurement to switch the given group to the node; returning false makes
     * measure score 0 without connecting.
     */
    interface Route { boolean select(String group, String node); }
    static final String HOST = "speed.cloudflare.com";
    /**
     * Byte counts requested from the host; the first 16384 bytes are excluded from the rate, so
     * SAMPLE times 49152 bytes and FINAL times 1032192.
     */
    static final int SAMPLE = 64 * 1024, FINAL = 1024 * 1024, LANES = 3;
    private final List<String> nodes = new ArrayList<>();
    private final String[] groups = new String[LANES];
    private final int[] ports = new int[LANES];
    private final String password;
    /**
     * Sockets currently in use, so cancel can close them and make blocked reads on pool threads
     * fail at once.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService pool = Executors.newFixedThreadPool(LANES);
    /**
     * Once set by cancel it never clears, while running only blocks overlapping start calls.
     */
    private volatile boolean stopped;
    volatile boolean running;
    /**
     * Count of sample measurements finished in the current run, failed ones included, readable
     * from other threads.
     */
    volatile int completed;
    volatile String winner;

    /**
     * Mutates config: appends one group per lane to the existing "proxy-groups" array, each
     * listing every name, and replaces "listeners"; all listeners share the random password with
     * user "jk".
     */
    DownloadRace(JSONObject config, JSONArray names) throws Exception {
        password = UUID.randomUUID().toString();
        for (int i = 0; i < names.length(); i++) nodes.add(names.getString(i));
        JSONArray listeners = new JSONArray();
        List<ServerSocket> reserved = new ArrayList<>();
        try {
            // Briefly bind free loopback ports so each lane gets its own listener port.
            for (int i = 0; i < LANES; i++) {
                // The reservations are closed in finally, freeing the ports for the proxy's
                // listeners to bind.
                ServerSocket reservation = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                reserved.add(reservation);
                int port = reservation.getLocalPort();
                ports[i] = port;
                groups[i] = "jk-" + UUID.randomUUID();
                config.getJSONArray("proxy-groups").put(new JSONObject().put("name", groups[i]).put("type", "select").put("proxies", names));
                listeners.put(new JSONObject().put("type", "http").put("name", "jk-download-" + i).put("listen", "127.0.0.1").put("port", Integer.toString(port))
                        .put("proxy", groups[i]).put("users", new JSONArray().put(new JSONObject().put("username", "jk").put("password", password))));
            }
            config.put("listeners", listeners);
        } finally {
            for (ServerSocket reservation : reserved) reservation.close();
        }
    }

    /**
     * Makes no config change; fields that are not copied, such as the executors and flags, start
     * fresh, so a race can run again after cancel.
     */
    DownloadRace(DownloadRace source) {
        password = source.password;
        nodes.addAll(source.nodes);
        System.arraycopy(source.groups, 0, groups, 0, LANES);
        System.arraycopy(source.ports, 0, ports, 0, LANES);
    }

    private static void close(Socket socket) { try { socket.close(); } catch (IOException ignore) {} }
    /**
     * Closing the sockets makes blocked reads throw, so measure returns 0; shutdown lets workers
     * finish, and they exit on the stopped check.
     */
    void cancel() { stopped = true; running = false; for (Socket socket : sockets) close(socket); pool.shutdown(); watchdog.shutdownNow(); }

    /**
     * Reads one byte at a time and drops CR; throws EOFException at end of stream and IOException
     * after 8192 characters without a newline.
     */
    private static String line(InputStream input) throws IOException {
        StringBuilder output = new StringBuilder();
        for (; output.length() < 8192; ) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') return output.toString();
            if (value != '\r') output.append((char) value);
        }
        throw new IOException();
    }
    /**
     * Requires a 200 status and a blank line within 100 headers; when expected is positive, the
     * length must match and the encoding must be identity, and substring(15) skips
     * "content-length:". Returns whether the body is chunked.
     */
    private static boolean headers(InputStream input, int expected) throws IOException {
        if (!line(input).matches("HTTP/1\\.[01] 200(?: .*)?")) throw new IOException();
        boolean chunked = false;
        for (int i = 0; i < 100; i++) {
            String header = line(input).toLowerCase(Locale.ROOT);
            if (header.isEmpty()) return chunked;
            if (header.startsWith("transfer-encoding:")) chunked = header.contains("chunked");
            if (expected > 0 && header.startsWith("content-length:") && Long.parseLong(header.substring(15).trim()) != expected) throw new IOException();
            if (expected > 0 && header.startsWith("content-encoding:") && !header.endsWith("identity")) throw new IOException();
        }
        throw new IOException();
    }
    /**
     * Each read is capped so total lands exactly on 16384, e.g. at total 10000 at most 6384 bytes;
     * the rate is bytes per second over the remaining expected minus 16384 bytes.
     */
    static double readBody(InputStream input, boolean chunked, int expected) throws IOException {
        byte[] buffer = new byte[16384];
        int total = 0;
        long started = 0;
        while (total < expected) {
            // In chunked mode each hex chunk size must fit in what is still expected, and the CRLF
            // after it must be empty.
            int size = chunked ? Integer.parseInt(line(input).split(";", 2)[0].trim(), 16) : expected - total;
            if (size <= 0 || size > expected - total) throw new IOException();
            while (size > 0) {
                int read = input.read(buffer, 0, Math.min(size, total < 16384 ? 16384 - total : buffer.length));
                if (read <= 0) throw new EOFException();
                total += read;
                // Timing starts once the first 16 KiB have arrived.
                if (total == 16384) started = System.nanoTime();
                size -= read;
            }
            if (chunked && !line(input).isEmpty()) throw new IOException();
        }
        // The one-nanosecond floor prevents division by zero.
        double seconds = Math.max(System.nanoTime() - started, 1L) / 1e9;
        // The terminating chunk must be size 0.
        if (chunked && !line(input).split(";", 2)[0].trim().equals("0")) throw new IOException();
        return (expected - 16384) / seconds;
    }

    private static void send(Socket socket, String request) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(request.getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    /**
     * Returns bytes per second, or 0 on any failure or after cancel; the watchdog closes the
     * socket after 7 s (sample) or 14 s (final), bounding the whole attempt beyond the 4.5 s read
     * timeouts.
     */
    private double measure(int lane, String node, int expected, Route route) {
        if (stopped || !route.select(groups[lane], node)) return 0;
        Socket socket = new Socket(Proxy.NO_PROXY);
        sockets.add(socket);
        ScheduledFuture<?> timer = null;
        try {
            // The socket is registered before this re-check, so a concurrent cancel either closes
            // it or is seen here.
            if (stopped) return 0;
            timer = watchdog.schedule(() -> close(socket), expected == SAMPLE ? 7 : 14, TimeUnit.SECONDS);
            socket.connect(new InetSocketAddress("127.0.0.1", ports[lane]), 1200);
            socket.setSoTimeout(4500);
            send(socket, "CONNECT " + HOST + ":443 HTTP/1.1\r\nHost: " + HOST + ":443\r\nProxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString(("jk:" + password).getBytes(StandardCharsets.US_ASCII))
                    + "\r\n\r\n");
            // The CONNECT reply is read from the raw stream a byte at a time, so no TLS bytes are
            // consumed before the SSL socket wraps it.
            headers(socket.getInputStream(), 0);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose is true, so closing tls also closes the tunnel socket; HTTPS endpoint
            // identification checks the certificate against HOST.
            try (SSLSocket tls = (SSLSocket) factory.createSocket(socket, HOST, 443, true)) {
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.setSoTimeout(4500);
                tls.startHandshake();
                send(tls, "GET /__down?bytes=" + expected + " HTTP/1.1\r\nHost: " + HOST + "\r\nAccept-Encoding: identity\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n");
                BufferedInputStream data = new BufferedInputStream(tls.getInputStream(), 16384);
                // headers must consume the response head from the same buffered stream first; its
                // result selects chunked decoding.
                return readBody(data, headers(data, expected), expected);
            }
        } catch (Exception ignore) {
            return 0;
        } finally {
            if (timer != null) timer.cancel(false);
            sockets.remove(socket);
            close(socket);
        }
    }

    void start(Route route, Consumer<String> result) {
        if (stopped || running) return;
        // Set on the caller's thread, so a second start before the thread runs is already
        // rejected.
        running = true;
        completed = 0;
        winner = null;
        new Thread(() -> {
            try {
                List<String> shuffled = new ArrayList<>(nodes);
                Collections.shuffle(shuffled);
                Map<String, Double> sampleSpeeds = new ConcurrentHashMap<>();
                AtomicInteger next = new AtomicInteger();
                AtomicInteger finished = new AtomicInteger();
                List<Future<?>> futures = new ArrayList<>();
                // Lanes are min(3, node count); with no nodes there are no workers, no finalists,
                // and null is reported.
                for (int lane = 0; lane < Math.min(LANES, nodes.size()); lane++) {
                    final int lane0 = lane;
                    futures.add(pool.submit(() -> {
                        while (!stopped) {
                            // The shared counter hands each node to exactly one worker, and each
                            // worker keeps its own lane's group and port.
                            int index = next.getAndIncrement();
                            if (index >= shuffled.size()) break;
                            String node = shuffled.get(index);
                            double speed = measure(lane0, node, SAMPLE, route);
                            // Nodes scoring 0 are left out of the finals.
                            if (speed > 0) sampleSpeeds.put(node, speed);
                            completed = finished.incrementAndGet();
                        }
                    }));
                }
                // Waits for every worker; a worker exception arrives as ExecutionException and
                // leads to a null result.
                for (Future<?> job : futures) job.get();
                if (stopped) return;
                List<String> finalists = new ArrayList<>(sampleSpeeds.keySet());
                // Descending by sample speed, e.g. A=2e6, B=5e6, C=1e6, D=3e6 gives B, D, A as
                // finalists.
                finalists.sort((left, right) -> Double.compare(sampleSpeeds.get(right), sampleSpeeds.get(left)));
                double best = 0;
                for (int i = 0; i < Math.min(LANES, finalists.size()) && !stopped; i++) {
                    String node = finalists.get(i);
                    // Finals run sequentially on lane 0's group and port.
                    double speed = measure(0, node, FINAL, route);
                    // A failed final scores 0 and cannot win; if all fail, winner stays null.
                    if (speed > best) { winner = node; best = speed; }
                }
                // After cancel, the consumer is not called.
                if (!stopped) result.accept(winner);
            } catch (Exception ignore) {
                if (!stopped) result.accept(null);
            } finally {
                // Cleared on every exit path, so start can run again unless cancelled.
                running = false;
            }
        }, "jk-download").start();
    }
}
