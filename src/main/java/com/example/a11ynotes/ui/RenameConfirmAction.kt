/*
 * Confirms the attachment rename dialog. The trimmed field text replaces the name of the
 * attachment at renameIndex, the dialog state is reset, and the revision counter goes up. A save
 * is then launched on scope through RenameAttachmentSave, which gets the shared note state
 * holders.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirms a rename: renames the attachment at the selected index, closes the
 * dialog, bumps the revision and saves the note in the background.
 */
internal class RenameConfirmAction(
    private val scope: CoroutineScope,
    private val renameIndex: MutableState<Int>,
    private val renameText: MutableState<String>,
    private val attachments: MutableState<List<NoteAttachment>>,
    private val showRenameDialog: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val announce: (String) -> Unit,
    private val vm: NoteViewModel,
    private val unlockAt: MutableState<Long?>,
    private val encryptedNote: MutableState<Boolean>,
    private val sessionPassword: MutableState<String?>,
    private val cipherText: MutableState<String>,
    private val content: MutableState<String>,
    private val currentId: MutableState<Long>,
    private val title: MutableState<String>,
    private val sortOrder: MutableState<Int>,
    private val savedAt: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        val idx = renameIndex.value
        val newName = renameText.value.trim()
        // An index out of range, such as the reset value -1, leaves the list unchanged, yet the
        // dialog still closes and the save still runs.
        if (idx >= 0 && idx < attachments.value.size) {
            // A new list is assigned so the state holder gets a new value; for idx 1 of three
            // items, only element 1 is replaced by a renamed copy.
            val current = attachments.value.toMutableList()
            current[idx] = current[idx].copy(name = newName)
            attachments.value = current
        }
        // -1 means no attachment is selected, which the range check above then skips.
        renameIndex.value = -1
        showRenameDialog.value = false
        // Increments on every confirm, even when no name changed.
        revision.intValue = revision.intValue + 1
        // invoke returns at once; the holders themselves are handed over, not snapshots of their
        // values.
        scope.launch {
            RenameAttachmentSave(
                announce, newName,
                vm, unlockAt, encryptedNote, sessionPassword, cipherText, content,
                currentId, title, attachments, sortOrder, savedAt,
            ).run()
        }
    }
}
