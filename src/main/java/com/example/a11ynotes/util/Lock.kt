/*
 * Lock checks and time formatting for notes that carry an optional unlock time in epoch
 * milliseconds.
 */
package com.example.a11ynotes.util

import com.example.a11ynotes.data.NoteEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A null unlockAt means never locked; at exactly unlockAt the note already counts as unlocked.
 */
fun NoteEntity.isLocked(now: Long = System.currentTimeMillis()): Boolean =
    unlockAt != null && unlockAt > now

fun NoteEntity.remainingMs(now: Long = System.currentTimeMillis()): Long =
    unlockAt?.let { (it - now).coerceAtLeast(0L) } ?: 0L

fun formatDateTime(ms: Long): String =
    SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(ms))

fun formatClock(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ms))

fun remainingTextExact(ms: Long): String {
    // Rounds up to whole seconds: 90,061,000 ms gives 90061 s, shown as 1 day 1 hour 1 minute 1
    // second, and 1 ms shows as 1 second.
    val total = (ms + 999) / 1000
    val d = total / 86400
    val h = (total % 86400) / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return when {
        d > 0 -> "$d 天 $h 小时 $m 分 $s 秒"
        h > 0 -> "$h 小时 $m 分 $s 秒"
        m > 0 -> "$m 分 $s 秒"
        else -> "$s 秒"
    }
}

fun remainingText(ms: Long): String {
    // Rounds up to whole minutes, so only zero or negative input reaches the first branch;
    // 3,600,001 ms gives 61 minutes, shown as 1 hour 1 minute.
    val totalMin = (ms + 59_999) / 60_000
    return when {
        totalMin <= 0 -> "不到 1 分钟"
        totalMin < 60 -> "$totalMin 分钟"
        totalMin < 1440 -> {
            val h = totalMin / 60
            val m = totalMin % 60
            if (m == 0L) "$h 小时" else "$h 小时 $m 分钟"
        }
        else -> {
            val d = totalMin / 1440
            val h = (totalMin % 1440) / 60
            if (h == 0L) "$d 天" else "$d 天 $h 小时"
        }
    }
}
