/*
 * Keeps one best-speed number in private SharedPreferences. It reads as 0 until something is
 * saved, and saveBest overwrites it without comparing.
 */
package com.example.typepractice

import android.content.Context

// 记录成绩。这里只存「最快速度」。
object Stats {
    private const val PREFS = "type_practice"

    fun bestSpeed(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("best", 0)

    fun saveBest(ctx: Context, speed: Int) {
        // apply() 是异步写入，不会卡住界面
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("best", speed).apply()
    }

}
