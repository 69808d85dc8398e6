package com.elvaria.zdcheck;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvaria.universe.R;

/** 打卡结果的通知：点一下回到争渡打卡页。哪个线程调都行，出错不抛。 */
public class Notifier {

    private static final String CH = "zd_result";

    /** 系统让不让发通知（总开关，33 起还要 POST_NOTIFICATIONS 权限） */
    public static boolean canNotify(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null || !nm.areNotificationsEnabled()) return false;
            return Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /** 发一条结果通知，body 可以多行；同一个 id 会顶掉上一条 */
    public static void notify(Context ctx, int id, String title, String body) {
        try {
            Context c = ctx.getApplicationContext();
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return;
            nm.createNotificationChannel(new NotificationChannel(CH, "争渡打卡结果",
                    NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(c, CH)
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            nm.notify(id, n);
        } catch (Throwable ignored) {}
    }
}
