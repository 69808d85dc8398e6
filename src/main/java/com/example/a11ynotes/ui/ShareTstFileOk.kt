/*
 * Writes the text as UTF-8 to cache/share/fileName, creating the folder if needed. Returns false
 * on any exception.
 */
package com.example.a11ynotes.ui

import android.content.Context
import java.io.File
import kotlin.text.Charsets

suspend fun shareTstFileOk(ctx: Context, fileName: String, plain: String): Boolean = try {
    val dir = File(ctx.cacheDir, "share")
    dir.mkdirs()
    val file = File(dir, fileName)
    file.writeText(plain, Charsets.UTF_8)
    true
} catch (e: Exception) { false }
