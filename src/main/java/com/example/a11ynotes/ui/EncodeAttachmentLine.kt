/*
 * Joins an attachment's uri, name and afterLine into one tab-separated line.
 */
package com.example.a11ynotes.ui

internal val EncodeAttachmentLine: (NoteAttachment) -> CharSequence =
    { attachment -> "${attachment.uri}\t${attachment.name}\t${attachment.afterLine}" }
