/*
 * Keeps at most one wake-up alarm pending for the earliest future unlockAt. scheduleNext picks
 * that time from the given notes and either sets an alarm two seconds later or cancels the alarm.
 * The PendingIntent always uses the same receiver, action and request code with
 * FLAG_UPDATE_CURRENT, so each call replaces the earlier alarm instead of adding one.
 * rescheduleFromDb loads every note from NoteDb and passes them on, and the receiver calls
 * scheduleNext after each alarm, so the alarms form a chain.
 */
package com.example.a11ynotes.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.a11ynotes.MainActivity
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity

/**
 * 日程精确提醒调度：
 * - 找出所有 unlockAt 中“最近的一个未来时间”，设一次精确闹钟。
 * - 重排到“下一个”精确闹钟，避免一次塞满；到点由 Receiver 通知 + 自动再排下一个。
 * - 用 UNLOCK_DUE 动作 + 固定 requestCode 复用同一个 PendingIntent（FLAG_UPDATE_CURRENT），不堆积。
 */
object UnlockAlarm {
    private const val ACTION_DUE = "com.example.a11ynotes.UNLOCK_DUE"
    private const val REQ = 1001

    /** 按 notes 里最近的未来 unlockAt 设一次精确闹钟；没有则取消。 */
    fun scheduleNext(ctx: Context, notes: List<NoteEntity>) {
        // If the service is unavailable, nothing is scheduled or cancelled.
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(ctx, UnlockAlarmReceiver::class.java).setAction(ACTION_DUE)
        val pi = PendingIntent.getBroadcast(
            ctx, REQ, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val now = System.currentTimeMillis()
        // For example, with now=1000 and unlockAt values null, 500, 3000 and 2000, next is 2000. A
        // value equal to now is excluded.
        val next = notes.mapNotNull { it.unlockAt }.filter { it > now }.minOrNull()

        // This covers an empty list or only past times; the pending alarm is cancelled.
        if (next == null) {
            try { am.cancel(pi) } catch (_: Throwable) {}
            return
        }
        try {
            // +2s：保证“刚好到点”的那条 unlockAt<=now 已成立，Receiver 跑 unlock 时能扫到
            val at = next + 2_000L
            // Android 12 起精确闹钟需授权；未授权降级到不精准的 setAndAllowWhileIdle，绝不崩
            val canExact = if (Build.VERSION.SDK_INT >= 31) am.canScheduleExactAlarms() else true
            // Scheduling failures are swallowed, so the caller never sees an exception.
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: Throwable) {}
    }

    private fun showIntent(ctx: Context): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        return PendingIntent.getActivity(ctx, 1002, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** 方便协程里重排：从库里读全量再排 */
    suspend fun rescheduleFromDb(ctx: Context) {
        val all = NoteDb.get(ctx).noteDao().getAllSorted()
        scheduleNext(ctx, all)
    }
}
