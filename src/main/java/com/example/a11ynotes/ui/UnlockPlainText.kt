package com.example.a11ynotes.ui

import com.example.a11ynotes.util.TstCrypto

// Tries the user's password first, then the built-in local key.
internal fun unlockPlainText(raw: ByteArray?, pwd: String): String? {
    // A null input gives null without trying either key.
    return if (raw == null) null
    else TstCrypto.decrypt(raw, pwd)
        ?: TstCrypto.decrypt(raw, TstCrypto.LOCAL_KEY)
}
