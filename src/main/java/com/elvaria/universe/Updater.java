package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 检查更新：问更新服务器要最新版本，比装着的新就把 APK 下到缓存 update/ 里，经 FileProvider 装。
 * 服务器地址是个设置：prefs「universe」的 update_url，那下面有 version.json（code、name、apk、note）和 APK。
 */
public final class Updater {
    static final String K_URL = "update_url";
    private static final String K_TOLD = "update_told";
    static final String DEFAULT_URL = "https://author.example/update/";
    private static final String CHANNEL = "update";
    private static final int NOTIFY = 9501;
    private static final String MIME = "application/vnd.android.package-archive";
    /** 同一时间只跑一次检查或下载。 */
    private static final AtomicBoolean busy = new AtomicBoolean(false);

    private Updater() {}

    /** 服务器说的最新版本。 */
    static class Info {
        long code;
        String name, apk, note;
    }

    /** 静默检查：有新版就下好，发通知，点了回首页装。 */
    public static void checkQuiet(Context ctx) {
        final Context c = ctx.getApplicationContext();
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                Info i = fetch(c);
                if (i.code <= installed(c)) return;
                download(c, i);
                // 同一个版本只通知一回，划掉了就不再追着提醒。
                SharedPreferences sp = c.getSharedPreferences("universe", Context.MODE_PRIVATE);
                if (sp.getLong(K_TOLD, 0) == i.code) return;
                notifyReady(c, i);
                sp.edit().putLong(K_TOLD, i.code).apply();
            } catch (Exception e) {
                // 没网、服务器不在，静默作罢。
            } finally {
                busy.set(false);
            }
        }, "update-check").start();
    }

    /** 清掉已经装上（不比现在新）的旧安装包；没下完的半截只在没人下载时清。 */
    public static void cleanOld(Context c) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return;
        long have = installed(c);
        for (File f : fs) {
            if (f.getName().endsWith(".part") ? !busy.get() : codeOf(f) <= have) f.delete();
        }
    }

    /** 装下好的新版；要先允许「安装未知应用」就带去设置页。 */
    public static void installPending(Activity a) {
        File f = pending(a);
        if (f == null) { Toast.makeText(a, "没有下好的新版本", Toast.LENGTH_SHORT).show(); return; }
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(a, "先允许这个软件安装应用，回来再检查一次更新", Toast.LENGTH_LONG).show();
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        try {
            Uri u = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
            Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(u, MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(it);
            NotificationManager nm = a.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(NOTIFY);
        } catch (Exception e) {
            Toast.makeText(a, "安装没拉起来：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 「检查更新」：说结果；有新版问一句，点了就下载再装。 */
    public static void checkManual(Activity a) {
        Toast.makeText(a, "正在检查更新", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            Info got = null;
            String err = null;
            try { got = fetch(a); } catch (Exception e) { err = e.getMessage(); }
            final Info i = got;
            final String fErr = err;
            final long have = installed(a);
            a.runOnUiThread(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                if (i == null) {
                    Toast.makeText(a, "检查没成：" + (fErr == null ? "连不上更新服务器" : fErr), Toast.LENGTH_LONG).show();
                } else if (i.code <= have) {
                    Toast.makeText(a, "已经是最新版了", Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(a)
                            .setTitle("有新版本 " + i.name)
                            .setMessage(i.note == null || i.note.isEmpty() ? "要下载安装吗" : i.note)
                            .setPositiveButton("下载安装", (d, w) -> downloadThenInstall(a, i))
                            .setNegativeButton("以后再说", null).show();
                }
            });
        }, "update-manual").start();
    }

    private static void downloadThenInstall(Activity a, Info i) {
        Toast.makeText(a, "正在下载新版本", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String err = null;
            try {
                // 静默检查正在下的话，等它完事，下好的包直接用。
                while (!busy.compareAndSet(false, true)) Thread.sleep(200);
                try { download(a, i); } finally { busy.set(false); }
            } catch (Exception e) {
                err = e.getMessage();
            }
            final String fErr = err;
            a.runOnUiThread(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                if (fErr != null) Toast.makeText(a, "下载没成：" + fErr, Toast.LENGTH_LONG).show();
                else installPending(a);
            });
        }, "update-download").start();
    }

    // ── 和服务器打交道 ────────────────────────────────────────────────────

    /** 设置里的服务器地址，末尾补上 /。 */
    static String base(Context c) {
        String u = c.getSharedPreferences("universe", Context.MODE_PRIVATE).getString(K_URL, DEFAULT_URL);
        if (u == null || u.trim().isEmpty()) u = DEFAULT_URL;
        u = u.trim();
        return u.endsWith("/") ? u : u + "/";
    }

    static Info fetch(Context c) throws Exception {
        HttpURLConnection h = open(new URL(base(c) + "version.json"));
        try {
            if (h.getResponseCode() != 200) throw new IOException("服务器回了 " + h.getResponseCode());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = h.getInputStream()) { copy(in, bo); }
            JSONObject o = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            Info i = new Info();
            i.code = o.getLong("code");
            i.name = o.optString("name", String.valueOf(i.code));
            i.apk = o.getString("apk");
            i.note = o.optString("note", "");
            return i;
        } finally {
            h.disconnect();
        }
    }

    /** 下到 update/update-版本号.apk；已经下好就不再下。 */
    static File download(Context c, Info i) throws Exception {
        File out = new File(dir(c), "update-" + i.code + ".apk");
        if (out.exists() && out.length() > 0) return out;
        File part = new File(dir(c), out.getName() + ".part");
        dir(c).mkdirs();
        // apk 可以是完整地址，也可以是相对服务器地址的文件名。
        HttpURLConnection h = open(new URL(new URL(base(c)), i.apk));
        try {
            if (h.getResponseCode() != 200) throw new IOException("服务器回了 " + h.getResponseCode());
            long want = h.getContentLengthLong();
            try (InputStream in = h.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                copy(in, os);
            }
            if (part.length() == 0 || (want > 0 && part.length() != want)) {
                part.delete();
                throw new IOException("没下完整");
            }
        } finally {
            h.disconnect();
        }
        if (!part.renameTo(out)) { part.delete(); throw new IOException("存不下来"); }
        return out;
    }

    private static HttpURLConnection open(URL u) throws IOException {
        HttpURLConnection h = (HttpURLConnection) u.openConnection();
        h.setConnectTimeout(10000);
        h.setReadTimeout(30000);
        return h;
    }

    // ── 本机这边 ────────────────────────────────────────────────────────────

    static long installed(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode(); }
        catch (Exception e) { return 0; }
    }

    private static File dir(Context c) { return new File(c.getCacheDir(), "update"); }

    /** 文件名里的版本号，认不出给 -1。 */
    private static long codeOf(File f) {
        String n = f.getName();
        if (!n.startsWith("update-") || !n.endsWith(".apk")) return -1;
        try { return Long.parseLong(n.substring(7, n.length() - 4)); } catch (Exception e) { return -1; }
    }

    /** 下好的、比装着的新的那个包；没有就 null。 */
    static File pending(Context c) {
        File best = null;
        long bestCode = installed(c);
        File[] fs = dir(c).listFiles();
        if (fs != null) for (File f : fs) {
            long k = codeOf(f);
            if (k > bestCode && f.length() > 0) { best = f; bestCode = k; }
        }
        return best;
    }

    private static void notifyReady(Context c, Info i) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "软件更新", NotificationManager.IMPORTANCE_DEFAULT));
        Intent it = new Intent(c, MainActivity.class).putExtra("install_update", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, NOTIFY, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentTitle("量子魔方有新版本 " + i.name)
                .setContentText("已经下好，点这里安装")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        nm.notify(NOTIFY, n);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
