/*
 * Turns confirming the delete dialog into a no-argument callback: it clears the dialog flag, then
 * passes the feedback callbacks, scope, id holder and view model on to deleteNote.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel
import kotlinx.coroutines.CoroutineScope

/** Confirms deletion: hides the dialog, then deletes the note. */
internal class DeleteNoteConfirmAction(
    private val showDeleteDialog: MutableState<Boolean>,
    private val announce: (String) -> Unit,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val currentId: MutableState<Long>,
    private val vm: NoteViewModel,
) : () -> Unit {
    override fun invoke() {
        // Cleared before deleteNote is called, so the dialog is closed whatever deleteNote goes on
        // to do.
        showDeleteDialog.value = false
        deleteNote(announce, onBack, scope, currentId, vm)
    }
}
