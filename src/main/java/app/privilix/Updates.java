/*
 * Joins the update parts for Home. resume reads the service manifest through Remote on Engine.queue
 * and remembers it when its "latest" build is above the installed versionCode; attach then adds an
 * update button to whichever screen Home has just rendered. A tap rebuilds the APK with Delta, or
 * else downloads it with ApkTransfer (resuming a partial file), into UpdateFile.target, and hands
 * the verified file to the installer through the UpdateFile provider. Failures of the check stay
 * silent; failures of the download toast and leave the button for another try.
 */
package app.privilix;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

final class Updates {
    private final Home home;
    /**
     * The manifest of a newer build, or null while none is known.
     */
    private volatile JSONObject manifest;
    /**
     * True between resume and pause, so a check finishing later leaves the screen alone.
     */
    private volatile boolean active;
    /**
     * Download progress in percent, or -1 while no download runs.
     */
    private int percent = -1;
    private TextView button;

    Updates(Home home) {
        this.home = home;
    }

    void resume() {
        active = true;
        Engine.queue.execute(() -> {
            try {
                JSONObject found = Remote.read();
                long installed = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).getLongVersionCode();
                if (found.getLong("latest") <= installed) return;
                manifest = found;
                home.runOnUiThread(() -> {
                    if (active && !home.isDestroyed()) attach();
                });
            } catch (Exception ignored) {
                // The app works without updates, so a failed check changes nothing.
            }
        });
    }

    void pause() {
        active = false;
    }

    /**
     * Adds the button at the end of the current screen, once per render.
     */
    void attach() {
        if (manifest == null || (button != null && button.getParent() == home.body)) return;
        button = home.button("", v -> install());
        show();
    }

    private void show() {
        button.setText(percent < 0 ? "发现新版本 " + manifest.optLong("latest") + " · 点击更新"
                : "正在下载更新  " + percent + "%");
    }

    private void progress(int value) {
        home.runOnUiThread(() -> {
            percent = value;
            show();
        });
    }

    private void install() {
        if (percent >= 0) return;
        percent = 0;
        show();
        JSONObject found = manifest;
        new Thread(() -> {
            String failure = null;
            String sha256 = found.optString("sha256");
            try {
                long size = found.getLong("size");
                File target = UpdateFile.target(home, sha256);
                // A file already complete and verified is handed over without another download.
                if (!(target.length() == size && ApkTransfer.valid(target, sha256))
                        && !Delta.attempt(new File(home.getApplicationInfo().sourceDir), target, found, this::progress)) {
                    ApkTransfer.fetch(target, sha256, found.getInt("latest"), size, target.length() > 0,
                            found.optString("quick", ""), this::progress);
                }
            } catch (Exception error) {
                failure = "更新下载失败，请稍后重试";
            }
            String message = failure;
            home.runOnUiThread(() -> {
                percent = -1;
                show();
                if (message != null) {
                    home.toast(message);
                    return;
                }
                home.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateFile.uri(sha256), UpdateFile.MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            });
        }, "jk-update").start();
    }
}
