/*
 * Handles the countdown alarm broadcast and schedules that alarm. Both methods read the same timer
 * keys in the "universe" preferences and take elapsed time as tm_acc plus the time since tm_start.
 * onReceive finishes the timer only when the stored state says it is due, while rearm sets an
 * alarm for the remaining time.
 */
package com.elvaria.universe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.example.a11ynotes.ui.TimerNotify;

/**
 * 倒计时到点的闹钟接收器：确认时间到了就停表、停掉计时服务并响铃。
 */
public class TimerDoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences sp = context.getSharedPreferences("universe", Context.MODE_PRIVATE);
            // The broadcast is ignored unless tm_run and tm_down are both set, so a leftover alarm
            // does nothing once those are cleared.
            if (!sp.getBoolean("tm_run", false) || !sp.getBoolean("tm_down", false)) return;
            long acc = sp.getLong("tm_acc", 0), start = sp.getLong("tm_start", 0);
            long total = sp.getLong("tm_total", 0);
            long now = acc + (start > 0 ? Math.max(0L, System.currentTimeMillis() - start) : 0);
            long left = total > 0 ? total - now : -1;
            // Alarms up to three seconds early still count as due. For example, total 60000 with
            // 58500 elapsed leaves 1500 and finishes. A total of 0 gives left -1, so it finishes
            // at once.
            if (left > 3000) return; // 时间还没到
            // Running, paused and progress keys are cleared before the service stops, so any later
            // TimerService tick sees tm_run false.
            sp.edit().putBoolean("tm_run", false).putBoolean("tm_pause", false)
                    .putLong("tm_ms", 0).putLong("tm_start", 0).putLong("tm_acc", 0).apply();
        } catch (Exception ignored) { return; }
        try { context.stopService(new Intent(context, TimerService.class)); } catch (Exception ignored) {}
        // 到点响铃
        try { TimerNotify.INSTANCE.ring(context); } catch (Exception ignored) {}
    }

    /** 按当前剩余时间重新挂一次到点闹钟 */
    static void rearm(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("universe", Context.MODE_PRIVATE);
            if (!sp.getBoolean("tm_run", false) || !sp.getBoolean("tm_down", false)) return;
            long total = sp.getLong("tm_total", 0), acc = sp.getLong("tm_acc", 0),
                 start = sp.getLong("tm_start", 0);
            if (total <= 0) return;
            long now = acc + (start > 0 ? Math.max(0L, System.currentTimeMillis() - start) : 0);
            long left = total - now;
            // The alarm is set at least one second ahead, so an overdue timer still gets one soon.
            if (left < 1000) left = 1000;
            AlarmManager am = context.getSystemService(AlarmManager.class);
            if (am == null) return;
            Intent i = new Intent(context, TimerDoneReceiver.class);
            // Using a fixed request code with FLAG_UPDATE_CURRENT makes each rearm replace the
            // earlier pending alarm instead of adding another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 9301, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long at = System.currentTimeMillis() + left;
            // From API 31, exact alarms need permission. Without it, an inexact idle-allowed alarm
            // is used, which may fire late.
            boolean canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception ignored) {}
    }
}
