/*
 * Writes text as UTF-8 to the share folder under the cache directory, and returns false instead of
 * throwing on any exception.
 */
package com.example.a11ynotes.ui

import android.content.Context
import java.io.File
import kotlin.text.Charsets

fun shareTstCache(ctx: Context, fileName: String, plain: String): Boolean {
    return try {
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val out = File(dir, fileName)
        out.writeText(plain, Charsets.UTF_8)
        true
    } catch (e: Exception) {
        false
    }
}
