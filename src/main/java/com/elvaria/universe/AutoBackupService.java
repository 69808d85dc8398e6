/*
 * Foreground service started by AutoBackup's alarm receiver. Each start shows an ongoing
 * low-importance notification and then runs BackupAll.run on a new thread, using the password from
 * BackupPwd.get. On success it stores "auto_backup_at", which AutoBackup.schedule reads to place
 * the next run. Either way it leaves the foreground, stops itself and reschedules.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

/** Runs the daily auto-backup in a foreground service with an ongoing notification.
 *  Triggered by AutoBackup; it does BackupAll.run, toasts "备份好了" on success, records a
 *  Diag note and toasts on failure, then schedules the next run and stops. */
public class AutoBackupService extends Service {
    static final String CHANNEL = "auto_backup";
    static final int NOTIFY = 9401;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Importance is low and there is no badge. The channel must exist before startForeground posts
     * into it.
     */
    private void channel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "自动备份",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("自动备份进行中的提示");
        ch.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification note(String text) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        return b.setContentTitle("自动备份")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_noti)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        channel();
        try {
            // From Android 14 the foreground service type is passed explicitly. If startForeground
            // throws, the error is swallowed and the backup still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFY, note("正在把笔记和各工具的记录打包…"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY, note("正在把笔记和各工具的记录打包…"));
            }
        } catch (Exception ignore) {}
        final Context app = getApplicationContext();
        // The backup runs off the main thread, so onStartCommand returns at once.
        new Thread(() -> {
            boolean ok = false;
            try {
                BackupAll.run(app, BackupPwd.get(app));
                // The timestamp is written only when BackupAll.run returns without throwing, so a
                // failed run does not move the next alarm's base time.
                app.getSharedPreferences(BackupPwd.SP, Context.MODE_PRIVATE).edit()
                        .putLong("auto_backup_at", System.currentTimeMillis()).apply();
                ok = true;
            } catch (Exception e) {
                // 失败在下面记下并提示
            } finally {
                try {
                    if (ok) {
                        NotificationManager nm = getSystemService(NotificationManager.class);
                        // Removes the progress notification before the success toast.
                        if (nm != null) nm.cancel(NOTIFY);
                        toast("备份好了");
                    } else {
                        // Only a fixed message is logged; the caught exception is not passed on.
                        Diag.log(app, "自动备份", "这次没做成");
                        toast("自动备份没做成，回头再试");
                    }
                } catch (Exception ignore) {}
                try { stopForeground(true); } catch (Exception ignore) {}
                stopSelf();
                // Runs on success and failure alike, keeping the daily chain going.
                AutoBackup.schedule(app);  // queue the next daily backup
            }
        }).start();
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private void toast(String s) {
        // 从备份线程调来，提示得回主线程弹。
        new Handler(Looper.getMainLooper()).post(() -> {
            try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
            catch (Exception ignore) {}
        });
    }
}
