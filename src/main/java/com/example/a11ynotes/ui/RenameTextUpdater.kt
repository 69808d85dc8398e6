/*
 * Writes each edit of the name field into renameText, which is trimmed on confirm.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

class RenameTextUpdater(private val renameText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setRenameText(renameText, it)
    }
}
