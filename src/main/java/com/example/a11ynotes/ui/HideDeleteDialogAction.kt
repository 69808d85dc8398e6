/*
 * Wraps one state write as a no-argument callback that closes the delete dialog.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

/** Hides the delete dialog. */
internal class HideDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
