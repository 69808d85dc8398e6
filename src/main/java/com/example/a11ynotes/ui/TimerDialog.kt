/*
 * Each function is standalone and shares no state; the parsers trim their input and return null
 * rather than throwing when text can't be read or the result is out of range. Durations come back
 * in milliseconds, matching what formatClock takes.
 */
package com.example.a11ynotes.ui

import java.util.Locale

// These functions turn typed timer text into milliseconds, format a millisecond count as a clock
// string, and parse typed clock times into an hour and minute pair.
fun parseTimerInput(raw: String): Long? {
    val t = raw.trim()
    if (t.isEmpty()) return null

    // 纯数字：按秒
    if (t.all { it.isDigit() }) {
        // A digit run too long for a Long yields null here; "0" passes but is rejected below.
        val sec = t.toLongOrNull() ?: return null
        if (sec <= 0L) return null
        return sec * 1000L
    }

    // mm:ss 或 hh:mm:ss
    if (t.contains(":") || t.contains("：")) {
        val parts = t.replace("：", ":").split(":").map { it.trim() }
        if (parts.isNotEmpty() && parts.all { it.isNotEmpty() && it.all { ch -> ch.isDigit() } }) {
            // Parts fold as base-60 digits and are not range-checked: "1:30:05" gives
            // (1*60+30)*60+5 = 5405 s, and "0:90" gives 90 s.
            val totalSec = parts.fold(0L) { acc, part ->
                acc * 60L + (part.toLongOrNull() ?: 0L)
            }
            if (totalSec <= 0L) return null
            return totalSec * 1000L
        }
        // A colon with an empty or non-digit part, such as "1:" or "1:a", is rejected.
        return null
    }

    // 支持：2分钟 / 1小时30分钟 / 1小时2分3秒
    val regex = Regex("([0-9]+)(小时|时|分钟|分|秒)")
    val matches = regex.findAll(t).toList()
    if (matches.isEmpty()) return null

    var totalSec = 0L
    var hasValid = false
    for (m in matches) {
        val n = m.groupValues[1].toLongOrNull() ?: continue
        val unit = m.groupValues[2]
        val sec = when (unit) {
            "小时", "时" -> n * 3600L
            "分钟", "分" -> n * 60L
            "秒" -> n
            else -> 0L
        }
        totalSec += sec
        hasValid = true
    }
    if (!hasValid || totalSec <= 0L) return null
    return totalSec * 1000L
}

fun formatClock(ms: Long): String {
    // Negative input clamps to zero and partial seconds truncate. 5999 ms shows as "00:05", and
    // 3723000 ms as "1:02:03" with unpadded hours.
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val hh = totalSec / 3600L
    val mm = (totalSec % 3600L) / 60L
    val ss = totalSec % 60L
    return if (hh > 0L) {
        "%d:%02d:%02d".format(Locale.ROOT, hh, mm, ss)
    } else {
        "%02d:%02d".format(Locale.ROOT, mm, ss)
    }
}

fun parseClockInput(raw: String): Pair<Int, Int>? {
    // Dots become colons, so "7.30" parses like "7:30".
    val normalized = raw
        .trim()
        .replace("：", ":")
        .replace("．", ":")
        .replace(".", ":")
        .replace(" ", "")
        .replace("点钟", "点")

    if (normalized.isEmpty()) return null

    // 处理中文时段词
    val pmWords = listOf("下午", "午后", "傍晚", "晚上", "夜里", "夜间")
    val amWords = listOf("上午", "早上", "早晨", "清晨", "凌晨", "清早")
    val noonWords = listOf("中午", "正午")

    var text = normalized
    var meridiem: Int = 0 // -1=am, 0=none, 1=pm, 2=noon
    // The prefix lists are tried pm, then am, then noon, and at most one prefix is stripped.
    for (w in pmWords) {
        if (text.startsWith(w)) {
            text = text.removePrefix(w)
            meridiem = 1
            break
        }
    }
    if (meridiem == 0) {
        for (w in amWords) {
            if (text.startsWith(w)) {
                text = text.removePrefix(w)
                meridiem = -1
                break
            }
        }
    }
    if (meridiem == 0) {
        for (w in noonWords) {
            if (text.startsWith(w)) {
                text = text.removePrefix(w)
                meridiem = 2
                break
            }
        }
    }
    if (text.isEmpty()) return null

    var hour: Int
    var minute: Int

    when {
        text.all { it.isDigit() } -> {
            when (text.length) {
                // One or two digits are an hour alone. Three or four digits take the last two as
                // minutes, so "930" gives 9:30.
                1, 2 -> {
                    hour = text.toIntOrNull() ?: return null
                    minute = 0
                }
                3, 4 -> {
                    val h = text.substring(0, text.length - 2).toIntOrNull() ?: return null
                    val m = text.substring(text.length - 2).toIntOrNull() ?: return null
                    hour = h
                    minute = m
                }
                else -> return null
            }
        }
        else -> {
            // The minute group may be empty, so "7点" gives 7:00.
            val m1 = Regex("^([0-9]{1,2})[:点时]([0-9]{0,2})分?$").find(text)
            if (m1 == null) return null
            hour = m1.groupValues[1].toIntOrNull() ?: return null
            minute = m1.groupValues[2].ifBlank { "0" }.toIntOrNull() ?: return null
        }
    }

    // 应用中午/上下午
    when (meridiem) {
        1 -> { // pm
            // Only 1 to 11 shift, so "下午12点" stays 12 and "下午13点" stays 13.
            if (hour in 1..11) hour += 12
        }
        -1 -> { // am
            if (hour == 12) hour = 0
        }
        2 -> { // noon
            if (hour in 1..11) hour += 12
        }
    }

    // Out-of-range values such as "25:00" or "9:75" end here as null.
    if (hour !in 0..23 || minute !in 0..59) return null
    return Pair(hour, minute)
}
