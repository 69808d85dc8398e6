/*
 * Imports each picked file as one or more notes by reading its display name and size through the
 * content resolver, skipping files over 20 MB, reading the text, choosing a title, splitting long
 * text and saving each piece through the view model. File and save work runs on the IO dispatcher.
 * Three counters filled there decide the single message passed to announce after the loop.
 */
package com.example.a11ynotes.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把手机里的普通文件读成一条（或几条）笔记，排在最前面。
 *  - 卡片标题 = 文件名（去掉扩展名）；第一行不空且不超过 60 字时改用第一行做标题
 *  - 文件太大（>20MB）友好提示，不崩
 *  - 内容超过 200000 字时切成几块，标题加（1）（2）…
 *  - 导入后明确说几条、有没有拆、排在最前面
 */
suspend fun importNoteFiles(uris: List<Uri>, ctx: Context, vm: NoteViewModel, announce: (String) -> Unit) {
    var okCount = 0; var tooBig = 0; var splitCount = 0
    withContext(Dispatchers.IO) {
        for (uri in uris) {
            // A failed query or a cursor with no row falls back to no name and size -1, so an
            // unknown size never counts as too big.
            val meta = runCatching {
                ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (c.moveToFirst()) {
                        (if (ni >= 0) c.getString(ni) else null) to (if (si >= 0) c.getLong(si) else -1L)
                    } else {
                        null to -1L
                    }
                }
            }.getOrNull() ?: (null to -1L)
            val name: String? = meta.first
            val size = meta.second
            val fn = name ?: "导入的笔记"
            // The limit is 20,971,520 bytes; a file of exactly that size is still imported.
            if (size > 20 * 1024 * 1024) { tooBig++; continue }
            val text = runCatching {
                ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }.getOrNull() ?: continue
            // 第一行适合做标题时用它做标题，并从正文里去掉这一行
            val firstLine = text.lineSequence().firstOrNull()?.trim() ?: ""
            val useFirstAsTitle = firstLine.isNotEmpty() && firstLine.length <= 60
            // For example, "Groceries\nmilk" gives the title "Groceries" and the body "milk".
            val clean = if (useFirstAsTitle) text.trimStart().removePrefix(firstLine).trimStart('\n') else text
            val titleBase = if (useFirstAsTitle) firstLine else fn.substringBeforeLast('.')

            // 超长按 200000 字切块；标题按块加（1）（2）…
            val CHUNK = 200_000
            val pieces = Import.chunk(clean, CHUNK)
            pieces.forEachIndexed { idx, piece ->
                val title = if (pieces.size > 1) "$titleBase（${idx + 1}）" else titleBase
                runCatching { vm.save(NoteEntity(title = title, content = piece, updatedAt = System.currentTimeMillis())) }
                    .onSuccess { if (it != -1L) okCount++ }   // save 失败不抛，返回 -1
            }
            // This counts files, not pieces, so the message can report more notes than split
            // files.
            if (pieces.size > 1) splitCount++
        }
    }
    // Successes take priority: if one file imports and another is too big, only the success
    // message is announced.
    announce(when {
        okCount > 0 && splitCount > 0 -> "导入了 $okCount 条笔记，长文件拆成了 $splitCount 本，排在最前面"
        okCount > 0 -> "导入了 $okCount 条笔记，排在最前面"
        tooBig > 0 -> "这个文件太大（超过 20 MB），先切小一点再导入"
        else -> "这些文件没读出来，换 txt 或 tst 试试"
    })
}
