/*
 * Handles a due reminder alarm: it finds the stored reminder by the "at" time in the intent,
 * vibrates, posts a high-priority notification when allowed, then deletes that reminder from
 * storage. The text falls back to a default when no stored entry matches. When SafeLock reports
 * "notes" locked, the notification shows only a generic title and text instead of the reminder.
 */
package com.example.a11ynotes.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Vibrator

import androidx.core.app.NotificationCompat

import com.elvaria.universe.R
import com.elvaria.universe.SafeLock
import com.elvaria.universe.Vib
import com.example.a11ynotes.MainActivity

/** 定时提醒到点触发：响 + 震 + 弹通知（敞亮）。 */
class TimedReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Zero means the extra is missing. Load skips entries with a non-positive time, so the
        // lookup below then yields null.
        val at = intent.getLongExtra("at", 0L)
        val item = TimedReminders.load(context).firstOrNull { it.atMillis == at }
        val text = item?.text ?: "该做的事"
        val hide = SafeLock.isLocked(context, "notes")

        // 1) 振动（独立，哪怕通知被拦也有感觉）
        try {
            val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // The pattern waits 0 ms, buzzes 400, pauses 200 and buzzes 400, and -1 means no
            // repeat. It runs before the permission check so the user feels it even when no
            // notification is posted.
            vib?.vibrate(longArrayOf(0, 400, 200, 400), -1)
        } catch (_: Throwable) {}

        // 2) 弹通知
        if (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (nm != null) {
                val ch = NotificationChannel(CHANNEL, "定时提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "到点提醒你要做的事"
                    enableVibration(true)
                    vibrationPattern = Vib.PATTERN
                }
                nm.createNotificationChannel(ch)
                // The fixed request code 4010 with FLAG_UPDATE_CURRENT means every reminder
                // notification reuses one PendingIntent that just opens MainActivity.
                val open = android.app.PendingIntent.getActivity(context, 4010,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
                val n = NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(if (hide) "时光笔记" else "该干活了")
                    .setContentText(if (hide) "已锁，要密码" else text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(if (hide) "已锁，要密码" else text))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setVibrate(Vib.PATTERN)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(open)
                    .build()
                // The id lands in 30000..30999. For a hash of -1234, -1234 % 1000 is -234, abs
                // gives 234, and the id is 30234. Reminders whose hashes share that remainder
                // replace each other's notification.
                try { nm.notify(30000 + kotlin.math.abs(at.hashCode() % 1000), n) } catch (_: Throwable) {}
            }
        }
        // 到点后移除该条
        if (at > 0) TimedReminders.removeByAt(context, at)
    }

    private companion object { const val CHANNEL = "reminder_due_v3" }
}
