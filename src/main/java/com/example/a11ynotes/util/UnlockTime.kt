package com.example.a11ynotes.util

import java.util.Calendar

/**
 * Cap, in years, for how far in the future a note can be locked.
 */
const val MAX_YEARS = 100

/**
 * Pure function: given calendar-math inputs, produce the unlock target
 * timestamp.
 *
 * Returns null when any value is negative, when the total duration is zero,
 * or when the target lies beyond [maxUnlockTarget].
 */
fun computeUnlockTarget(
    years: Int,
    months: Int,
    days: Int,
    hours: Int,
    minutes: Int,
    base: Long = System.currentTimeMillis(),
): Long? {
    val values = listOf(years, months, days, hours, minutes)
    if (values.any { it < 0 }) return null
    // An all-zero duration is rejected, so a returned target is never the base time itself.
    if (values.all { it == 0 }) return null
    val cal = Calendar.getInstance().apply {
        timeInMillis = base
        // Units are added largest first. Calendar clamps an overflowing day, so 31 Jan plus
        // months=1 gives 28 or 29 Feb before the days are added.
        add(Calendar.YEAR, years)
        add(Calendar.MONTH, months)
        add(Calendar.DAY_OF_MONTH, days)
        add(Calendar.HOUR_OF_DAY, hours)
        add(Calendar.MINUTE, minutes)
    }
    val target = cal.timeInMillis
    // The ceiling is MAX_YEARS calendar years after base. A target exactly on it is still
    // accepted.
    val ceiling = maxUnlockTarget(base)
    return if (target > ceiling) null else target
}

fun maxUnlockTarget(base: Long = System.currentTimeMillis()): Long {
    val cal = Calendar.getInstance().apply { timeInMillis = base }
    cal.add(Calendar.YEAR, MAX_YEARS)
    return cal.timeInMillis
}
