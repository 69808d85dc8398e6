package com.example.a11ynotes.ui

/** 浏览时的一项：一节正文 [text] 及其在正文里的范围 [span]，或第 [attachmentIndex] 个附件（否则为 -1） */
data class ViewItem(val text: String?, val span: IntRange?, val attachmentIndex: Int)
