/*
 * Drives the app end to end under Robolectric against a local HTTP server on a folder that the
 * static block fills with a manifest, two subscription files and an APK named by its hash. Some
 * tests build Home directly and step Engine.queue and the main looper through settle. Others go
 * through Start's command strings and check the text it prints. Profiles saved through Vault start
 * the connect-screen tests, and the shared Engine is driven directly to check line switching and
 * the race.
 */
package app.privilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.content.Intent;

import host.Server;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.Establish.class, Start.Detach.class })
public class AppTest {
    static final String YAML;
    static final byte[] APK = new byte[4096];
    static final String SHA256;

    // The server stand-in is pointed at before any HTTPS use, so its trust settings apply; the
    // lines are HTTP proxies on it.
    static {
        try {
            File folder = new File("target/serve");
            new File(folder, "apk").mkdirs();
            // The port that start returns is written into the YAML, so both real lines point at
            // this server.
            int port = Server.start(folder, 0);
            // Of the four entries, only the first two name this server; the other two carry the
            // expiry and the renewal note in their names, and parse counts them as skipped, as
            // RulesTest asserts.
            YAML = "proxies:\n"
                    + "  - {name: 'HK 01', type: http, server: 127.0.0.1, port: " + port + "}\n"
                    + "  - {name: 'JP 02', type: http, server: 127.0.0.1, port: " + port + "}\n"
                    + "  - {name: '到期 2031-05-06', type: http, server: '0', port: 1}\n"
                    + "  - {name: '续费请联系客服', type: http, server: '0', port: 1}\n";
            // A fixed seed gives the same 4096 bytes on every run, so the hash, the file name and
            // the manifest's size of 4096 always agree.
            new Random(7).nextBytes(APK);
            SHA256 = hex(APK);
            Files.write(new File(folder, "apk/jkQuick-2-" + SHA256 + ".apk").toPath(), APK);
            // The value of latest, 2, is what the update button shows, and domains lists the host
            // a subscription link may use, so the import test's x.example is refused.
            Files.write(new File(folder, "manifest.json").toPath(), ("{\"schema\":1,\"latest\":2,\"domains\":[\"sub.example\"],"
                    + "\"sha256\":\"" + SHA256 + "\",\"size\":4096}").getBytes());
            Files.write(new File(folder, "sub.yaml").toPath(), YAML.getBytes("UTF-8"));
            // three.yaml adds a third line, so replacing the subscription moves the count from 2
            // to 3.
            Files.write(new File(folder, "three.yaml").toPath(), (YAML + "  - {name: 'SG 03', type: http, server: 127.0.0.1, port: 1}\n").getBytes("UTF-8"));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    // Each of the three rounds submits an empty task to Engine.queue and waits up to 30 seconds
    // for it, then runs the main looper's pending messages, so work that passes back and forth
    // between the two gets a few turns to finish.
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            Engine.queue.submit(() -> {}).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Joins every TextView's text depth-first, each followed by a bar; the result is both the text
    // the tests search and the message of a failed assertion.
    static String screen(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(screen(((ViewGroup) view).getChildAt(i)));
            return all.toString();
        }
        return view instanceof TextView ? ((TextView) view).getText() + "|" : "";
    }

    // Returns the first TextView in depth-first order whose text contains the given text, or null
    // when none does.
    static TextView find(View view, String text) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return view instanceof TextView && ((TextView) view).getText().toString().contains(text) ? (TextView) view : null;
    }

    static String hex(byte[] data) throws Exception {
        StringBuilder hash = new StringBuilder();
        // Masking with 255 makes each byte non-negative, so it prints as exactly two lowercase hex
        // digits, the form passed to UpdateFile.target and written into the manifest.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hash.append(String.format("%02x", value & 255));
        return hash.toString();
    }

    /**
     * A newer build in the manifest shows the button; a tap ends in the installer intent, whose
     * URI the provider opens with the build's bytes. With part of the file already there, the
     * download resumes it.
     */
    @Test
    public void updateButtonDownloadsAndHandsToInstaller() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // With only the first 1000 of 4096 bytes at the target, Updates skips the complete-file
        // shortcut because the length differs from size, and it passes true as fetch's resume flag
        // if Delta does not build the file.
        Files.write(UpdateFile.target(home, SHA256).toPath(), Arrays.copyOf(APK, 1000));
        settle();
        // The button's text is the prefix followed by the manifest's latest, which is 2 here.
        find(home.body, "发现新版本 2").performClick();
        Intent install = null;
        // The download runs on its own thread, so the loop polls up to 100 times at 100 ms, about
        // ten seconds, and runs posted UI work before each look for the installer intent.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(UpdateFile.uri(SHA256), install.getData());
        assertEquals(UpdateFile.MIME, install.getType());
        // The provider's query must report the full 4096 bytes, not the 1000 written first.
        try (Cursor row = home.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(4096, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream input = home.getContentResolver().openInputStream(install.getData())) {
            assertEquals(SHA256, hex(input.readAllBytes()));
        }
    }

    // Fills every EditText on the screen with the link, then taps the import button and settles.
    static void importLink(Home home, String link) throws Exception {
        for (int i = 0; i < home.body.getChildCount(); i++)
            if (home.body.getChildAt(i) instanceof EditText) ((EditText) home.body.getChildAt(i)).setText(link);
        find(home.body, "导入订阅").performClick();
        settle();
    }

    @Test
    public void importDownloadsLoadsAndSavesSubscription() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settle();
        importLink(home, "https://x.example/sub.yaml");
        // x.example is not in the manifest's domains list, so the import stops with a toast.
        assertEquals("此订阅域名未获授权，请联系管理员", ShadowToast.getTextOfLatestToast());
        importLink(home, "https://sub.example/sub.yaml");
        assertTrue(screen(home.body), screen(home.body).contains("2 条线路"));
        // The accepted link is stored with the saved profile.
        assertEquals("https://sub.example/sub.yaml", Vault.read(home).getString("url"));
    }

    @Test
    public void engineLoadsProfileAndSwitchesLines() throws Exception {
        JSONObject profile = Profile.parse(YAML);
        Engine.load(RuntimeEnvironment.getApplication(), profile);
        // The first parsed line is the group's initial choice.
        assertEquals("HK 01", Engine.group().getString("now"));
        assertTrue(Engine.core.nativePatchSelector("JKKA-AUTO", "JP 02"));
        assertEquals("JP 02", Engine.group().getString("now"));
        // A name the profile does not hold is refused.
        assertFalse(Engine.core.nativePatchSelector("JKKA-AUTO", "nowhere"));
        Engine.choose("JP 02");
        assertEquals("JP 02", new JSONObject(Engine.core.nativeQueryGroup("JKKA-SELECT", "Default")).getString("now"));
    }

    @Test
    public void engineNamesTheFailingStep() throws Exception {
        // Only the first port is set to 0, and the load must then fail with a message beginning
        // K10. The AssertionError is not a Failure, so it escapes and fails the test if the load
        // succeeds.
        JSONObject profile = Profile.parse(YAML.replaceFirst("port: \\d+", "port: 0"));
        try {
            Engine.load(RuntimeEnvironment.getApplication(), profile);
            throw new AssertionError();
        } catch (Engine.Failure failure) {
            assertTrue(failure.getMessage(), failure.getMessage().startsWith("K10"));
        }
    }

    @Test
    public void savedProfileOpensConnectScreenAndDeleteBringsImportForm() throws Exception {
        JSONObject profile = Profile.parse(YAML).put("url", "https://sub.example/a.yaml").put("time", System.currentTimeMillis());
        // The profile is saved before Home is built, so Home opens on the connect screen instead
        // of the import form.
        Vault.save(RuntimeEnvironment.getApplication(), profile);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settle();
        String shown = screen(home.body);
        assertTrue(shown, shown.contains("2 条线路") && shown.contains("订阅到期日   2031-05-06") && shown.contains("续费请联系客服"));
        home.manage();
        // The third item of the manage dialog, followed by the positive button, must lead back to
        // the import form and remove the profile file, as the asserts check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen(home.body).contains("导入订阅"));
        assertFalse(Vault.file(home).exists());
    }

    /**
     * Home, as the start runs it, on a saved profile with the given line.
     */
    static Start opened(String choice) throws Exception {
        // The choice field holds the line that the opened screen is expected to show and keep.
        Vault.save(RuntimeEnvironment.getApplication(), Profile.parse(YAML).put("url", "https://sub.example/sub.yaml")
                .put("time", System.currentTimeMillis()).put("choice", choice));
        Start start = new Start();
        start.open();
        return start;
    }

    static Start connected(String choice) throws Exception {
        Start start = opened(choice);
        // The tap goes through Start, which grants the VPN consent and hands the service intent to
        // Tunnel.
        start.command("tap 启动");
        return start;
    }

    @Test
    public void manageUpdatesKeepingTheLineAndReplacesSubscription() throws Exception {
        Start start = opened("JP 02");
        start.command("tap 订阅管理");
        // Updating keeps the saved choice, so JP 02 stays shown next to the new count.
        String shown = start.command("tap 立即更新");
        assertTrue(shown, shown.contains("JP 02    ›") && shown.contains("提示：已导入 2 条线路"));
        start.command("tap 订阅管理");
        start.command("tap 更换订阅");
        // type fills the first visible text field of the open dialog, or else of the screen.
        start.command("type https://sub.example/three.yaml");
        assertTrue(start.command("tap 导入").contains("3 条线路"));
        assertEquals("https://sub.example/three.yaml", Vault.read(RuntimeEnvironment.getApplication()).getString("url"));
    }

    @Test
    public void connectShowsNotificationWhoseActionDisconnects() throws Exception {
        Start start = connected("HK 01");
        // wait 1 runs ten steps of 100 ms, each dispatching started service intents, so the
        // notification has time to appear.
        String shown = start.command("wait 1");
        assertTrue(shown, shown.contains("VPN 已启动\n断开") && shown.contains("通知：jk快连 · VPN 已启动  [断开]"));
        // back with no dialog open destroys Home, so the next tap on 断开 finds no view and falls
        // through to the notification's action.
        start.command("back");
        assertFalse(start.command("tap 断开").contains("通知"));
        assertEquals(0, Tunnel.state);
    }

    @Test
    public void chosenLineSwitchesRunningCoreAndIsSaved() throws Exception {
        Start start = connected("HK 01");
        // The arrow opens the line list; the chosen JP 02 must reach both the running core's
        // select group and the saved profile.
        start.command("tap ›");
        assertTrue(start.command("tap JP 02").contains("JP 02    ›"));
        assertEquals("JP 02", new JSONObject(Engine.core.nativeQueryGroup("JKKA-SELECT", "Default")).getString("now"));
        assertEquals("JP 02", Vault.read(RuntimeEnvironment.getApplication()).getString("choice"));
        start.command("tap 断开");
    }

    /**
     * With 智能选择 the race runs through the core's listeners to the speed host; the winner is the
     * auto group's line, and each tick shows the timer and the traffic the race made.
     */
    @Test
    public void raceSetsFastestLineAndTicksShowLiveStatus() throws Exception {
        // Three one-second waits give the race time to finish and the timer time to tick.
        Start start = connected("JKKA-AUTO");
        String shown = start.command("wait 1") + start.command("wait 1") + start.command("wait 1");
        String winner = Engine.race.winner;
        assertNotNull(winner);
        assertEquals(winner, Engine.group().getString("now"));
        // The regex asks for a timer under ten seconds, followed by upload and download lines
        // whose download is not 0 B/s.
        assertTrue(shown, shown.contains("智能选择    ›\n" + winner + "\n") && shown.matches("(?s).*00:00:0\\d\n↑ .*↓ (?!0 B/s).*"));
        start.command("tap 断开");
    }
}
