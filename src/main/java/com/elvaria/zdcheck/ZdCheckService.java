/*
 * Foreground service that takes an account id from the start intent, runs Runner for it off the
 * main thread, then books either a retry or the next regular run and stops. It goes foreground
 * before any other work. It stops itself when the account is missing or disabled, or when the run
 * finishes or throws. The ongoing notice sits on a low-importance channel that is created on every
 * start.
 */
package com.elvaria.zdcheck;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.elvaria.universe.Diag;
import com.elvaria.universe.R;

/**
 * 前台服务：收到账号 id 后开线程打卡，不阻塞主线程。
 *
 * 运行期间挂一条前台通知，打完就停。
 */
public class ZdCheckService extends Service {

    /**
     * The same channel id is used to create the channel and to build the notice, so the two must
     * agree.
     */
    private static final String CH = "zd_work";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and a missing extra both read as 0, which means there is nothing to check.
        final int id = intent == null ? 0 : intent.getIntExtra("id", 0);
        // Retry alarms carry the attempt count here; a regular start leaves it at 0.
        final int retry = intent == null ? 0 : intent.getIntExtra("retry", 0);
        if (id == 0) { stopSelf(); return START_NOT_STICKY; }

        // 安卓要求 startForeground，否则 crash
        try {
            startForeground(9501, notice());
        } catch (Throwable t) {
            // 起不了前台就直接停
            stopSelf();
            return START_NOT_STICKY;
        }

        Account acc = AccountStore.get(this, id);
        if (acc == null || !acc.enabled) {
            // stopSelf with startId only stops the service if no newer start has arrived, so a
            // concurrent run for another account keeps going.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final Context c = getApplicationContext();
        // 用 ApplicationContext，Runner.run 完异步结束后 service 可能已销毁
        new Thread(() -> {
          // 整个体包 try/catch：Runner.run 抛异常也落日志，照样 stopSelf
          try {
            // Runner posts this callback to the main thread, except when the account has vanished,
            // where it runs on this thread.
            Runner.run(c, id, (text, ok) -> {
                try {
                Account a2 = AccountStore.get(c, id);
                // The account is re-read because it may have been disabled or deleted during the
                // run. Retry 0 failing books retry 1 in 120000 ms, and retry 1 failing books retry
                // 2 in 240000 ms. A failure at retry 2 falls through to the regular schedule.
                if (!ok && retry < 2 && a2 != null && a2.enabled) {
                    // 失败了：过 2 分钟 ×（重试次数）再补一次，最多补两次
                    AlarmHelper.scheduleRetry(c, id, retry + 1, 2 * 60 * 1000L * (retry + 1));
                } else if (a2 != null) {
                    // 成功或者用完重试了：布下一次的
                    AlarmHelper.schedule(c, a2);
                }
                } catch (Throwable t) { /* 布新闹钟抛了也不影响下面 stopSelf */ }
                stopSelf(startId);
            });
          } catch (Throwable t) {
            Diag.log(c, "签到", "账号 " + id + " 打卡过程抛异常", t);
            stopSelf(startId);
          }
        }, "zd-check").start();
        // Not sticky, so if the process is killed the service is not restarted with a null intent;
        // the next alarm starts it again.
        return START_NOT_STICKY;
    }

    private Notification notice() {
        // 低重要度通道，不出声，不显示角标
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(CH, "争渡签到",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            // Creating a channel that already exists only updates it, so calling this on every
            // start is harmless.
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = new Notification.Builder(this, CH);
        return b.setSmallIcon(R.drawable.ic_noti)
                .setContentTitle("正在争渡签到")
                .setContentText("跑完就撤，一会儿就好")
                .setOngoing(true)
                .build();
    }
}
