package com.example.a11ynotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 一条笔记（表 notes）。
 * attachments：每行一个附件，“uri\t名字\t行号”；unlockAt 为 null 表示未封存。
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String = "",
    val content: String = "",
    val unlockAt: Long? = null,
    val attachmentUri: String? = null,
    val attachmentName: String? = null,
    val encrypted: Boolean = false,
    val sortOrder: Int = 0,
    val attachments: String = "",
    val pinned: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
