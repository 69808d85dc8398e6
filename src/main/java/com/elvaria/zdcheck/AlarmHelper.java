/*
 * Sets the daily alarm and the retry alarms for each account, and each alarm fires a CHECK_IN
 * broadcast to CheckReceiver with the account id. Daily alarms use request code BASE plus the id,
 * and retry alarms use their own code, so the two kinds never replace each other. schedule always
 * cancels first and only sets a new alarm for an enabled account. Only one daily alarm is pending
 * at a time, so something must call schedule again after each run.
 */
package com.elvaria.zdcheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

/** 定闹钟的地方：每个账号每天一个闹钟，失败了另排重试闹钟 */
public class AlarmHelper {

    /** 闹钟广播的动作名 */
    public static final String ACTION = "com.elvaria.zdcheck.CHECK_IN";

    /** 闹钟编号：账号编号加一个底数，保证不同账号的闹钟互不覆盖 */
    private static final int BASE = 2000;

    /**
     * The extras are left out of PendingIntent matching, so the request code alone tells accounts
     * apart. For id 3 the code is 2003, and FLAG_UPDATE_CURRENT swaps in the fresh extras.
     */
    private static PendingIntent pi(Context c, int accountId) {
        Intent i = new Intent(c, CheckReceiver.class);
        i.setAction(ACTION);
        i.putExtra("id", accountId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, BASE + accountId, i, flags);
    }

    /** 打卡没成时过一会儿再来一次；重试闹钟单独编号，不覆盖每天的闹钟 */
    public static void scheduleRetry(Context c, int accountId, int retry, long delayMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, CheckReceiver.class);
        i.setAction(ACTION);
        i.putExtra("id", accountId);
        i.putExtra("retry", retry);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        // Retry codes are id times 10, plus 2500, plus the retry count. Account 3 on its first
        // retry gets 2531.
        PendingIntent p = PendingIntent.getBroadcast(c, accountId * 10 + 2500 + retry, i, flags);
        long at = System.currentTimeMillis() + delayMs;
        try {
            // 没有精确闹钟权限就退一步用不精确的
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            }
        } catch (Exception e) {
            // Any failure from the exact call is tried once more as an inexact alarm, and a second
            // failure is ignored.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            } catch (Exception ignored) {}
        }
    }

    /** 算下一次点卡时间：今天没到就今天，过了就排到明天同一时间 */
    public static long nextMillis(Account a) {
        Calendar next = Calendar.getInstance();
        Calendar target = (Calendar) next.clone();
        target.set(Calendar.HOUR_OF_DAY, a.hour);
        target.set(Calendar.MINUTE, a.minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // A target equal to now also moves to tomorrow. Set for 08:00, a call at 08:00:00.000 or
        // at 09:15 gives tomorrow at 08:00, and a call at 07:59 gives today at 08:00.
        if (target.getTimeInMillis() <= next.getTimeInMillis()) {
            target.add(Calendar.DATE, 1);
        }
        return target.getTimeInMillis();
    }

    /** 给这个账号排下一次闹钟（先取消旧的；没开自动打卡就只取消） */
    public static void schedule(Context c, Account a) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent p = pi(c, a.id);
        // Cancels before the enabled check, so disabling an account clears its pending daily
        // alarm. Retry alarms use other codes and are not cancelled here.
        am.cancel(p);
        if (!a.enabled) return;
        long at = nextMillis(a);
        try {
            // Unlike scheduleRetry, this does not check canScheduleExactAlarms first and relies on
            // the catch below for the fallback.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        } catch (Exception e) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            } catch (Exception ignored) {}
        }
    }

    /** 取消这个账号的闹钟（删账号、关自动打卡用） */
    public static void cancel(Context c, int accountId) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c, accountId));
    }

    /** 所有账号都重新排一遍 */
    public static void scheduleAll(Context c) {
        List<Account> all = AccountStore.list(c);
        // Re-arms every account and clears the daily alarm of each disabled one.
        for (Account a : all) schedule(c, a);
    }
}
