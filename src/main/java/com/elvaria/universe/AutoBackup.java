package com.elvaria.universe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Daily auto-backup alarm. Starts the foreground AutoBackupService, which does the
 *  backup and schedules the next run. If the service can't be started, the backup runs
 *  here on a background thread instead and the next run is scheduled afterwards. */
public class AutoBackup extends BroadcastReceiver {
    static final String ACTION = "com.elvaria.universe.AUTO_BACKUP";
    /**
     * 24 h in milliseconds, i.e. 86,400,000.
     */
    private static final long GAP = 24L * 3600 * 1000;
    private static final int REQ = 9400;

    static boolean on(Context c) {
        return c.getSharedPreferences(BackupPwd.SP, Context.MODE_PRIVATE).getBoolean("auto_backup_on", true);
    }

    static void schedule(Context c) {
        try {
            if (!on(c)) return;
            AlarmManager am = c.getSystemService(AlarmManager.class);
            if (am == null) return;
            Intent i = new Intent(c, AutoBackup.class).setAction(ACTION);
            PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            long now = System.currentTimeMillis();
            long last = c.getSharedPreferences(BackupPwd.SP, Context.MODE_PRIVATE).getLong("auto_backup_at", 0);
            // If the last backup was under a day ago, the next is due one day after it. Otherwise
            // (never run, or overdue) it is due one day from now. Example: last at 10:00, now
            // 15:00 → tomorrow 10:00.
            long at = (last > 0 && last + GAP > now) ? (last + GAP) : (now + GAP);
            // Prefer the exact alarm; if exact access is denied, fall back to
            // setAndAllowWhileIdle rather than fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
                catch (Exception e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
            }
        } catch (Exception e) {}
    }

    /** Cancel the pending auto-backup alarm. */
    static void cancel(Context c) {
        try {
            AlarmManager am = c.getSystemService(AlarmManager.class);
            if (am == null) return;
            Intent i = new Intent(c, AutoBackup.class).setAction(ACTION);
            // FLAG_NO_CREATE returns null when nothing is pending, so cancelling never creates an
            // intent. pi.cancel() also invalidates it.
            PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (pi != null) { am.cancel(pi); pi.cancel(); }
        } catch (Exception e) {}
    }

    @Override public void onReceive(Context c, Intent intent) {
        Context app = c.getApplicationContext();
        // Returns without rescheduling, so switching off ends the daily chain.
        if (!on(app)) return;  // toggle off: do nothing
        // Start the foreground service (it does the backup + shows the note). If that throws,
        // run the backup here in the background instead.
        boolean started = false;
        // startForegroundService can throw, for example when the system forbids a start from the
        // background.
        try { app.startForegroundService(new Intent(app, AutoBackupService.class)); started = true; }
        catch (Exception e) { started = false; }
        if (started) return;
        // goAsync keeps the broadcast alive while the thread runs. finish must always be called,
        // hence the finally.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                BackupAll.run(app, BackupPwd.get(app));
                // The timestamp is written only on success, so a failed run does not move the next
                // due time.
                app.getSharedPreferences(BackupPwd.SP, Context.MODE_PRIVATE).edit()
                        .putLong("auto_backup_at", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                Diag.log(app, "自动备份", "兜底路径没做成", e);
            } finally {
                try { pr.finish(); } catch (Exception e) {}
                // Runs after failures too, so the chain continues.
                schedule(app);
            }
        }).start();
    }
}
