/*
 * Stores one-shot reminders as a JSON array in shared preferences and pairs each with an
 * AlarmManager alarm that fires TimedReminderReceiver. add computes the next occurrence, saves it,
 * then schedules it, and remove cancels the alarm and deletes the entry. rescheduleAll prunes
 * stale entries and re-arms the rest. Every edit loads the whole list, changes it and writes it
 * back sorted by fire time, matching entries by atMillis.
 */
package com.example.a11ynotes.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

import java.util.Calendar

object TimedReminders {
    private const val PREFS = "shiguang_reminders"
    private const val KEY = "list"
    const val ACTION = "com.example.a11ynotes.REMINDER_DUE"

    /**
     * Skips non-object elements and entries whose at is missing or not positive, and fills blank
     * text with a default. It returns an empty list if the stored string fails to parse.
     */
    fun load(ctx: Context): List<TimedReminder> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<TimedReminder>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val at = o.optLong("at", 0L)
                if (at <= 0L) continue
                out.add(TimedReminder(o.optInt("hour", 0), o.optInt("minute", 0),
                    o.optString("text", "").ifBlank { "该做的事" }, at))
            }
            out.sortedBy { it.atMillis }
        } catch (_: Throwable) { emptyList() }
    }

    /** 计算下一次触发时刻：今天该点；若已过，就明天。 */
    fun nextFire(hour: Int, minute: Int): Long {
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // A time equal to now counts as passed. At 14:30:20, nextFire(9, 0) gives 9:00 tomorrow,
        // and nextFire(14, 30) also rolls to tomorrow because seconds and millis were zeroed.
        if (cal.timeInMillis <= now.timeInMillis) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    fun add(ctx: Context, hour: Int, minute: Int, text: String): Long {
        val at = nextFire(hour, minute)
        val clean = if (text.trim().isBlank()) "该做的事" else text.trim()
        val l = load(ctx).toMutableList()
        l.add(TimedReminder(hour, minute, clean, at))
        write(ctx, l)
        // Two reminders added for the same minute get the same at, so removeByAt later deletes
        // both together.
        schedule(ctx, TimedReminder(hour, minute, clean, at))
        return at
    }

    fun removeByAt(ctx: Context, at: Long) {
        val l = load(ctx).toMutableList(); l.removeAll { it.atMillis == at }; write(ctx, l)
    }

    fun remove(ctx: Context, reminder: TimedReminder) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // Cancel only matches when the request code is rebuilt from the same at and text that
        // schedule used.
        try { am?.cancel(pending(ctx, reminder.atMillis, reminder.text)) } catch (_: Throwable) {}
        removeByAt(ctx, reminder.atMillis)
    }

    fun schedule(ctx: Context, reminder: TimedReminder) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pending(ctx, reminder.atMillis, reminder.text)
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.atMillis, pi)
        } catch (_: Throwable) {
            // If the exact call throws, an inexact alarm is tried instead. If that also throws,
            // the reminder stays stored but unarmed until the next rescheduleAll.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.atMillis, pi) } catch (_: Throwable) {}
        }
    }

    /** 先清掉过期项，再重新排定所有提醒。 */
    fun rescheduleAll(ctx: Context) {
        dropExpired(ctx)
        load(ctx).forEach { schedule(ctx, it) }
    }

    /** 丢弃已过期的提醒，只保留尚未到点（或刚到点不久）的。 */
    fun dropExpired(ctx: Context) {
        val now = System.currentTimeMillis()
        // At 10:00:30, a reminder due at 09:59:45 is kept and one due at 09:59:00 is dropped.
        val keep = load(ctx).filter { it.atMillis > now - 60_000L }  // 一分钟的宽限
        write(ctx, keep)
    }

    private fun pending(ctx: Context, at: Long, text: String): PendingIntent {
        val i = Intent(ctx, TimedReminderReceiver::class.java).apply { action = ACTION; putExtra("at", at) }
        return PendingIntent.getBroadcast(ctx, (at.toInt() * 31 + text.hashCode()),
            i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun write(ctx: Context, list: List<TimedReminder>) {
        val arr = JSONArray()
        list.sortedBy { it.atMillis }.forEach { r ->
            arr.put(JSONObject().apply {
                put("hour", r.hour); put("minute", r.minute); put("text", r.text); put("at", r.atMillis)
            })
        }
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a load right after sees the new list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun formatAt(at: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        val now = Calendar.getInstance()
        val day = when {
            // A date in another year shows month and day only, without the year.
            c.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> "${c.get(Calendar.MONTH)+1}月${c.get(Calendar.DAY_OF_MONTH)}日"
            c.get(Calendar.MONTH) == now.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) -> "今天"
            else -> {
                // 按毫秒差向上取整得到相差天数
                val diff = (c.timeInMillis - now.timeInMillis + 86_399_999L) / 86_400_000L
                when (diff) {
                    1L -> "明天"
                    2L -> "后天"
                    else -> "${c.get(Calendar.MONTH)+1}月${c.get(Calendar.DAY_OF_MONTH)}日"
                }
            }
        }
        return String.format("%s %d:%02d", day, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }
}
