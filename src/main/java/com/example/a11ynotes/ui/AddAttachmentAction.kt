/*
 * Runs when the attachment name dialog is confirmed: it stores the trimmed name, closes the
 * dialog, then branches on the pending file URI and the target line. With no URI it only
 * announces. With an unset line it opens the location dialog. Otherwise it appends the attachment,
 * bumps revision and starts a background save. The pending state is cleared synchronously, before
 * that save finishes.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.a11ynotes.data.NoteViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddAttachmentAction(
    private val announce: (String) -> Unit,
    private val scope: CoroutineScope,
    private val renameText: MutableState<String>,
    private val pendingName: MutableState<String>,
    private val showAddNameDialog: MutableState<Boolean>,
    private val pendingUri: MutableState<String?>,
    private val addAfterLine: MutableState<Int>,
    private val attachments: MutableState<List<NoteAttachment>>,
    private val revision: MutableIntState,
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
    private val afterLineText: MutableState<String>,
    private val showLocationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The name is stored before branching, so the location-dialog branch keeps the typed name
        // for the next confirm.
        setPendingName(pendingName, getRenameText(renameText).trim())
        setShowAddNameDialog(showAddNameDialog, false)
        val uri = getPendingUri(pendingUri)
        val line = getAddAfterLine(addAfterLine)
        when {
            uri == null -> {
                announce("没选中文件")
            }
            // -2 means "append at the end"; any other negative value still needs a line number
            line < 0 && line != -2 -> {
                // pendingUri and addAfterLine are left as they are, so this action can run again
                // once a line is chosen.
                setAfterLineText(afterLineText, "")
                setShowLocationDialog(showLocationDialog, true)
                announce("填行号，附件会挂在那一行下面，留空放最后")
            }
            else -> {
                val resolved = if (line == -2) -1 else line
                // List plus returns a new list, so the state value itself changes and observers
                // see the new attachment.
                setAttachments(attachments, getAttachments(attachments) + NoteAttachment(uri, getPendingName(pendingName), resolved))
                setRevision(revision, getRevision(revision) + 1)
                // uri and resolved are locals captured here, so the resets below do not change
                // what the coroutine announces.
                scope.launch {
                    // A failed save is not rethrown. It keeps currentId and savedAt and is
                    // announced instead of the added message.
                    val id = runCatching {
                        // unlockAt is read inside runCatching, when the coroutine runs, not when
                        // the action was invoked.
                        val unlockAtValue = getUnlockAt(unlockAt)
                        vm.save(
                            noteForSave(
                                encryptedNote = encryptedNote,
                                sessionPassword = sessionPassword,
                                cipherText = cipherText,
                                content = content,
                                currentId = currentId,
                                title = title,
                                attachments = attachments,
                                sortOrder = sortOrder,
                                unlockAt = unlockAtValue
                            )
                        )
                    }.getOrElse { -1L }
                    // A save that returns -1 is treated the same as one that throws.
                    if (id == -1L) return@launch announce(SAVE_FAILED)
                    setCurrentId(currentId, id)
                    setSavedAt(savedAt, System.currentTimeMillis())
                    announce(if (resolved < 0) "${kindOf(uri)}附件已加在正文最后" else "${kindOf(uri)}附件已加在第 ${resolved + 1} 行下面")
                }
                setPendingUri(pendingUri, null)
                setPendingName(pendingName, "")
                // -1 is negative and not -2, so the next confirm opens the location dialog unless
                // a line is set first.
                setAddAfterLine(addAfterLine, -1)
            }
        }
    }
}
