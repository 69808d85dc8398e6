/*
 * Runs each time a scan alarm fires. It reads the stored expiry lines, makes sure the notification
 * channels exist, and posts a reminder for each item within its days-ahead window. It then arms
 * the next 9 o'clock scan. Lines are parsed with the activity's static helpers, so storage format
 * and date rules stay the same on both sides.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExpireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // 每天一次扫描，到期前才提醒（读不出的日子跳过）
        java.util.List<String> items = new java.util.ArrayList<>();
        ExpireActivity.loadAll(c, items);
        MedActivity.makeChannel(c);
        // 建到期备忘的通知渠道（出错也不崩）
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Creating a channel whose id already exists is allowed, so this can run on every
                // scan.
                android.app.NotificationChannel ch = new android.app.NotificationChannel(
                        ExpireActivity.CH_EXPIRE, "到期备忘", android.app.NotificationManager.IMPORTANCE_DEFAULT);
                ch.setShowBadge(true);
                Vib.tune(ch);
                nm.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}
        int n = 0;
        for (String line : items) {
            // 每条 "标题|YYYY-M-D|提前N天"
            String[] p = ExpireActivity.cleanLine(line).split("\\|");
            String title = p.length > 0 ? p[0] : line;
            // The pin mark sits in the first field, so it is stripped before the title is used for
            // text and the notification id; pinning an item does not change its id.
            if (title.startsWith("!")) title = title.substring(1);
            String date = p.length > 1 ? p[1] : "";
            int adv = p.length > 2 ? ExpireActivity.advOf(p[2]) : 7;
            long left = ExpireActivity.daysLeft(date);
            if (left == Long.MIN_VALUE) continue;            // 日子读不出，不提醒
            // Example: with 7 days ahead, an item 5 days away gets a notification, while one 8
            // days away or already past does not.
            if (left >= 0 && left <= adv) {                   // 今天到期到提前天数之内才提醒，过了的不提醒
                n++;
                String when = left == 0 ? "今天到期" : "还有 " + left + " 天到期";
                // 自愿锁：锁住时只报功能名和「要密码」，不露内容
                boolean locked = SafeLock.isLocked(c, ExpireActivity.SP);
                String notiTitle = locked ? SafeLock.featureName(ExpireActivity.SP) : (title + " " + when);
                String text = locked ? "已锁，要密码" : null;
                Intent i = new Intent(c, ExpireActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // 7800 起按名字和日子分号，每条一个通知
                int code = 7800 + Math.abs((title + date).hashCode() % 1000);
                PendingIntent pi = PendingIntent.getActivity(c, code, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder b = Vib.on(new Notification.Builder(c, ExpireActivity.CH_EXPIRE))
                        .setSmallIcon(R.drawable.ic_noti)
                        .setContentTitle(notiTitle)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setContentIntent(pi);
                if (text != null) b.setContentText(text);
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(code, b.build());
            }
        }
        // 重排明天
        ExpireActivity.scheduleAll(c);
    }
}
