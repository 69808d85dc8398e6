/*
 * Wraps one state write as a no-argument callback that closes the rename dialog.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

/** Hides the rename dialog. */
internal class HideRenameDialogAction(
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = false
    }
}
