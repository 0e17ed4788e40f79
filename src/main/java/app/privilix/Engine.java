/*
 * Loads a native Clash core once per process, writes a runtime config built from a profile,
 * applies it and selects a line group, turning any failure into a coded step message. It also
 * drives an optional automatic speed race: load with startRace builds the race, test runs it and
 * applies the winner to the auto group, and choose switches between manual and automatic
 * selection. State lives in static volatile fields shared across threads, and a successful load
 * must come before test, choose or group, which dereference core.
 */
package app.privilix;

import android.content.Context;
import android.os.Build;

import com.github.kr328.clash.core.bridge.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.future.FutureKt;

import org.json.JSONObject;

final class Engine {
    /**
     * Carries only the step text and the cause's simple class name, not the cause itself.
     */
    static final class Failure extends IOException {
        Failure(String text) {
            super(text);
        }
    }

    /**
     * Race completion handling from test runs here, one task at a time.
     */
    static final ExecutorService queue = Executors.newSingleThreadExecutor();

    static volatile Bridge core;
    static volatile DownloadRace race;
    static volatile boolean automatic;
    /**
     * Status text for the last race; empty means there is nothing to report.
     */
    static volatile String result = "";

    static void load(Context context, JSONObject profile) throws Exception {
        load(context, profile, false);
    }

    static void load(Context context, JSONObject profile, boolean startRace) throws Exception {
        // Each stage advances step first, so the catch reports the last stage reached; a failure
        // inside nativeLoad reports K05.
        String step = "K01 内核资源初始化失败";

        try {
            File base = new File(context.getFilesDir(), "clash");
            base.mkdirs();

            // Assets are copied only while no core exists yet.
            if (core == null) {
                for (String name : new String[] {"geoip.metadb", "geosite.dat"}) {
                    File target = new File(base, name);
                    if (target.exists()) {
                        continue;
                    }
                    // Copying into a .part file and then renaming means an interrupted copy never
                    // leaves a partial target that the exists check would later skip.
                    File temp = new File(base, name + ".part");
                    try (InputStream input = context.getAssets().open(name);
                         OutputStream output = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    }
                    if (!temp.renameTo(target)) {
                        throw new IOException();
                    }
                }

                step = "K02 原生库加载失败";
                Bridge loaded = new Bridge();
                step = "K03 内核初始化失败";
                loaded.nativeInit(base.getAbsolutePath(), "0.1.9", Build.VERSION.SDK_INT);
                // Assigned only after nativeInit returns, so a failed init leaves core null and
                // the next load retries.
                core = loaded;
            }

            step = "K04 配置写入失败";
            File configFile = new File(context.getCacheDir(), "config.yaml");
            try {
                JSONObject runtime = Profile.runtimeConfig(profile);
                // Without startRace the previous race and result are kept; with it, automatic is
                // true only when choice is JKKA-AUTO.
                if (startRace) {
                    race = new DownloadRace(runtime, profile.getJSONArray("names"));
                    automatic = Profile.AUTO.equals(profile.optString("choice"));
                    result = "";
                }
                try (OutputStream output = new FileOutputStream(configFile)) {
                    output.write(Profile.coreConfig(runtime).getBytes("UTF-8"));
                }

                CompletableDeferred<Unit> completion = CompletableDeferredKt.CompletableDeferred(null);
                step = "K05 内核配置加载失败";
                core.nativeLoad(completion, configFile.getParent());
                FutureKt.asCompletableFuture(completion).get(30, TimeUnit.SECONDS);

                step = "K06 线路组选择失败";
                if (!core.nativePatchSelector(Profile.SELECT, profile.getString("choice"))) {
                    throw new IOException();
                }
            } finally {
                // Runs whether loading succeeded or threw.
                configFile.delete();
            }
        } catch (Exception | LinkageError raw) {
            // Unwraps an ExecutionException once so the message checks see the real cause.
            Throwable error = raw;
            if (error instanceof ExecutionException && error.getCause() != null) {
                error = error.getCause();
            }
            // The first matching check replaces step, so a message like "proxies[0]: bad port"
            // gives K10; with no match, the stage reached is kept.
            String text = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
            if (error instanceof TimeoutException) {
                step = "K07 内核加载超时";
            } else if (text.contains("unknown escape")) {
                step = "K08 配置转义异常";
            } else if (text.contains("geoip") || text.contains("mmdb")) {
                step = "K09 地区数据库异常";
            } else if (text.contains("proxy ") || text.contains("proxies[")) {
                step = "K10 节点参数异常";
            }
            throw new Failure(step + " · " + error.getClass().getSimpleName());
        }
    }

    /**
     * Clears race before cancelling so callbacks comparing against Engine.race stop acting.
     */
    static void stopRace() {
        automatic = false;
        DownloadRace old = race;
        race = null;
        if (old != null) {
            old.cancel();
        }
    }

    static void test() {
        DownloadRace item = race;
        // Does nothing unless a race exists, automatic mode is on and the race is not already
        // running.
        if (item == null || !automatic || item.running) {
            return;
        }
        result = "";
        item.start((group, name) -> {
            // Declines the candidate once this race has been replaced, auto mode is off, or
            // Tunnel.state is not 2.
            if (item != Engine.race || !automatic || Tunnel.state != 2) {
                return false;
            }
            try {
                // A candidate counts only if the patch succeeds and the group then reports it as
                // now.
                return core.nativePatchSelector(group, name) && name.equals(new JSONObject(core.nativeQueryGroup(group, "Default")).optString("now"));
            } catch (Exception ignored) {
                return false;
            }
        }, name -> queue.execute(() -> {
            if (item != Engine.race || !automatic || Tunnel.state != 2) {
                return;
            }
            try {
                // A null winner keeps the current line and only sets the status.
                if (name == null) {
                    result = "测速未完成，使用可用线路";
                    return;
                }
                // Patches only when the winner differs from now, then re-reads now to confirm the
                // switch.
                if (!name.equals(group().optString("now"))) {
                    if (!core.nativePatchSelector(Profile.AUTO, name) || !name.equals(group().optString("now"))) {
                        result = "切换失败，保留当前线路";
                    }
                }
            } catch (Exception ignored) {
                result = "切换失败，保留当前线路";
            }
        }));
    }

    static void choose(String name) throws Exception {
        // A failed patch throws before any mode change.
        if (!core.nativePatchSelector(Profile.SELECT, name)) {
            throw new IOException();
        }
        // Starts a race only on the switch from manual to automatic.
        if (Profile.AUTO.equals(name)) {
            if (!automatic) {
                automatic = true;
                test();
            }
            return;
        }
        automatic = false;
        DownloadRace old = race;
        if (old != null) {
            // Swaps in a fresh race built from the old one before cancelling, so pending callbacks
            // see a different race and return.
            race = new DownloadRace(old);
            old.cancel();
        }
    }

    /**
     * Callers read the "now" field of this JSON.
     */
    static JSONObject group() throws Exception {
        return new JSONObject(core.nativeQueryGroup(Profile.AUTO, "Default"));
    }
}
