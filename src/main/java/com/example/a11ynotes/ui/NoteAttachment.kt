package com.example.a11ynotes.ui

/** 笔记附件：[uri]、显示名 [name]，以及它所锚定的行 [afterLine]。 */
data class NoteAttachment(val uri: String, val name: String, val afterLine: Int)
