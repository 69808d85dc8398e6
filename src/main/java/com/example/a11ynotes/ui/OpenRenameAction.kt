/*
 * Opens the rename dialog from the attachment menu. It closes the menu, copies the menu's index
 * into renameIndex, prefills renameText with the attachment's current name, and then shows the
 * dialog.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

internal class OpenRenameAction(private val att: NoteAttachment, private val showAttachmentMenu: MutableState<Boolean>, private val menuAttachmentIndex: MutableState<Int>, private val renameIndex: MutableState<Int>, private val renameText: MutableState<String>, private val showRenameDialog: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showAttachmentMenu.value = false
        renameIndex.value = menuAttachmentIndex.value
        renameText.value = att.name
        showRenameDialog.value = true
    }
}
