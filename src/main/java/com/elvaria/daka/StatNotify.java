/*
 * Schedules a daily wake-up alarm for 08:00 that delivers a broadcast to StatReceiver. The
 * receiver calls tick and then schedule again, so each firing queues the next day's alarm. On
 * Mondays tick counts the previous seven days through Store.rangeStats and posts a summary. On the
 * 1st it counts the previous month and posts under a separate id. The "stat_notify" flag in the
 * "daka" preferences, true by default, gates both schedule and tick. setEnabled writes that flag
 * and then arms or cancels the alarm; cancel builds the same PendingIntent as schedule, so it
 * matches the alarm that schedule set.
 */
package com.elvaria.daka;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvaria.universe.R;
import com.elvaria.universe.SafeLock;

import java.util.Calendar;
import java.util.Locale;

/** 每周/每月统计通知：每天早上 8 点触发；周一给上周总结，每月 1 号给上月总结。 */
public class StatNotify {

    /**
     * StatReceiver drops broadcasts with any other action. schedule and cancel must use this value
     * so their PendingIntents match.
     */
    static final String ACTION = "com.elvaria.daka.STAT_TICK";
    /**
     * PendingIntent identity includes this request code. If schedule and cancel used different
     * codes, cancel would miss the pending alarm.
     */
    private static final int REQ = 9001;
    /**
     * Id of the weekly notification, also used as the request code of the tap intent in post. The
     * monthly summary uses 9003, so when a Monday is also the 1st both notifications stay visible.
     */
    private static final int NOTI_ID = 9002;
    private static final String CHANNEL = "stat_week_month";

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences("daka", Context.MODE_PRIVATE).getBoolean("stat_notify", true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences("daka", Context.MODE_PRIVATE).edit().putBoolean("stat_notify", on).apply();
        // apply() updates the in-memory preferences at once, so the isEnabled check inside
        // schedule already sees the new value.
        if (on) schedule(ctx); else cancel(ctx);
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, StatReceiver.class).setAction(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Matching is on request code, action and target class, not extras. Errors from the alarm
        // service are swallowed.
        try { am.cancel(pi); } catch (Exception ignore) {}
    }

    public static void schedule(Context ctx) {
        if (!isEnabled(ctx)) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, StatReceiver.class).setAction(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Today at 08:00:00.000 in the default time zone. If that time has passed or is exactly
        // now (for example, a call at 09:30), the alarm moves to 08:00 tomorrow.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        try {
            // Below Android 12 exact alarms need no grant. From 12 on, canScheduleExactAlarms
            // decides, and without the grant an inexact alarm is used, which the system may defer.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } catch (Exception e) {
            // If the first attempt throws, this retries with an inexact alarm. If that also fails,
            // no alarm stays armed until schedule runs again.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); } catch (Exception ignore) {}
        }
    }

    /** 闹钟触发：周一发上周统计、每月 1 号发上月统计；功能已锁时只显示功能名和提示，不显示统计数字。 */
    public static void tick(Context ctx) {
        // A disabled flag suppresses both summaries even when an alarm still fires.
        if (!isEnabled(ctx)) return;
        Calendar now = Calendar.getInstance();
        boolean locked = SafeLock.isLocked(ctx, "daka");
        String lockHint = locked ? "已锁，要密码" : null;
        if (now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            // from = today minus 7 and to = yesterday, inclusive. If today is the 15th, the range
            // is the 8th through the 14th, which on a Monday is the previous Monday through
            // Sunday.
            Calendar from = Calendar.getInstance(); from.add(Calendar.DATE, -7);
            Calendar to = Calendar.getInstance(); to.add(Calendar.DATE, -1);
            // sw[0] counts done task-days and sw[1] counts undone ones, over the tasks that exist
            // on each day of the range.
            int[] sw = new Store(ctx).rangeStats(key(from), key(to));
            // When locked, the counts are still computed, but the title comes from
            // SafeLock.featureName and the body is the fixed hint instead of the numbers.
            String wTitle = locked ? SafeLock.featureName("daka") : "上周打卡总结";
            String wBody = locked ? lockHint : "上周已打卡 " + sw[0] + " 项，未打卡 " + sw[1] + " 项";
            post(ctx, NOTI_ID, wTitle, wBody);
        }
        if (now.get(Calendar.DAY_OF_MONTH) == 1) {
            Calendar to = Calendar.getInstance(); to.add(Calendar.DATE, -1);
            // to is yesterday, the last day of last month. from goes to day 1 and then back one
            // month. On March 1 this gives February 1 through February 28 or 29.
            Calendar from = Calendar.getInstance(); from.set(Calendar.DAY_OF_MONTH, 1); from.add(Calendar.MONTH, -1);
            int[] sm = new Store(ctx).rangeStats(key(from), key(to));
            String mTitle = locked ? SafeLock.featureName("daka") : "上月打卡总结";
            String mBody = locked ? lockHint : "上月已打卡 " + sm[0] + " 项，未打卡 " + sm[1] + " 项";
            post(ctx, 9003, mTitle, mBody);
        }
    }

    /**
     * Calendar.MONTH is zero-based, hence +1. Zero padding and Locale.US digits produce the
     * yyyy-MM-dd form that Store compares as strings, so string order equals date order.
     */
    private static String key(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static void post(Context ctx, int id, String title, String text) {
        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant. Without it the
        // method returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel whose id already exists is allowed, so this runs on every post.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "打卡统计", NotificationManager.IMPORTANCE_DEFAULT));
        // NEW_TASK is needed because ctx may be a receiver context rather than an activity. Both
        // summaries use request code NOTI_ID, so they share one tap PendingIntent.
        PendingIntent open = PendingIntent.getActivity(ctx, NOTI_ID, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL);
        b.setSmallIcon(R.drawable.ic_noti).setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(open);
        b.setChannelId(CHANNEL);
        // setAutoCancel dismisses the notification when tapped. Failures from notify are
        // swallowed.
        try { nm.notify(id, b.build()); } catch (Exception ignore) {}
    }
}
