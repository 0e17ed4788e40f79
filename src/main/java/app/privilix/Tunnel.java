/*
 * Runs the VPN as a foreground service and publishes its lifecycle through the static state, since
 * and problem fields. onStartCommand moves state from 0 to 1, then loads the engine and builds the
 * TUN interface on Engine.queue. It posts back to the main thread to set state 2. Stop requests
 * and failures go through shutdown, which sets 3, stops the native tunnel on the queue and returns
 * to 0 on the main thread. The service is also the core's TunInterface callback.
 */
package app.privilix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.github.kr328.clash.core.bridge.TunInterface;

import java.io.IOException;

public final class Tunnel extends VpnService implements TunInterface {
    static final String STOP = "app.privilix.stop";
    // 0 idle, 1 starting, 2 running, 3 stopping
    static volatile int state;
    static volatile long since;
    static volatile String problem = "";
    /**
     * Ensures shutdown runs once per service instance, even though STOP, onRevoke, a failed start
     * and onDestroy can all call it.
     */
    private boolean disposed;

    /**
     * Creating the channel with the same id again updates it instead of adding a new one. Reusing
     * notification id 21 replaces the shown text. The disconnect action sends STOP back to this
     * service.
     */
    private void notifyUser(String text) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn", "VPN 连接", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, Home.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, Tunnel.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        startForeground(21, new Notification.Builder(this, "vpn")
                .setSmallIcon(R.drawable.logo).setContentTitle("jk快连").setContentText(text)
                .setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "断开", stop).build()).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as when the system restarts the service, is handled the same way as STOP.
        if (intent == null || STOP.equals(intent.getAction())) {
            shutdown();
            return START_NOT_STICKY;
        }
        // A start request is accepted only when idle; requests that arrive while starting, running
        // or stopping are ignored.
        if (state != 0) return START_NOT_STICKY;
        problem = "";
        state = 1;
        notifyUser("正在建立 VPN…");
        Engine.queue.execute(() -> {
            try {
                Engine.load(this, Vault.read(this), true);
                // If shutdown ran while the engine was loading, state has left 1 and no tunnel is
                // built.
                if (state != 1) return;
                // Routes all IPv4 traffic through a /30 with DNS at ".2". The app's own package is
                // excluded so the core's traffic doesn't loop back into the tunnel.
                VpnService.Builder builder = new VpnService.Builder().setSession("jk快连").setMtu(9000)
                        .addAddress("172.19.0.1", 30).addDnsServer("172.19.0.2")
                        .addRoute("0.0.0.0", 0).addDisallowedApplication(getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
                // establish returns null when VPN permission is missing or was revoked.
                ParcelFileDescriptor descriptor = builder.establish();
                if (descriptor == null) throw new IOException();
                // detachFd passes ownership of the descriptor to the native core.
                Engine.core.nativeStartTun(descriptor.detachFd(), "gvisor",
                        "172.19.0.1/30", "172.19.0.2", "0.0.0.0", this);
                new Handler(getMainLooper()).post(() -> {
                    // Checked again because a stop may have come in while this task was waiting in
                    // the main-thread queue.
                    if (state != 1) return;
                    since = SystemClock.elapsedRealtime();
                    state = 2;
                    notifyUser("VPN 已启动");
                    Engine.test();
                });
            } catch (Exception | LinkageError error) {
                new Handler(getMainLooper()).post(() -> {
                    // Engine.Failure messages are shown as they are; any other error gets a
                    // generic message.
                    problem = error instanceof Engine.Failure ? error.getMessage() : "连接失败，请检查 VPN 授权或更新订阅";
                    shutdown();
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Protecting each socket the core marks keeps its upstream traffic outside the VPN.
     */
    @Override public void markSocket(int fd) { protect(fd); }
    @Override public int querySocketUid(int network, String local, String remote) { return -1; }

    @Override
    public void onRevoke() {
        // Posted so that shutdown, like its other callers, runs on the main thread, which keeps
        // disposed single-threaded.
        new Handler(getMainLooper()).post(this::shutdown);
    }

    private void shutdown() {
        if (disposed) return;
        disposed = true;
        state = 3;
        // Called here right away and again on the queue, so a race started by a task that was
        // already queued is also stopped.
        Engine.stopRace();
        Engine.queue.execute(() -> {
            try {
                Engine.stopRace();
                // core can still be null if the engine never loaded.
                if (Engine.core != null) {
                    Engine.core.nativeStopTun();
                    Engine.core.nativeReset();
                }
            } finally {
                // Because this is in finally, the service is removed and state returns to 0 even
                // if the native stop throws.
                new Handler(getMainLooper()).post(() -> {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    state = 0;
                });
            }
        });
    }

    @Override public void onDestroy() { shutdown(); super.onDestroy(); }
}
