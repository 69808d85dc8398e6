package com.example.a11ynotes.ui

import com.example.a11ynotes.data.NoteEntity

/** 这条笔记引用的本机附件（local: 开头的 uri），删笔记时一起删文件。 */
internal fun localAttachmentsOf(note: NoteEntity): List<String> =
    (note.attachments.split("\n").map { it.substringBefore('\t') } + listOfNotNull(note.attachmentUri))
        .filter { it.startsWith("local:") }
        .distinct()
