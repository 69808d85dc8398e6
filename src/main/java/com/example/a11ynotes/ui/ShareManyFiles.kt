/*
 * Writes each note into cache/share as a UTF-8 .tst file made of its title, a blank line and its
 * content, and returns the files. Any exception returns an empty list, but files already written
 * stay on disk.
 */
package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.BackupManager
import java.io.File
import kotlin.text.Charsets

suspend fun shareManyFiles(
    ctx: Context,
    ready: List<NoteEntity>
): List<File> = try {
    val dir = File(ctx.cacheDir, "share")
    dir.mkdirs()
    val usedNames = LinkedHashSet<String>()
    val files = mutableListOf<File>()
    ready.forEach { n ->
        val base = BackupManager.safeName(n.title.ifBlank { "笔记" })
        // Append (2), (3), ... until the file name is unique within this batch
        var file = "$base.tst"; var k = 2
        // usedNames.add returns false on a repeat, so two notes titled A give A.tst and A(2).tst.
        while (!usedNames.add(file)) { file = "$base($k).tst"; k++ }
        val plain = (n.title.ifBlank { "无标题" }) + "\n\n" + n.content + "\n"
        val target = File(dir, file)
        target.writeText(plain, Charsets.UTF_8)
        files.add(target)
    }
    files
} catch (e: Exception) {
    emptyList<File>()
}
