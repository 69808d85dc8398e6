/*
 * Runs exportManyResults on the IO dispatcher, then counts the successes and makes the
 * announcement in the caller's scope.
 */
package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.data.NoteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 后台把选中的笔记逐条导出成 txt，完了播报成功几条。 */
internal fun exportMany(scope: CoroutineScope, announce: (String) -> Unit, ctx: Context, notes: List<NoteEntity>) {
    scope.launch {
        val results = withContext(Dispatchers.IO) { exportManyResults(notes, ctx) }
        // first is each note's success flag: 5 notes with 3 written give "导出了 3 条，2 条没写成", and an
        // empty list matches the first branch with 0.
        val ok = results.count { it.first }
        announce(
            when {
                ok == results.size -> "导出了 $ok 条，在文档的量子魔方文件夹里"
                ok > 0 -> "导出了 $ok 条，${results.size - ok} 条没写成"
                else -> "导出失败，这个系统版本写不了文档文件夹"
            }
        )
    }
}
