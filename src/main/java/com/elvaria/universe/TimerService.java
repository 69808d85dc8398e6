/*
 * Runs as a foreground service driven by a one-second Handler loop on the main thread. Each tick
 * calls advance, which recomputes the time from the timer keys in the "universe" preferences, then
 * builds the notification from that value. When a countdown ends, advance resets the stored state
 * and rings, and tick then stops the service.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.example.a11ynotes.ui.TimerNotify;

/**
 * 计时的前台服务：靠轮询把时间推进通知条，倒计时到点就停表响铃。
 * 只管显示，实际计时永远在 SP 里——服务被杀了，下次轮询照样接得上。
 */
public class TimerService extends Service {

    private Handler h;
    /**
     * Holds the last computed milliseconds: the time remaining for a countdown with a total,
     * otherwise the time elapsed. It stays -1 until advance sees a running, unpaused timer.
     */
    private long shown = -1;
    private int writeTick = 0; // 每 10 次推进才把 tm_ms 写一次
    private boolean finished = false;

    private int beat = 0;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            advance();
            if (finished) { stopForeground(true); stopSelf(); return; }
            Notification n = DakaBar.build(TimerService.this, shown);
            if (n == null) { stopForeground(true); stopSelf(); return; }
            boolean paused = false;
            try {
                paused = getSharedPreferences("universe", MODE_PRIVATE).getBoolean("tm_pause", false);
                // 没暂停时每 3 次才真更新一次通知
                if (!paused && (++beat % 3 == 1)) {
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    if (nm != null) nm.notify(DakaBar.ID, n);
                }
            } catch (Exception ignored) {}
            // While paused, the loop slows to five seconds and the notification is not refreshed.
            if (h != null) h.postDelayed(this, paused ? 5000 : 1000);
        }
    };

    /** 按真实经过的时间把显示推进到当前位置，纯 SP 读写 */
    private void advance() {
        try {
            SharedPreferences sp = getSharedPreferences("universe", MODE_PRIVATE);
            if (!sp.getBoolean("tm_run", false) || sp.getBoolean("tm_pause", false)) return;
            long acc = sp.getLong("tm_acc", 0), start = sp.getLong("tm_start", 0);
            long total = sp.getLong("tm_total", 0);
            boolean down = sp.getBoolean("tm_down", false);
            // A start of 0 means no running segment, so nothing is recomputed and shown keeps its
            // value.
            if (start <= 0) return;
            long el = Math.max(0L, System.currentTimeMillis() - start);
            long cur = acc + el;
            long remain = total - cur;
            // Example: total 300000, acc 0 and 120000 ms since start give remain 180000, so 180000
            // is shown.
            if (down && total > 0) cur = Math.max(0L, remain);
            shown = cur;
            if (down && total > 0 && remain <= 0) {
                finished = true;
                sp.edit().putBoolean("tm_run", false).putBoolean("tm_pause", false)
                        .putLong("tm_ms", 0).putLong("tm_start", 0).putLong("tm_acc", 0).apply();
            } else {
                // The first advance writes tm_ms because writeTick starts at 0; after that, only
                // every tenth one does.
                if (writeTick++ % 10 == 0) {
                    sp.edit().putLong("tm_ms", shown).apply();
                }
                return;
            }
        } catch (Exception ignored) { return; }
        // 倒计时到点，响铃
        try { TimerNotify.INSTANCE.ring(this); } catch (Throwable ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        DakaBar.makeChannel(this);
        h = new Handler(Looper.getMainLooper());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after a countdown has ended must clear finished, or the first tick would stop
        // the service again.
        finished = false;
        Notification n = DakaBar.build(this);
        if (n == null) { stopSelf(); return START_NOT_STICKY; }
        try { startForeground(DakaBar.ID, n); } catch (Exception ignored) {}
        // Removing any pending tick first stops repeated start commands from running parallel
        // loops.
        if (h != null) { h.removeCallbacks(tick); h.postDelayed(tick, 1000); }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (h != null) h.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
