/*
 * Turns a note's stored Base64 content back into plain text with TstCrypto and the given password.
 */
package com.example.a11ynotes.ui

import android.util.Base64

import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.TstCrypto

fun decryptNotePlainText(note: NoteEntity, password: String): String? {
    return try {
        TstCrypto.decrypt(Base64.decode(note.content, Base64.NO_WRAP), password)
    } catch (_: Exception) {
        // Any exception from decoding or decryption yields null.
        null
    }
}
