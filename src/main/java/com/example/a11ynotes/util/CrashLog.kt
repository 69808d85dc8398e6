/*
 * Records the last uncaught exception in a private file and exports it on a later call. install
 * must run before any crash happens; dumpLast then copies the text out and deletes the local file
 * only after a successful export, so a failed export is retried on the next call.
 */
package com.example.a11ynotes.util

import android.content.Context
import java.io.File

object CrashLog {
    const val OUT_NAME = "时光笔记崩溃日志.txt"
    private const val FILE_NAME = "last_crash.txt"

    /** 接管未捕获异常，把崩溃堆栈写入本机，再交给原来的处理器 */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                File(app.filesDir, FILE_NAME).writeText(
                    "崩溃时间：${System.currentTimeMillis()}\n线程：${t.name}\n\n${e.stackTraceToString()}"
                )
            }
            prev?.uncaughtException(t, e)
        }
    }

    /** 把上次崩溃内容导出到公共目录，导出成功后删除本机记录 */
    fun dumpLast(ctx: Context) {
        runCatching {
            val f = File(ctx.filesDir, FILE_NAME)
            if (!f.exists() || f.length() == 0L) return
            val txt = f.readText()
            if (BackupManager.saveTextToPublicDir(ctx, OUT_NAME, txt)) {
                f.delete()
            }
        }
    }
}
