/*
 * Downloads an APK into a file with resume support and checks it against an expected SHA-256 hex
 * digest. fetch validates the digest, build and size, optionally tries a caller-supplied HTTPS
 * address first, then loops over the server addresses, calling transfer to fill the file and valid
 * to hash it. transfer treats the existing file length as the resume point, so a partial file left
 * by a failed attempt is continued on the next call. A file whose digest does not match is deleted
 * before the next attempt.
 */
package app.privilix;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

final class ApkTransfer {
    /**
     * Brings output up to exactly size bytes from address, reporting whole-number percentages to
     * progress; a complete file returns at once without any request or progress call.
     */
    static void transfer(String address, File output, long size, IntConsumer progress) throws IOException {
        long offset = output.length();
        if (offset == size) return;
        // A file longer than expected cannot be a prefix of the target, so the download starts
        // over from byte zero.
        if (offset > size) offset = 0;
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // fetching from another host.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(10000);
        http.setReadTimeout(30000);
        // Asking for identity encoding keeps the transferred byte count equal to the file bytes
        // that Content-Length and the size check count.
        http.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) http.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int code = http.getResponseCode();
            // A 200 reply carries the whole body, so the offset resets and the file is
            // overwritten; a 206 must name exactly the requested tail, e.g. offset 500 and size
            // 1000 need "bytes 500-999/1000".
            if (code == 200) offset = 0;
            else if (code != 206 || !("bytes " + offset + "-" + (size - 1) + "/" + size).equals(http.getHeaderField("Content-Range")))
                throw new IOException();
            String type = http.getContentType();
            // An HTML reply, such as an error page, is rejected even when the status is a success.
            if (type != null && type.toLowerCase(Locale.ROOT).contains("text/html"))
                throw new IOException();
            // A missing Content-Length reads as -1 and skips this check; otherwise it must equal
            // the bytes still needed.
            if (http.getContentLengthLong() >= 0 && http.getContentLengthLong() != size - offset)
                throw new IOException();
            // The file is opened in append mode only when resuming, so a fresh or restarted
            // download truncates it.
            try (InputStream in = http.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(output, offset > 0), 131072)) {
                byte[] buffer = new byte[65536];
                int last = -1;
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) break;
                    offset += read;
                    // Receiving more than size bytes aborts, leaving the over-long file for the
                    // next call to restart.
                    if (offset > size) throw new SecurityException();
                    out.write(buffer, 0, read);
                    // For example, size 1000 and offset 250 give 25; the callback fires only when
                    // the percentage changes.
                    int percent = (int) (100 * offset / size);
                    if (percent != last) {
                        progress.accept(percent);
                        last = percent;
                    }
                }
                // A stream that ends early fails here, and the bytes already written stay on disk
                // for a later resume.
                if (offset != size) throw new EOFException();
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Hashes the whole file in 128 KiB chunks and compares the lowercase hex form with sha256, so
     * an uppercase expected digest never matches.
     */
    static boolean valid(File file, String sha256) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[131072];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hash = new StringBuilder();
        for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
        return sha256.contentEquals(hash);
    }

    static void fetch(File partial, String sha256, int build, long size, boolean resume, IntConsumer progress) throws Exception {
        fetch(partial, sha256, build, size, resume, "", progress);
    }

    /**
     * Throws SecurityException for bad arguments or a repeated digest mismatch, and IOException
     * once the third network attempt fails.
     */
    static void fetch(File partial, String sha256, int build, long size, boolean resume, String quick, IntConsumer progress) throws Exception {
        if (!sha256.matches("[0-9a-f]{64}") || build <= 0 || size < 1024 || size > 157286400L)
            throw new SecurityException();
        String source = "https://downloads.example/index.php?apk=" + sha256;
        String rawSource = new URL(new URL("https://downloads.example/index.php"),
                "/apk/jkQuick-" + build + "-" + sha256 + ".apk").toString();
        // The quick address is tried only on an empty file, so it never appends to bytes from
        // another source.
        if (!quick.isEmpty() && partial.length() == 0) {
            try {
                URI uri = new URI(quick);
                // Only plain https with a host, no user info and no explicit port is used; any
                // failure or hash mismatch falls through to the delete below.
                if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && uri.getPort() == -1) {
                    transfer(quick, partial, size, progress);
                    if (valid(partial, sha256)) return;
                }
            } catch (Exception ignored) {
            }
            partial.delete();
        }
        for (int attempt = 0; attempt < 3; attempt++) {
            // With resume set, the first attempt uses the direct file path; every other attempt
            // uses the query address.
            String address = resume && attempt == 0 ? rawSource : source;
            try {
                transfer(address, partial, size, progress);
                if (valid(partial, sha256)) return;
                partial.delete();
                // A mismatch on the first attempt allows one clean retry; any later mismatch is
                // treated as tampering.
                if (attempt > 0) throw new SecurityException();
            } catch (IOException error) {
                if (attempt == 2) throw error;
                // Network failures back off 500 ms and then 1000 ms; the third failure is
                // rethrown.
                Thread.sleep((attempt + 1) * 500L);
            }
        }
        throw new IOException();
    }

}
