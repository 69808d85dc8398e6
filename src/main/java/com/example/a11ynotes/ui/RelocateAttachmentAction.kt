/*
 * Starts moving an attachment from the attachment menu. It closes the menu, hands the selected
 * index to relocateIndex, clears the menu selection and opens the location dialog. The dialog's
 * field is pre-filled with the attachment's current line.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

internal class RelocateAttachmentAction(
    private val attachment: NoteAttachment,
    private val announce: (String) -> Unit,
    private val showAttachmentMenu: MutableState<Boolean>,
    private val afterLineText: MutableState<String>,
    private val menuAttachmentIndex: MutableState<Int>,
    private val relocateIndex: MutableState<Int>,
    private val showLocationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachmentMenu.value = false
        // Pre-fill the dialog with the attachment's current position (1-based).
        afterLineText.value = if (attachment.afterLine < 0) "" else (attachment.afterLine + 1).toString()
        // This copy has to happen before menuAttachmentIndex is reset to -1, or the dialog would
        // lose which attachment to move.
        relocateIndex.value = menuAttachmentIndex.value
        menuAttachmentIndex.value = -1
        showLocationDialog.value = true
        announce("填新的行号，附件换个位置挂")
    }
}
