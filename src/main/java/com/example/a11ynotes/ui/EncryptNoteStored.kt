/*
 * Encrypts a note's content with TstCrypto and wraps the resulting bytes as Base64 for storage.
 */
package com.example.a11ynotes.ui

import android.util.Base64

import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.TstCrypto

/** 笔记内容加密后的 Base64 密文；失败时返回 null。 */
fun encryptNoteStored(note: NoteEntity, password: String): String? {
    return try {
        // NO_WRAP matches the flag used when decoding, so the text is one line.
        Base64.encodeToString(TstCrypto.encrypt(note.content, password), Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    }
}
