/*
 * Hides the attachment menu when invoked and leaves every other state unchanged.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

internal class CloseAttachmentMenuAction(private val showAttachmentMenu: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showAttachmentMenu.value = false
    }
}
