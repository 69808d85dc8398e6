package com.example.a11ynotes.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.elvaria.universe.R
import com.elvaria.universe.SafeLock
import com.elvaria.universe.Vib
import com.example.a11ynotes.MainActivity
import com.example.a11ynotes.data.NoteEntity

/**
 * 封存到期推送。依赖 POST_NOTIFICATIONS 动态权限。
 * 已推送记录存 SharedPreferences（按 noteId+unlockAt 去重），避免重复打扰。
 */
object UnlockNotify {

    /**
     * Channel importance and vibration cannot change once the channel exists. New settings need a
     * new channel id.
     */
    private const val CHANNEL = "unlock_due_v3"
    private const val PREFS = "shiguang_notified"

    private fun canNotify(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    /**
     * Re-creating an existing channel only updates its name and description, so calling this on
     * every batch is harmless.
     */
    private fun ensureChannel(nm: NotificationManager) {
        val ch = NotificationChannel(
            CHANNEL, "封存到期", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "写给未来的笔记到日子了"
            enableVibration(true)
            vibrationPattern = Vib.PATTERN
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * 给一批“刚到期”的笔记推送，并记下 done_ 标记；已有标记的跳过。返回推送条数。
     */
    fun notifyNotes(ctx: Context, notes: List<NoteEntity>): Int {
        // Without permission nothing is written to prefs, so these notes stay eligible for a later
        // scan.
        if (notes.isEmpty() || !canNotify(ctx)) return 0
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return 0
        ensureChannel(nm)
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val tapIntent = PendingIntent.getActivity(
            ctx, 2001,
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        var sent = 0
        // 应用加密：该域开了加密就不在通知里露明文
        val hideDetail = com.elvaria.universe.SafeLock.isLocked(ctx, "notes")
        // Notes with a done_ mark were posted before and are skipped. Only the first five of the
        // rest are posted and marked; the others get no done_ mark and can show on a later scan.
        notes.filter { !prefs.getBoolean("done_${it.id}_${it.unlockAt}", false) }
            .take(5).forEach { note ->   // 一次最多弹5条，免得通知栏爆
            val key = "done_${note.id}_${note.unlockAt}"
            val title = if (note.title.isBlank()) "无标题" else note.title
            val b = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentTitle(if (hideDetail) "时光笔记" else "《$title》到日子了")
                .setContentText(if (hideDetail) "已锁，要密码" else "封存到期了，能打开看看了")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVibrate(Vib.PATTERN)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(tapIntent)

            try {
                // Ids fall in 3001..3999 for non-negative note ids. The note id as tag keeps notes
                // 7 and 1007, which both use 3008, from replacing each other.
                nm.notify(note.id.toString(), (note.id % 1000).toInt() + 3001, b.build())
            } catch (_: Throwable) {}
            // The mark is written even if notify threw, so that note is not posted again by
            // checkDueNow.
            prefs.edit().putBoolean(key, true).apply()
            sent++
        }
        return sent
    }

    /**
     * 便捷：扫一遍所有笔记，给“已到期未推”的推送（供 Receiver / 前台补扫用）。
     * 仅过滤 unlockAt<=now、30天内到期；done_ 已标记的由 notifyNotes 跳过。
     */
    fun checkDueNow(ctx: Context, notes: List<NoteEntity>): Int {
        val now = System.currentTimeMillis()
        val due = notes.filter { n ->
            val u = n.unlockAt ?: return@filter false
            // This window is 30 days, wider than the receiver's 7.
            u <= now && u > now - 30L * 24 * 60 * 60 * 1000  // 到期且30天内
        }
        return notifyNotes(ctx, due)
    }
}
