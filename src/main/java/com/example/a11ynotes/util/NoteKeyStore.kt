/*
 * Keeps per-note entries in a private SharedPreferences file; only removal and clearing have any
 * effect here.
 */
package com.example.a11ynotes.util

import android.content.Context

/**
 * 按笔记存储加密密码的本地存储；目前保存与读取都已停用，只保留删除与清空。
 */
object NoteKeyStore {
    private const val PREFS = "shiguang_note_keys"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 已停用：不再把加密笔记的密码保存到本地。
     */
    fun save(ctx: Context, noteId: Long, password: String) {
        // 故意留空：不存密码。
    }

    /** 不读取本地保存的密码，始终返回 null。 */
    fun get(ctx: Context, noteId: Long): String? = null

    fun remove(ctx: Context, noteId: Long) {
        // Entries are keyed as n followed by the id, for example n42 for note 42.
        prefs(ctx).edit().remove("n$noteId").apply()
    }

    /** 彻底清空本地保存的密码。 */
    fun clean(ctx: Context) {
        // Failures are ignored, so clearing never throws.
        try { prefs(ctx).edit().clear().apply() } catch (_: Exception) {}
    }
}
