/*
 * Keeps named timer durations as a JSON array in shared preferences, in insertion order. add and
 * remove each load the full list, change it and write it all back.
 */
package com.example.a11ynotes.util

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object TimerPresets {
    private const val PREFS = "shiguang_timers"
    private const val KEY = "list"

    fun load(ctx: Context): List<TimerPreset> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<TimerPreset>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Blank names become the default label, both here and in add.
                val name = o.optString("name", "").ifBlank { "计时" }
                val ms = o.optLong("ms", 0L)
                // Entries with non-positive ms are skipped, so a preset passed to add with such a
                // value is stored but never returned.
                if (ms > 0) TimerPreset(name, ms).let { out.add(it) }
            }
            out
        } catch (_: Throwable) { emptyList() }
    }

    fun add(ctx: Context, name: String, ms: Long) {
        val list = load(ctx).toMutableList()
        list.add(TimerPreset(name.ifBlank { "计时" }, ms))
        write(ctx, list)
    }

    fun remove(ctx: Context, name: String, ms: Long) {
        val list = load(ctx).toMutableList()
        // Removes every entry matching both name and ms, so duplicates go together.
        list.removeAll { it.name == name && it.ms == ms }
        write(ctx, list)
    }

    private fun write(ctx: Context, list: List<TimerPreset>) {
        val arr = JSONArray()
        list.forEach { p -> arr.put(JSONObject().apply { put("name", p.name); put("ms", p.ms) }) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
