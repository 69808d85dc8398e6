/*
 * A named countdown duration in milliseconds, stored by TimerPresets.
 */
package com.example.a11ynotes.util

data class TimerPreset(val name: String, val ms: Long)
