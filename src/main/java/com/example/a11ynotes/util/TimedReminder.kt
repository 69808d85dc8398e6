package com.example.a11ynotes.util

/**
 * 定时提醒：时、分、提醒文字与触发时间（毫秒）。
 */
data class TimedReminder(
    val hour: Int,
    val minute: Int,
    val text: String,
    val atMillis: Long
)
