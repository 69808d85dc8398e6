package com.example.a11ynotes.ui

import android.util.Base64
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.TstCrypto

/**
 * Decrypts the loaded note's Base64 content with [pwd].
 * Any failure (bad password, corrupt payload) yields null.
 */
internal suspend fun decryptLoadedContent(loaded: NoteEntity, pwd: String): String? =
    try {
        // Base64 decoding errors are caught too, so malformed content yields null instead of
        // throwing.
        TstCrypto.decrypt(Base64.decode(loaded.content, Base64.NO_WRAP), pwd)
    } catch (e: Exception) {
        null
    }
