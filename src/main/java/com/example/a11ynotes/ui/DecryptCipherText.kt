package com.example.a11ynotes.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.util.TstCrypto

/**
 * Decrypts the note's cipher text with [password], falling back to the content
 * when no cipher text is held. Any failure yields null.
 */
internal suspend fun decryptCipherText(
    password: String,
    cipherText: MutableState<String>,
    content: MutableState<String>,
): String? =
    try {
        // A blank or whitespace-only cipherText falls back to content; if both are blank, the
        // blank content is what gets decoded.
        val raw = (cipherText.value.ifBlank { content.value })
        TstCrypto.decrypt(Base64.decode(raw, Base64.NO_WRAP), password)
    } catch (e: Exception) {
        null
    }
