package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

/** Updates the text of the rename dialog's field. */
internal class UpdateRenameTextAction(
    private val renameText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored as typed; trimming happens only when the rename is confirmed.
        renameText.value = value
    }
}
