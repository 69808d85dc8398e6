/*
 * Builds and posts an ongoing notification from the timer state stored in SharedPreferences
 * "universe" under tm_run, tm_pause, tm_down and tm_ms. refresh makes sure the channel exists,
 * calls build, and then posts the result under ID, or cancels ID when build returns null. off
 * cancels it without checking any state.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * 常驻状态通知：计时在跑时挂着，显示已走/剩余时间。
 *
 * 点通知 → 打开主界面直接落计时页。
 */
public class DakaBar {

    /** 频道 id */
    static final String CHANNEL = "daka_bar";
    /** 常驻状态通知 id */
    static final int ID = 9201;

    /** 建低重要性、不出声的频道。 */
    static void makeChannel(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "常驻状态", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        } catch (Exception ignore) {}
    }

    /** 计时在跑就返回常驻通知，没在跑返回 null。 */
    static Notification build(Context c) {
        // Passing -1 makes build take the elapsed or remaining time from tm_ms in prefs.
        return build(c, -1);
    }

    static Notification build(Context c, long nowMs) {
        boolean tmRun = false, tmPause = false, tmDown = false;
        long tmMs = 0;
        try {
            SharedPreferences us =
                    c.getSharedPreferences("universe", Context.MODE_PRIVATE);
            tmRun = us.getBoolean("tm_run", false);
            tmPause = us.getBoolean("tm_pause", false);
            tmDown = us.getBoolean("tm_down", false);
            // A caller's value of 0 or more wins over the stored one, so a live tick can show the
            // current time before it is saved.
            tmMs = nowMs >= 0 ? nowMs : us.getLong("tm_ms", 0);
        } catch (Exception ignore) {}
        // A stopped timer yields null, and refresh then cancels the notification.
        if (!tmRun) return null;

        try {
            // 点进来直接落计时页
            Intent open = new Intent();
            open.setClassName(c, "com.elvaria.universe.MainActivity");
            open.putExtra("shortcut", "timer");
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the
            // new extras, and FLAG_IMMUTABLE stops the intent from being changed by others.
            PendingIntent pi = PendingIntent.getActivity(c, ID + 1, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // With a paused timer, the title reads "已暂停，02:05"; with a countdown, "还剩 02:05";
            // otherwise "已走 02:05". A locked timer shows only the feature name.
            String clock = clock(tmMs);
            // 标题：暂停 / 倒数剩余 / 已走 + 时间
            String title = (tmPause ? "已暂停，" : (tmDown ? "还剩 " : "已走 ")) + clock;
            // 计时上了锁，通知只露功能名
            if (SafeLock.isLocked(c, "timer")) title = SafeLock.featureName("timer");

            // setOnlyAlertOnce keeps repeated refreshes with new times from alerting again, and
            // setOngoing keeps the notification from being swiped away.
            Notification.Builder b = new Notification.Builder(c, CHANNEL);
            b.setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pi);
            return b.build();
        } catch (Exception e) {
            // Any failure also yields null, which refresh treats the same as a stopped timer.
            return null;
        }
    }

    /** 常驻状态刷一下。传入已走/剩余毫秒；传负数就读 prefs 里存的。 */
    public static void refresh(Context c) {
        refresh(c, -1);
    }

    public static void refresh(Context c, long ms) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Creating a channel that already exists makes no duplicate, so each refresh can
            // safely ensure the channel first.
            makeChannel(c);
            Notification n = build(c, ms);
            if (n == null) nm.cancel(ID);
            else nm.notify(ID, n);
        } catch (Exception ignore) {}
    }

    private static String clock(long ms) {
        // Negative input clamps to 0 and milliseconds are truncated to whole seconds.
        long sec = Math.max(0, ms / 1000);
        long h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        // Hours appear only when nonzero: 3,725,000 ms gives 1:02:05, and 125,000 ms gives 02:05.
        if (h > 0) return String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.CHINA, "%02d:%02d", m, s);
    }

    /** 关掉常驻状态通知 */
    public static void off(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Cancels ID whatever the prefs say; a later refresh with tm_run set posts it again.
            if (nm != null) nm.cancel(ID);
        } catch (Exception ignore) {}
    }
}
