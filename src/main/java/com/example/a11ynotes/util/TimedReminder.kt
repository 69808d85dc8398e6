package com.example.a11ynotes.util

/**
 * 定时提醒：时、分、提醒文字与触发时间（毫秒）。
 */
data class TimedReminder(
    val hour: Int,
    val minute: Int,
    val text: String,
    val atMillis: Long
) {
    /** 列表里念的一句：几时、提醒什么。 */
    fun speak(): String = "${TimedReminders.formatAt(atMillis)}，$text"
}
