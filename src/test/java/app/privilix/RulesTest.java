/*
 * Checks the rules of single helpers without going through the screens: which subscription links
 * and manifest domains are accepted, how a subscription's YAML is parsed, how a race body is read,
 * how update files are verified or rebuilt, and which URIs the update provider serves. Each
 * refusal goes through refused, which passes only when the call throws.
 */
package app.privilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Passes on any thrown Exception. fail sits outside the try, so its own error is not
     * swallowed.
     */
    static void refused(Callable<?> call) {
        try {
            call.call();
        } catch (Exception expected) {
            return;
        }
        fail();
    }

    @Test
    public void profileLinkRules() throws Exception {
        // This is the one accepted form. Each bad link differs from it in a single point: plain
        // http, an empty path, an explicit port, user info, a fragment or an empty label.
        Profile.syntax("https://sub.example/a");
        for (String bad : new String[] {"http://sub.example/a", "https://sub.example/", "https://sub.example:0443/a",
                "https://u@sub.example/a", "https://sub.example/a#x", "https://sub..example/a"})
            refused(() -> Profile.syntax(bad));
        // A subdomain of an allowed domain passes, but a name that only ends in the same letters
        // does not.
        Profile.check("https://a.sub.example/x", Arrays.asList("sub.example"));
        refused(() -> Profile.check("https://xsub.example/x", Arrays.asList("sub.example")));
    }

    @Test
    public void profileYamlRules() throws Exception {
        JSONObject saved = Profile.parse(AppTest.YAML);
        // Of the four entries, two are real lines and two are skipped, and the skipped names
        // supply the expiry and the renewal texts.
        assertEquals(2, saved.getJSONArray("names").length());
        assertEquals(2, saved.getInt("skipped"));
        assertEquals("2031-05-06", saved.getString("expiry"));
        assertEquals("续费请联系客服", saved.getString("renewal"));
        // A month out of range gives an empty string instead of a date.
        assertEquals("", Profile.dateInName("2031-13-01"));
        assertEquals("2024-01-31", Profile.headerDate("upload=1; expire=1706716800"));
        // A duplicate name, a line named like the auto group and an empty proxy list are each
        // refused.
        refused(() -> Profile.parse("proxies:\n  - {name: a, type: http, server: b}\n  - {name: a, type: http, server: c}"));
        refused(() -> Profile.parse("proxies:\n  - {name: JKKA-AUTO, type: http, server: b}"));
        refused(() -> Profile.parse("proxies: []"));
        // coreConfig leaves slashes as they are and doubles the backslash.
        assertEquals("{\"a\":\"x/y\\\\/\"}", Profile.coreConfig(new JSONObject().put("a", "x/y\\/")));
        assertTrue(Profile.contains(saved, "JKKA-AUTO"));
        assertFalse(Profile.contains(saved, "JKKA-SELECT"));
    }

    @Test
    public void manifestDomainRules() throws Exception {
        // Domains come back lowercased, while localhost and a label starting with a hyphen are
        // refused.
        assertEquals(Arrays.asList("sub.example"), Remote.domains(new JSONObject("{\"domains\":[\"SUB.example\"]}")));
        refused(() -> Remote.domains(new JSONObject("{\"domains\":[\"localhost\"]}")));
        refused(() -> Remote.domains(new JSONObject("{\"domains\":[\"-a.example\"]}")));
    }

    @Test
    public void raceBodyReading() throws Exception {
        byte[] body = new byte[20000];
        // A plain body needs all 20000 bytes, and the chunked form frames the same bytes with a
        // hex size line and a closing zero chunk. A body one byte short is refused, as is a size
        // line with no data after it.
        assertTrue(DownloadRace.readBody(new ByteArrayInputStream(body), false, 20000) > 0);
        String chunked = "4e20\r\n" + new String(body, "ISO-8859-1") + "\r\n0\r\n\r\n";
        assertTrue(DownloadRace.readBody(new ByteArrayInputStream(chunked.getBytes("ISO-8859-1")), true, 20000) > 0);
        refused(() -> DownloadRace.readBody(new ByteArrayInputStream(body, 0, 19999), false, 20000));
        refused(() -> DownloadRace.readBody(new ByteArrayInputStream("4e21\r\n".getBytes()), true, 20000));
    }

    @Test
    public void transferAndDeltaRules() throws Exception {
        File file = File.createTempFile("apk", ".bin");
        Files.write(file.toPath(), "abc".getBytes());
        // The file's hash matches only when written in lowercase hex.
        assertTrue(ApkTransfer.valid(file, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"));
        assertFalse(ApkTransfer.valid(file, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"));
        // A file already of the asked size returns without any progress callback, since a callback
        // would fail the test.
        ApkTransfer.transfer("https://unused.example/x", file, 3, value -> fail());
        // With hash 00 and size 4096 against a three-byte file, fetch must throw.
        refused(() -> { ApkTransfer.fetch(file, "00", 1, 4096, false, value -> {}); return null; });
        JSONObject manifest = new JSONObject("{\"size\":100,\"sha256\":\"" + "0".repeat(64)
                + "\",\"delta\":{\"size\":70,\"sha256\":\"x\",\"spans\":[{\"name\":\"assets/geoip.metadb\",\"at\":0,\"length\":30}]}}");
        File empty = new File(file.getParent(), "empty-" + file.getName());
        // Delta returns false for this manifest when the output file is absent, and also for a
        // manifest with no fields at all.
        assertFalse(Delta.attempt(file, empty, manifest, value -> {}));
        assertFalse(Delta.attempt(file, file, new JSONObject(), value -> {}));
    }

    @Test
    public void updateFileRefusesOtherUris() throws Exception {
        // Type lookups accept only a 64-character lowercase hex name; a traversal path, uppercase
        // hex, write mode and insert are all refused.
        UpdateFile provider = Robolectric.setupContentProvider(UpdateFile.class, "app.privilix.update");
        assertEquals(UpdateFile.MIME, provider.getType(UpdateFile.uri("a".repeat(64))));
        refused(() -> provider.getType(Uri.parse("content://app.privilix.update/../" + "a".repeat(64) + ".apk")));
        refused(() -> provider.getType(Uri.parse("content://app.privilix.update/" + "A".repeat(64) + ".apk")));
        refused(() -> provider.openFile(UpdateFile.uri("a".repeat(64)), "w"));
        refused(() -> provider.insert(UpdateFile.uri("a".repeat(64)), null));
    }
}
