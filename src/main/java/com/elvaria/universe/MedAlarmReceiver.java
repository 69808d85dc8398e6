/*
 * Runs when a reminder alarm fires: reads the entry line, posts a notification with a button that
 * marks the entry done, then calls MedActivity.schedule for the next alarm. Because the alarm
 * fires at or after its minute, schedule rolls daily and workday entries to their next day and
 * drops once entries.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 到点提醒的闹钟触发：发通知 + 顺手排下一次（daily/workday 自刷新） */
public class MedAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String line = i.getStringExtra("line");
        if (line == null || line.isEmpty()) return;
        if (line.startsWith("!")) line = line.substring(1);
        String[] p = line.split("\\|");
        String name = p.length > 0 ? p[0] : "事";
        String time = p.length > 1 ? p[1] : "";

        // While SafeLock reports the feature locked, the notification omits the reminder name.
        boolean hide = SafeLock.isLocked(c, MedActivity.SP);
        String title = hide ? SafeLock.featureName(MedActivity.SP) : name;
        String text = hide ? "已锁，要密码" : "到点了";
        // Created here too, since the alarm can fire before the activity has run.
        MedActivity.makeChannel(c);
        Intent go = new Intent(c, MedActivity.class);
        go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Fixed request code 7001: every reminder's tap opens the same activity intent.
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(c, 7001, go,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Vib.on(
                new Notification.Builder(c, MedActivity.CHANNEL))
            .setSmallIcon(R.drawable.ic_noti)
            .setContentTitle(title).setContentText(text)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(pi);
        // 操作按钮：点一下"今天做过了"，直接记打卡不用进应用
        try {
            Intent done = new Intent(c, MedDoneReceiver.class).setAction("com.elvaria.universe.MED_DONE")
                    .putExtra("line", line);
            // Request code 7002..17001 from the name and time hash, so each reminder gets its own
            // done action carrying its own line.
            android.app.PendingIntent dpi = android.app.PendingIntent.getBroadcast(c,
                    Math.abs((name + time).hashCode() % 10000) + 7002, done,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            b.addAction(0, "今天做过了", dpi);
        } catch (Exception ignore) {}
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Id 90000..99999 from the same hash; MedDoneReceiver recomputes it to cancel this
        // notification.
        if (nm != null) nm.notify(90000 + Math.abs((name + time).hashCode() % 10000), b.build());
        // 顺手给下一次排上（once 会自动跳过）
        MedActivity.schedule(c, line);
    }
}
