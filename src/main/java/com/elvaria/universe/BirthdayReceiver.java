/*
 * Runs when the daily alarm fires: it reads the stored birthdays, makes sure the notification
 * channels exist, and posts one notification per entry whose month-day is today. When the birthday
 * screen is locked, the title and text hide the name. It then calls scheduleAll to arm the next
 * day's alarm, so each firing keeps the daily chain going.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 生日提醒接收器：每天 09:00 触发。
 * 如果今天是名下生日，就发一个卡片通知。
 */
public class BirthdayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        List<String> all = new ArrayList<>();
        BirthdayActivity.loadAll(context, all);

        // 建好通知频道
        MedActivity.makeChannel(context);
        try {
            NotificationManager nman = context.getSystemService(NotificationManager.class);
            if (nman != null) {
                // The channel is created at default importance on each run.
                NotificationChannel ch = new NotificationChannel(
                        BirthdayActivity.CH_BIRTH, "生日提醒",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setShowBadge(true);
                Vib.tune(ch);
                nman.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}

        for (String line : all) {
            if (!BirthdayActivity.isBirthdayToday(context, line)) continue;
            String name = BirthdayActivity.nameOf(line);
            // 锁了 → 占位文字，不暴露名字
            boolean hide = SafeLock.isLocked(context, "birthday");
            String title = hide ? SafeLock.featureName("birthday") : (name + " 今天生日");
            String text = hide ? "已锁，要密码" : "说声生日快乐";
            Intent open = new Intent(context, BirthdayActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All these notifications share request code 8901, so each one opens the same
            // PendingIntent for the birthday screen.
            PendingIntent pi = PendingIntent.getActivity(context, 8901, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Vib.on(new Notification.Builder(context, BirthdayActivity.CH_BIRTH))
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setContentIntent(pi);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Ids fall between 11000 and 11999 and come from the name, so a repeated name reuses
            // its notification id.
            if (nm != null) nm.notify(Math.abs(name.hashCode() % 1000) + 11000, b.build());
        }
        // 接着排下一天
        BirthdayActivity.scheduleAll(context);
    }
}
