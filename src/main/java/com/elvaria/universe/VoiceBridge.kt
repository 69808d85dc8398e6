package com.elvaria.universe

import android.content.Context
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 新笔记排在最前面 (sortOrder 比现有最小值再小 1), 有附件时同时写一条附件记录.
object VoiceBridge {
    fun addNote(ctx: Context, title: String, content: String, attachUri: String?, attachName: String?) {
        val d = NoteDb.get(ctx).noteDao()
        CoroutineScope(Dispatchers.IO).launch { runCatching {
            // With no notes yet min falls back to 0, so the first note gets sortOrder -1.
            // runCatching swallows any failure silently.
            val min = d.minSortOrder() ?: 0
            // Attachment text is uri, tab, name (empty when null), tab, -1; it stays empty without
            // an attachment.
            val att = if (attachUri != null) "$attachUri\t${attachName ?: ""}\t-1" else ""
            d.upsert(NoteEntity(title = title, content = content,
                attachmentUri = attachUri, attachmentName = attachName,
                sortOrder = min - 1, attachments = att,
                updatedAt = System.currentTimeMillis()))
        } }
    }
}
