package com.example.a11ynotes.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.util.TstCrypto

/** Encrypts the content with [password] and returns it as Base64, or null on failure. */
internal suspend fun encryptContentForStorage(
    password: String,
    content: MutableState<String>,
): String? = try {
    // NO_WRAP keeps the Base64 on one line, matching the NO_WRAP decoding used when decrypting.
    Base64.encodeToString(
        TstCrypto.encrypt(content.value, password),
        Base64.NO_WRAP,
    )
} catch (e: Exception) {
    null
}
