/*
 * Home is the single screen of a VPN client, built entirely in code inside one vertical
 * LinearLayout. It loads a saved subscription profile on Engine.queue, shows either an import form
 * or a connect screen, and re-downloads the subscription in the background when it is incomplete
 * or more than a day old. Background work always returns to the UI thread through runOnUiThread.
 * That callback first checks isDestroyed, then clears busy, then updates profile. The busy flag
 * and the shared Tunnel.state together gate every action. While the activity is visible, a
 * one-second tick redraws the connection state, timer, traffic speeds and route details.
 */
package app.privilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Home extends Activity {
    static final int INK = 0xFF142E51;
    static final int SOFT = 0xFF617896;
    static final int BLUE = 0xFF1666EE;
    static final int WHITE = 0xFFFFFFFF;
    /**
     * Main-looper handler, so that tick and its reposts always run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Updates updates = new Updates(this);
    LinearLayout body;
    /**
     * Current subscription JSON. It is null until one is loaded or imported, and again after
     * deletion. It is read for "names", "choice", "url", "expiry", "renewal" and "time".
     */
    JSONObject profile;
    TextView status, power, route, stats, detail;
    /**
     * busy is true while background loading, syncing or route switching is pending, and it blocks
     * further actions and refresh. visible is true between onResume and onPause, and keeps tick
     * rescheduling itself.
     */
    boolean busy, visible;

    /**
     * Runs refresh, then reposts itself one second later. The repeat stops once visible is false,
     * and onPause also removes any pending post.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (visible) {
                refresh();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel. For example,
     * at density 2.75, dp(24) = round(66.0) = 66.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    GradientDrawable box(int color, int radius) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(color);
        b.setCornerRadius(dp(radius));
        return b;
    }

    /**
     * Appends a centred TextView to body at full width and a fixed dp height. The order of label
     * calls is therefore the top-to-bottom order on screen.
     */
    TextView label(String text, int size, int color, int height) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(size);
        t.setGravity(Gravity.CENTER);
        body.addView(t, LinearLayout.LayoutParams.MATCH_PARENT, dp(height));
        return t;
    }

    /**
     * A label styled as a rounded white card with elevation. It can take focus and responds to
     * clicks.
     */
    TextView button(String text, View.OnClickListener click) {
        TextView b = label(text, 16, BLUE, 54);
        b.setBackground(box(WHITE, 18));
        b.setOnClickListener(click);
        b.setElevation(dp(2));
        b.setFocusable(true);
        return b;
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, because it can
        // show the subscription link.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFFF4F8FF, 0xFFE7F1FF, 0xFFF8FBFF }));
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        body.setPadding(dp(24), dp(36), dp(24), dp(36));
        scroll.addView(body);
        // From API 35, apps are drawn edge to edge, so the scroll view pads itself by the system
        // bar and keyboard insets to keep content reachable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) scroll.setOnApplyWindowInsetsListener((view, inset) -> {
            Insets bars = inset.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return inset;
        });
        setContentView(scroll);
        label("jk快连", 34, BLUE, 96);
        // Set before the background read so that sync, toggle and refresh stay inert until the
        // cached profile arrives.
        busy = true;
        Engine.queue.execute(() -> {
            JSONObject cached = null;
            // A missing or unreadable vault leaves cached null, and the import form is shown
            // instead.
            try { cached = Vault.read(this); } catch (Exception ignored) {}
            JSONObject delivered = cached;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                busy = false;
                profile = delivered;
                render();
                // An automatic silent refresh runs only when the tunnel is idle and the profile
                // lacks expiry or renewal, or its "time" is more than 86,400,000 ms (one day) old.
                // busy was already cleared above, so sync's guard lets it run.
                if (delivered != null && Tunnel.state == 0
                        && (!delivered.has("expiry") || !delivered.has("renewal")
                        || System.currentTimeMillis() - delivered.optLong("time") > 86_400_000))
                    sync(delivered.optString("url"), true);
            });
        });
    }

    /**
     * Rebuilds the whole screen from profile. power is reset to null so refresh does nothing on
     * the import form, which has no power button.
     */
    void render() {
        body.removeAllViews();
        power = null;
        TextView title = label("jk快连", 30, BLUE, 60);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        if (profile == null) {
            label("导入你的订阅", 25, INK, 85);
            label("粘贴平台提供的 HTTPS 地址\n导入后即可一键连接", 15, SOFT, 72);
            EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setTextSize(15);
            input.setHint("粘贴 HTTPS 订阅链接");
            input.setBackground(box(WHITE, 16));
            input.setPadding(dp(16), 0, dp(12), 0);
            // The password input type, disabled personalised learning, disabled state saving and
            // disabled autofill keep the pasted link out of keyboard history, saved instance state
            // and autofill.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            input.setSaveEnabled(false);
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            body.addView(input, LinearLayout.LayoutParams.MATCH_PARENT, dp(58));
            // An empty 16dp label used only as vertical spacing.
            label("", 1, SOFT, 16);
            TextView add = button("导入订阅", v -> sync(input.getText().toString().trim(), false));
            add.setBackground(box(BLUE, 18));
            add.setTextColor(WHITE);
            status = label("仅支持平台授权的订阅域名", 13, SOFT, 58);
            updates.attach();
            return;
        }
        String expiry = profile.optString("expiry", "");
        if (!expiry.isEmpty()) label("订阅到期日   " + expiry, 15, BLUE, 36)
                .setBackground(box(0xFFE1EEFF, 18));
        String notice = profile.optString("renewal", "").trim();
        if (!notice.isEmpty()) {
            // Created at 1dp, then switched to wrap content so the renewal text grows to fit any
            // length.
            TextView text = label(notice, 15, INK, 1);
            text.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            text.setPadding(dp(8), dp(10), dp(8), dp(3));
            text.setLineSpacing(dp(3), 1);
            text.setTextIsSelectable(true);
        }
        status = label("", 18, INK, 58);
        FrameLayout disk = new FrameLayout(this);
        disk.setBackground(box(0xFFD9EAFF, 120));
        body.addView(disk, dp(224), dp(224));
        power = new TextView(this);
        power.setGravity(Gravity.CENTER);
        power.setTextSize(23);
        power.setTextColor(WHITE);
        power.setElevation(dp(7));
        power.setOnClickListener(v -> toggle());
        disk.addView(power, new FrameLayout.LayoutParams(dp(192), dp(192), Gravity.CENTER));
        stats = label("", 14, SOFT, 72);
        route = button("", v -> choose());
        route.setSingleLine();
        route.setEllipsize(TextUtils.TruncateAt.END);
        route.setPadding(dp(14), 0, dp(14), 0);
        detail = label("", 14, SOFT, 56);
        button("订阅管理", v -> manage());
        // Assumes "names" is present. profile only becomes non-null from the vault or from a
        // successful sync, both of which this code expects to carry it.
        label("智能分流   ·   " + profile.optJSONArray("names").length() + " 条线路", 13, SOFT, 56);
        updates.attach();
        refresh();
    }

    /**
     * Downloads and validates a subscription on Engine.queue, then loads it into the engine and
     * saves it to the vault. A silent refresh carries over the previous "choice" if the new node
     * list still contains it. On any failure, the previous profile stays in place and only the
     * status text and toast change.
     */
    void sync(String link, boolean silent) {
        if (busy || Tunnel.state != 0) { toast("请先断开连接并等待当前操作完成"); return; }
        // Profile.syntax throws on any link it rejects, so a malformed link never reaches the
        // network.
        try { Profile.syntax(link); } catch (Exception e) {
            toast("请填写平台的完整 HTTPS 订阅地址");
            return;
        }
        busy = true;
        status.setText("正在获取并校验节点…");
        JSONObject previous = profile;
        Engine.queue.execute(() -> {
            JSONObject parsed = null;
            // message is reassigned before each step. If that step throws an exception without a
            // more specific match below, the text names the stage that failed: download, engine
            // load or save.
            String message = "订阅请求未完成，请检查网络或跳转地址";
            try {
                JSONObject downloaded = Profile.download(link);
                if (silent && previous != null && Profile.contains(downloaded, previous.optString("choice")))
                    downloaded.put("choice", previous.optString("choice"));
                message = "内核未能加载节点，请检查协议或设备兼容性";
                Engine.load(this, downloaded);
                message = "无法安全保存订阅";
                Vault.save(this, downloaded);
                // Once saved, the new profile is kept even if counting its lines fails
                parsed = downloaded;
                message = "已导入 " + downloaded.getJSONArray("names").length() + " 条线路";
            } catch (Exception | LinkageError error) {
                // Specific error types are checked first and replace the stage message. An
                // IOException counts only if its message starts with "HTTP ", which is then shown
                // as-is.
                if (error instanceof Profile.Denied) message = "此订阅域名未获授权，请联系管理员";
                else if (error instanceof Profile.ServerError) message = "暂时无法获取域名列表，请稍后重试";
                else if (error instanceof Engine.Failure) message = error.getMessage();
                else if (error instanceof Profile.FormatError) message = "订阅解析失败，请确认包含 Clash 节点列表";
                else if (error instanceof SocketTimeoutException) message = "订阅请求超时，请切换网络后重试";
                else if (error instanceof UnknownHostException) message = "无法解析订阅域名，请检查 DNS";
                else if (error instanceof SSLException) message = "订阅服务器的 HTTPS 验证失败";
                else if (error instanceof IOException && error.getMessage() != null
                        && error.getMessage().startsWith("HTTP "))
                    message = "订阅请求失败 · " + error.getMessage();
            } finally { if (Engine.core != null) Engine.core.nativeReset(); }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            JSONObject result = parsed;
            String statusText = message;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                busy = false;
                if (result != null) { profile = result; render(); } else status.setText(statusText);
                // When the sync fails but an earlier profile exists, the toast adds a suffix
                // saying the old subscription was kept.
                toast(statusText + ((result == null && previous != null) ? "，已保留原订阅" : ""));
            });
        });
    }

    void manage() {
        // Updating, replacing or deleting the subscription is only allowed while idle, because
        // each of these rewrites the loaded profile.
        if (busy || Tunnel.state != 0) { toast("请先断开连接"); return; }
        new AlertDialog.Builder(this).setTitle("订阅管理")
                .setItems(new String[] { "立即更新", "更换订阅", "删除本地订阅" }, (dialog, action) -> {
                    // Item index 0 re-syncs the stored URL silently, 1 prompts for a new link, and
                    // 2 confirms deletion.
                    if (action == 0) sync(profile.optString("url"), true);
                    if (action == 1) {
                        EditText input = new EditText(this);
                        input.setSingleLine(true);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input.setHint("粘贴新地址");
                        AlertDialog replace = new AlertDialog.Builder(this).setTitle("更换订阅").setView(input)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("导入", (d, b) -> sync(input.getText().toString().trim(), false))
                                .create();
                        // The replacement dialog has its own window, so it needs FLAG_SECURE
                        // separately.
                        replace.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        replace.show();
                    }
                    if (action == 2) new AlertDialog.Builder(this).setTitle("删除后需重新导入")
                            .setNegativeButton("取消", null).setPositiveButton("删除", (d, b) -> {
                                // Deletes the vault file and returns the screen to the import
                                // form.
                                Vault.file(this).delete(); profile = null; render();
                            }).show();
                }).show();
    }

    /**
     * State 2 (connected) sends the stop action to Tunnel. States 1 and 3 are in transition and
     * are ignored. State 0 first asks for VPN consent if the system requires it.
     */
    void toggle() {
        if (busy) return;
        if (Tunnel.state == 2) {
            startService(new Intent(this, Tunnel.class).setAction(Tunnel.STOP));
            return;
        }
        if (Tunnel.state != 0) return;
        Intent consent = VpnService.prepare(this);
        // Request code 10 is matched in onActivityResult, which connects only after the user
        // grants consent.
        if (consent != null) startActivityForResult(consent, 10);
        else connect();
    }

    void connect() {
        try { startForegroundService(new Intent(this, Tunnel.class)); }
        catch (Exception e) { toast("系统未允许启动 VPN"); }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 10) { if (result == RESULT_OK) connect(); else toast("尚未允许 VPN 连接"); }
    }

    void choose() {
        // Switching is blocked while the tunnel is connecting or disconnecting (states 1 and 3).
        // It is allowed while idle or connected.
        if (busy || Tunnel.state == 1 || Tunnel.state == 3) return;
        JSONArray names = profile.optJSONArray("names");
        // Slot 0 is the automatic option, which is stored as Profile.AUTO. Slot i holds names[i-1],
        // and the current choice pre-selects its slot.
        String[] items = new String[names.length() + 1];
        items[0] = "智能选择";
        int selected = 0;
        for (int i = 1; i < items.length; i++) {
            String name = names.optString(i - 1);
            items[i] = displayName(name);
            if (name.equals(profile.optString("choice"))) selected = i;
        }
        new AlertDialog.Builder(this).setTitle("选择线路").setNegativeButton("关闭", null)
                .setSingleChoiceItems(items, selected, (dialog, index) -> {
                    dialog.dismiss();
                    String chosen = index == 0 ? Profile.AUTO : names.optString(index - 1);
                    busy = true;
                    Engine.queue.execute(() -> {
                        try {
                            // Works on a copy made by serialising profile, so profile itself only
                            // changes on the UI thread after the switch and save both succeed.
                            JSONObject next = new JSONObject(profile.toString());
                            next.put("choice", chosen);
                            // The running engine is switched only while connected. Otherwise the
                            // new choice is just saved for the next connection.
                            if (Tunnel.state == 2) Engine.choose(chosen);
                            Vault.save(this, next);
                            runOnUiThread(() -> { profile = next; busy = false; refresh(); });
                        } catch (Exception e) {
                            runOnUiThread(() -> { busy = false; toast("切换或保存失败"); });
                        }
                    });
                }).show();
    }

    /**
     * Strips latency tags, with an optional separator or bracket, a number, and "ms" or the
     * Chinese word for milliseconds. For example, "HK (35 ms)" becomes "HK". If nothing remains, a
     * generic route label is returned.
     */
    static String displayName(String name) {
        String cleaned = name.replaceAll("(?i)\\s*[·|/（(\\[]?\\s*\\d+(?:\\.\\d+)?\\s*(?:ms\\b|毫秒)\\s*[）)\\]]?", " ").trim();
        return cleaned.isEmpty() ? "线路" : cleaned;
    }

    /**
     * Bits 30–31 of the packed value select the unit, and the low 30 bits hold the value. Unit 0
     * shows whole bytes. Other units show the value divided by 100. For example, (1<<30)|1234
     * gives "12.3 KB/s".
     */
    String speed(long packed) {
        int unit = (int) ((packed >> 30) & 3);
        long value = packed & 0x3FFFFFFFL;
        if (unit == 0) return value + " B/s";
        return String.format(Locale.US, "%.1f %s/s", value / 100D, new String[] { "B", "KB", "MB", "GB" }[unit]);
    }

    void refresh() {
        if (power == null || busy) return;
        // Tunnel.state indexes the four text arrays below, so it must stay within 0–3.
        int state = Tunnel.state;
        boolean live = state == 2;
        status.setText(new String[] { "未连接", "正在连接…", "VPN 已启动", "正在断开…" }[state]);
        power.setText(new String[] { "启动", "连接中", "断开", "断开中" }[state]);
        power.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                live ? new int[] { 0xFF22C6BF, 0xFF0A89BE } : new int[] { 0xFF4FAAFF, 0xFF1254EE }) {{
            setShape(GradientDrawable.OVAL);
        }});
        String choice = profile.optString("choice");
        boolean smart = Profile.AUTO.equals(choice);
        route.setText((smart ? "智能选择" : displayName(choice)) + "    ›");
        stats.setText("点击按钮启动 VPN");
        detail.setText("点击线路可手动切换");
        // A pending tunnel error is shown once, then cleared so later ticks do not repeat it.
        if (!Tunnel.problem.isEmpty()) {
            toast(Tunnel.problem);
            Tunnel.problem = "";
        }
        if (live) {
            try {
                // Elapsed time since Tunnel.since, shown as hh:mm:ss. For example, 3725 s gives
                // 01:02:05.
                long seconds = (SystemClock.elapsedRealtime() - Tunnel.since) / 1000;
                long traffic = Engine.core.nativeQueryTrafficNow();
                stats.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600,
                        seconds / 60 % 60, seconds % 60)
                        + "\n↑ " + speed(traffic >>> 32) + "     ↓ " + speed(traffic));
                String name = smart ? Engine.group().getString("now") : choice;
                DownloadRace race = Engine.race;
                // While an automatic speed race runs, progress is shown against the route count.
                // Once every route has completed and the race is still running, a retest message
                // is shown instead.
                if (smart && race != null && race.running) {
                    int total = profile.optJSONArray("names").length();
                    detail.setText(race.completed >= total ? "正在复测候选线路"
                            : "正在选择线路  " + race.completed + " / " + total);
                } else {
                    detail.setText(smart && !Engine.result.isEmpty() ? Engine.result : displayName(name));
                }
            } catch (Exception e) {
                detail.setText("线路状态暂不可用");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Running tick immediately refreshes the screen at once and starts the one-second loop.
        tick.run();
        updates.resume();
    }

    @Override
    protected void onPause() {
        visible = false;
        updates.pause();
        // Pending ticks are removed as well as visible being cleared, so no refresh runs while the
        // activity is paused.
        handler.removeCallbacks(tick);
        super.onPause();
    }
}
