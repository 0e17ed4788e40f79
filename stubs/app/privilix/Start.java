/*
 * The start: a stand-in for the Android system, which runs the app under Robolectric, its host
 * here. main starts the server stand-in (host.Server) on a folder and port, then runs Session:
 * Home is created, started and resumed, and each line of standard input is one command (type TEXT,
 * tap TEXT, wait N, back, quit). After each, the main looper runs, Engine.queue is waited for,
 * the started-service intents (the notification's 断开 included) go to Tunnel, and the screen's
 * texts, an open dialog, the latest new toast and the VPN notification are printed. The VPN
 * consent that Home asks for is granted. There is no TUN device, so establish() returns one end of
 * a pipe. While Home is closed, tapping the app's label opens it again, as the launcher does. An
 * activity that Home starts without a result is the installer's: its address and type are
 * printed, and it is queried and read whole through Home's ContentResolver, as an installer does.
 */
package app.privilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import host.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class Start {
    /**
     * The JVM lacks Android's InetAddress.parseNumericAddress, which the builder's String forms
     * call, so they hand on to its InetAddress forms; apps are checked through the app's own
     * PackageManager, as Robolectric has no package service.
     */
    @Implements(VpnService.Builder.class)
    public static final class Establish {
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
            return builder.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
            return builder.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected void verifyApp(String name) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        }
    }

    /**
     * Robolectric's descriptors can't be detached the Android way: the number is handed over and,
     * as on Android, the descriptor's close guard is let go.
     */
    @Implements(ParcelFileDescriptor.class)
    public static final class Detach extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor descriptor;

        @Implementation
        protected int detachFd() {
            int fd = getFd();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(descriptor, "mGuard"), "close");
            return fd;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = { Establish.class, Detach.class })
    public static final class Session {
        @Test
        public void run() throws Exception {
            Server.start(new File(System.getProperty("start.folder")), Integer.getInteger("start.port"));
            Start start = new Start();
            System.out.println(start.open());
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); )
                System.out.println(start.command(line.trim()));
        }
    }

    public static void main(String[] args) {
        System.setProperty("start.folder", args[0]);
        System.setProperty("start.port", args[1]);
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    ActivityController<Home> home;
    ServiceController<Tunnel> tunnel;
    private int toasts, starts;
    private final StringBuilder installer = new StringBuilder();

    String open() throws Exception {
        home = Robolectric.buildActivity(Home.class).setup();
        return settle();
    }

    String command(String line) throws Exception {
        String word = line.split(" ")[0], text = line.substring(word.length()).trim();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && !dialog.isShowing()) dialog = null;
        View screen = dialog != null ? dialog.getWindow().getDecorView() : home == null ? null : home.get().getWindow().getDecorView();
        TextView field = find(screen, null, true);
        if (word.equals("type") && field != null) field.setText(text);
        else if (word.equals("tap") && home == null && text.equals(label())) return open();
        else if (word.equals("tap")) tap(dialog, screen, text);
        else if (word.equals("wait")) {
            for (long i = 0; i < Long.parseLong(text) * 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                dispatch();
            }
        } else if (word.equals("back")) {
            if (dialog != null) dialog.cancel();
            else if (home != null) {
                home.pause().stop().destroy();
                home = null;
            }
        } else return "命令：type 文字 | tap 文字 | wait 秒数 | back | quit";
        return settle();
    }

    private void tap(AlertDialog dialog, View screen, String text) throws Exception {
        if (dialog != null) {
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++)
                if (items[i].toString().equals(text)) { shadowOf(dialog).clickOnItem(i); return; }
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(text)) {
                    dialog.getButton(which).performClick();
                    return;
                }
        }
        TextView view = find(screen, text, true);
        if (view == null) view = find(screen, text, false);
        if (view != null) { view.performClick(); return; }
        Notification shown = notification();
        for (int i = 0; shown != null && shown.actions != null && i < shown.actions.length; i++)
            if (shown.actions[i].title.toString().equals(text)) shown.actions[i].actionIntent.send();
    }

    private static String label() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        return RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(packages).toString();
    }

    /**
     * The first text field when text is null; else the first view whose text is text, or holds it.
     */
    private static TextView find(View view, String text, boolean exact) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        if (!(view instanceof TextView) || view.getVisibility() != View.VISIBLE) return null;
        String shown = ((TextView) view).getText().toString();
        return (text == null ? view instanceof EditText : exact ? shown.equals(text) : shown.contains(text)) ? (TextView) view : null;
    }

    private Notification notification() {
        if (tunnel == null || shadowOf(tunnel.get()).isForegroundStopped()) return null;
        return shadowOf(tunnel.get()).getLastForegroundNotification();
    }

    /**
     * Grants the VPN consent, the one activity Home starts for a result, installs from any other
     * activity it starts, and hands each service intent that the app started to Tunnel, a new one
     * once the last stopped.
     */
    private void dispatch() throws Exception {
        ShadowActivity.IntentForResult started = home == null ? null : shadowOf(home.get()).getNextStartedActivityForResult();
        if (started != null && started.requestCode >= 0) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(home.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        } else if (started != null) install(started.intent);
        if (tunnel != null && shadowOf(tunnel.get()).isStoppedBySelf()) {
            tunnel.destroy();
            tunnel = null;
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (tunnel == null) tunnel = Robolectric.buildService(Tunnel.class, intent).create();
            tunnel.withIntent(intent).startCommand(0, ++starts);
        }
    }

    /**
     * The package installer's part: the file's name and size from the provider's query, and the
     * SHA-256 of the bytes that its open gives.
     */
    private void install(Intent intent) throws Exception {
        installer.append("安装程序：").append(intent.getData()).append(" · ").append(intent.getType()).append('\n');
        ContentResolver resolver = home.get().getContentResolver();
        try (Cursor row = resolver.query(intent.getData(), null, null, null, null);
                InputStream input = resolver.openInputStream(intent.getData())) {
            row.moveToFirst();
            byte[] read = input.readAllBytes();
            installer.append("安装程序：").append(row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                    .append(" · ").append(row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE))).append(" 字节 · SHA-256 ")
                    .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(read))).append('\n');
        }
    }

    String settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            dispatch();
            Engine.queue.submit(() -> {}).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder out = new StringBuilder();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (home != null) texts(home.get().getWindow().getDecorView(), out);
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out.append("── 对话框 ──\n"));
        if (ShadowToast.shownToastCount() > toasts) out.append("提示：").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        out.append(installer);
        installer.setLength(0);
        Notification shown = notification();
        if (shown != null) out.append("通知：").append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ")
                .append(shown.extras.getCharSequence(Notification.EXTRA_TEXT))
                .append(shown.actions == null ? "" : "  [" + shown.actions[0].title + "]").append('\n');
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        else if (view instanceof EditText) out.append("[").append(((EditText) view).length() > 0 ? "••••••" : ((EditText) view).getHint()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('\n');
    }
}
