/*
 * Exports each note as a text file through BackupManager, adding a suffix to names already used in
 * this batch, and returns each write result with its file name.
 */
package com.example.a11ynotes.ui

import com.example.a11ynotes.data.NoteEntity

/**
 * 把一组笔记逐个导出成「标题.txt」，**同名会加序号**。
 * 返回和 [notes] **同序**的结果列表 (是否成功, 实际写入的文件名)。
 */
fun exportManyResults(
    notes: List<NoteEntity>,
    ctx: android.content.Context
): List<Pair<Boolean, String>> {
    val used = java.util.LinkedHashSet<String>()
    return notes.map { n ->
        val base = com.example.a11ynotes.util.BackupManager.safeName(n.title.ifBlank { "笔记" })
        var fname = "$base.txt"
        var i = 2
        // A third note titled "a" tries a.txt, then a(2).txt, and settles on a(3).txt.
        while (!used.add(fname)) { fname = "$base($i).txt"; i++ }
        val content = "${n.title.ifBlank { "无标题" }}\n\n${n.content}\n"
        com.example.a11ynotes.util.BackupManager.saveTextToPublicDir(ctx, fname, content) to fname
    }
}
