/*
 * Handles the notification's done action: rewrites every stored entry whose name and time match
 * the intent's line so its done field holds today's date, saves the list, then cancels the
 * notification and shows a toast. Pin prefix and repeat value of matching entries are kept; other
 * lines are copied unchanged.
 */
package com.elvaria.universe;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 提醒通知的"今天做过了"操作：记打卡 + 撤本次通知 */
public class MedDoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Declared outside the try so the cancel step can reuse them; any failure while reading or
        // writing storage returns before cancelling.
        String name;
        String time;
        NotificationManager nm;
        try {
            String line = i == null ? null : i.getStringExtra("line");
            if (line == null || line.isEmpty()) return;
            // The line arrives without a pin prefix, since MedAlarmReceiver strips it.
            String[] p = line.split("\\|");
            name = p.length > 0 ? p[0] : "";
            time = p.length > 1 ? p[1] : "";
            // The match key ignores pin and done date, so pinned or already-marked entries still
            // match.
            String key = name + "|" + time;
            // Same yyyy-MM-dd format MedActivity compares against to show today as done.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(new Date());
            SharedPreferences sp = c.getSharedPreferences(MedActivity.SP, Context.MODE_PRIVATE);
            String raw = sp.getString(MedActivity.KEY, "");
            StringBuilder sb = new StringBuilder();
            for (String l : raw.split("\n")) {
                if (l.trim().isEmpty()) continue;
                boolean pin = l.startsWith("!");
                String[] q = (pin ? l.substring(1) : l).split("\\|");
                String k = (q.length > 0 ? q[0] : "") + "|" + (q.length > 1 ? q[1] : "");
                if (k.equals(key)) {
                    // 记今天打卡：q[0]|q[1]|today|q[3]
                    sb.append(pin ? "!" : "").append(q.length > 0 ? q[0] : "").append('|')
                        .append(q.length > 1 ? q[1] : "").append('|').append(today)
                        .append('|').append(q.length > 3 ? q[3] : "daily");
                } else sb.append(l);
                // Every kept line ends with a newline, leaving a trailing one that
                // MedActivity.load skips.
                sb.append('\n');
            }
            // Only storage changes; the next alarm was already armed by MedAlarmReceiver.
            sp.edit().putString(MedActivity.KEY, sb.toString()).apply();
            nm = c.getSystemService(NotificationManager.class);
        } catch (Exception ignore) {
            return;
        }
        if (nm != null) {
            try {
                // Same formula as MedAlarmReceiver's notify id: 90000 plus the absolute name+time
                // hash modulo 10000.
                nm.cancel(90000 + Math.abs((name + time).hashCode() % 10000));
            } catch (Exception ignore) {}
        }
        try {
            Toast.makeText(c, "记上了，今天做过了", Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {}
    }
}
