/*
 * Stand-in for the servers the app talks to: the service host (manifest), the download host (APK,
 * delta literal file), the subscription hosts and the speed host. It is one HTTP CONNECT proxy on
 * 127.0.0.1: every CONNECT is answered here and the TLS inside is ended with a keytool-made
 * certificate for those names; the requests are then served from a folder of files (manifest.json,
 * apk/..., any other path as a file), with Range answered by 206, and /__down?bytes=N made up.
 * The app reaches it through the JVM's https.proxyHost/https.proxyPort and trustStore settings.
 */
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Serves HTTPS from a folder through a CONNECT proxy on the loopback address. start makes or
 * reuses a keytool key store, builds a TLS context from it, binds the listener and sets this JVM's
 * trust store and HTTPS proxy properties to point at it. Each accepted connection gets its own
 * thread: answer replies 200 to CONNECT, wraps the socket in server-side TLS and hands one request
 * to serve.
 */
public final class Server {
    private final File folder;
    private final SSLContext tls;

    private Server(File folder, SSLContext tls) {
        this.folder = folder;
        this.tls = tls;
    }

    /**
     * Serves folder on the port (0 picks one) and points this JVM's HTTPS at it; returns the port.
     */
    public static int start(File folder, int port) throws Exception {
        File store = new File("target/stand.p12");
        if (!store.isFile() && new ProcessBuilder("keytool", "-genkeypair", "-alias", "stand", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=service.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit",
                "-ext", "SAN=dns:service.example,dns:downloads.example,dns:*.example,dns:speed.cloudflare.com")
                .inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(listener.getLocalPort()));
        Server server = new Server(folder, tls);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> server.answer(client), "stand-connection").start();
                } catch (IOException ignored) {
                    return;
                }
            }
        }, "stand-server");
        accept.setDaemon(true);
        accept.start();
        return listener.getLocalPort();
    }

    private static String line(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value; (value = input.read()) != '\n'; ) {
            if (value < 0 || line.length() > 8192) throw new IOException("bad request");
            if (value != '\r') line.append((char) value);
        }
        return line.toString();
    }

    private static void head(OutputStream output, String status, long length, String extra) throws IOException {
        output.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n" + extra + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void answer(Socket client) {
        try (Socket plain = client) {
            InputStream input = plain.getInputStream();
            String[] request = line(input).split(" ");
            while (!line(input).isEmpty()) ;
            if (!"CONNECT".equals(request[0])) {
                head(plain.getOutputStream(), "405 Method Not Allowed", 0, "");
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true)) {
                secure.setUseClientMode(false);
                serve(secure.getInputStream(), secure.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(InputStream input, OutputStream output) throws IOException {
        String target = line(input).split(" ")[1];
        long from = 0;
        for (String header; !(header = line(input)).isEmpty(); ) {
            String lower = header.toLowerCase(Locale.ROOT);
            if (lower.startsWith("range: bytes=")) from = Long.parseLong(lower.substring(13, lower.indexOf('-')));
        }
        String path = target.split("\\?")[0], query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        if (path.equals("/__down")) {
            long size = Long.parseLong(query.replace("bytes=", ""));
            head(output, "200 OK", size, "");
            byte[] data = new byte[16384];
            for (long left = size; left > 0; left -= data.length) output.write(data, 0, (int) Math.min(left, data.length));
            output.flush();
            return;
        }
        File file = new File(folder, path);
        if (query.startsWith("manifest=")) file = new File(folder, "manifest.json");
        if (query.startsWith("apk=")) {
            File[] found = new File(folder, "apk").listFiles((dir, name) -> name.endsWith("-" + query.substring(4) + ".apk"));
            file = found == null || found.length == 0 ? new File(folder, "missing") : found[0];
        }
        if (!file.isFile() || path.contains("..")) {
            head(output, "404 Not Found", 0, "");
            return;
        }
        long size = file.length();
        if (from > 0) head(output, "206 Partial Content", size - from, "Content-Range: bytes " + from + "-" + (size - 1) + "/" + size + "\r\n");
        else head(output, "200 OK", size, "");
        try (InputStream data = new FileInputStream(file)) {
            data.skip(from);
            data.transferTo(output);
        }
        output.flush();
    }
}
