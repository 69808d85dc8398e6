/*
 * Decodes the cipher text from Base64 without line wrapping, and returns null if decoding throws.
 */
package com.example.a11ynotes.ui

import android.util.Base64
import androidx.compose.runtime.MutableState

internal fun unlockRaw(cipherText: MutableState<String>): ByteArray? {
    return try {
        Base64.decode(cipherText.value, Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}
