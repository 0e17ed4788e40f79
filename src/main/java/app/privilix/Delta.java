/*
 * Rebuilds a target APK from an older installed APK plus a small downloaded literal file, avoiding
 * a full download. attempt reads the manifest's delta spans, each naming a supported entry whose
 * stored bytes are reused unchanged from the base archive at a given offset in the target. The
 * literal file holds every target byte outside those spans in order, so the merge interleaves
 * literal gaps with copied entries. Every failure returns false so the caller can fall back to a
 * full download, and temporary files are removed in all cases.
 */
package app.privilix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Delta {
    /**
     * Only these entry names can be reused as spans; other entries of the base APK are skipped.
     */
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "assets/geoip.metadb", "assets/geosite.dat", "lib/arm64-v8a/libclash.so"));

    /**
     * Reads a little-endian 16-bit value, as zip headers store it.
     */
    private static int u16(RandomAccessFile source) throws IOException {
        return source.readUnsignedByte() | source.readUnsignedByte() << 8;
    }

    // Walks the zip local file headers and records data offset and size of supported entries.
    private static Map<String, long[]> entries(RandomAccessFile source) throws IOException {
        Map<String, long[]> entries = new HashMap<>();
        // The scan stops at the first non-header, normally the central directory, or after 4096
        // entries.
        for (int count = 0; count < 4096; count++) {
            long header = source.getFilePointer();
            if (header + 30 >= source.length() || source.readInt() != 0x504B0304) break;
            source.seek(header + 6);
            int flags = u16(source);
            // Stop on encrypted entries or entries with a trailing data descriptor.
            if ((flags & 9) != 0) break;
            source.seek(header + 18);
            // Reads the size field at header offset 18, converted from little-endian and taken as
            // unsigned so sizes over 2 GiB stay positive.
            long size = Integer.toUnsignedLong(Integer.reverseBytes(source.readInt()));
            source.seek(header + 26);
            int nameSize = u16(source);
            int extraSize = u16(source);
            // An empty or oversized name marks a malformed header, so scanning ends.
            if (nameSize == 0 || nameSize > 4096) break;
            byte[] nameBytes = new byte[nameSize];
            source.readFully(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);
            // Data follows the 30-byte header, name and extra field; for example a header at 0
            // with a 20-byte name and 4-byte extra puts data at 54.
            long data = source.getFilePointer() + extraSize;
            long next = data + size;
            // An entry running past the end of the file ends the scan rather than recording a bad
            // range.
            if (next > source.length()) break;
            if (SUPPORTED.contains(name)) entries.put(name, new long[]{data, size});
            source.seek(next);
        }
        return entries;
    }

    private static void copy(RandomAccessFile source, OutputStream output, long remaining) throws IOException {
        // A negative count, as from spans out of order, or one past the end of the source fails
        // before anything is written.
        if (remaining < 0 || remaining > source.length() - source.getFilePointer()) throw new IOException();
        byte[] buffer = new byte[131072];
        while (remaining > 0) {
            int size = (int) Math.min(buffer.length, remaining);
            source.readFully(buffer, 0, size);
            output.write(buffer, 0, size);
            remaining -= size;
        }
    }

    /**
     * Returns true only when partial now holds the verified target; any exception or check failure
     * returns false.
     */
    static boolean attempt(File base, File partial, JSONObject manifest, IntConsumer progress) {
        JSONObject patch = manifest.optJSONObject("delta");
        // A delta is tried only when no partial download exists, since the merge replaces the
        // whole file.
        if (patch == null || partial.length() > 0) return false;
        File literal = null, output = null;
        try (RandomAccessFile old = new RandomAccessFile(base, "r")) {
            long size = manifest.getLong("size"), literalSize = patch.getLong("size");
            String sha256 = manifest.getString("sha256");
            // The target must be larger than the literal part, as spans fill the difference.
            if (!sha256.matches("[0-9a-f]{64}") || literalSize <= 0 || literalSize > 8388608
                    || size > 157286400L || size <= literalSize) return false;
            JSONArray spans = patch.getJSONArray("spans");
            if (spans.length() < 1 || spans.length() > 3) return false;
            Map<String, long[]> entries = entries(old);
            Set<String> names = new HashSet<>();
            long copied = 0, end = 0;
            for (int i = 0; i < spans.length(); i++) {
                JSONObject span = spans.getJSONObject(i);
                String name = span.getString("name");
                long[] entry = entries.get(name);
                long spanOffset = span.getLong("at");
                long spanLength = span.getLong("length");
                // Each span must name a distinct recorded entry of the same length, start at or
                // after the previous span's end, and fit inside the target.
                if (entry == null || !names.add(name) || entry[1] != spanLength
                        || spanOffset < end || spanOffset > size - spanLength) return false;
                copied += spanLength;
                end = spanOffset + spanLength;
            }
            // For example, a 100-byte target with one 30-byte span needs exactly 70 literal bytes.
            if (size - copied != literalSize) return false;
            // Temporary files sit beside partial so the final rename stays within one directory.
            literal = File.createTempFile("literal-", ".bin", partial.getParentFile());
            URL source = new URL(new URL("https://downloads.example/index.php"), "/apk/delta1-" + sha256 + ".bin");
            // The literal download maps to 0 to 70 percent of the overall progress.
            ApkTransfer.transfer(source.toString(), literal, literalSize, value -> progress.accept(value * 7 / 10));
            if (!ApkTransfer.valid(literal, patch.getString("sha256"))) return false;
            output = File.createTempFile("merge-", ".apk", partial.getParentFile());
            try (RandomAccessFile input = new RandomAccessFile(literal, "r");
                 OutputStream apk = new BufferedOutputStream(new FileOutputStream(output))) {
                long position = 0;
                for (int i = 0; i < spans.length(); i++) {
                    JSONObject span = spans.getJSONObject(i);
                    long[] entry = entries.get(span.getString("name"));
                    long spanOffset = span.getLong("at");
                    // Copies the literal gap before the span; with a span at 10 of length 30 this
                    // copies 10 literal bytes, then 30 base bytes, leaving position at 40.
                    copy(input, apk, spanOffset - position);
                    old.seek(entry[0]);
                    copy(old, apk, entry[1]);
                    position = spanOffset + entry[1];
                    // The merge covers 70 to 90 percent; with three spans the steps are 76, 83 and
                    // 90.
                    progress.accept(70 + (i + 1) * 20 / spans.length());
                }
                // The remaining literal bytes finish the target, 60 in the example above.
                copy(input, apk, size - position);
            }
            // A failed rename returns false and the merged file is removed in the finally block.
            if (output.length() != size || !ApkTransfer.valid(output, sha256) || !output.renameTo(partial))
                return false;
            progress.accept(100);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // After a successful rename the output path no longer exists, so its delete has
            // nothing to remove.
            if (literal != null) literal.delete();
            if (output != null) output.delete();
        }
    }

}
