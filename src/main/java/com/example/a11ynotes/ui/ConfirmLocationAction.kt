/*
 * Confirms the attachment location dialog. It turns the typed line number into an afterLine value,
 * then either moves the attachment at relocateIndex or appends the pending one from pendingUri,
 * and announces where it went. It then bumps revision and saves the note in a coroutine through
 * saveNoteAndStamp. Finally it closes the dialog and clears the pending fields without waiting for
 * the save.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.a11ynotes.data.NoteViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmLocationAction(private val announce: (String) -> Unit, private val scope: CoroutineScope, private val afterLineText: MutableState<String>, private val relocateIndex: MutableState<Int>, private val attachments: MutableState<List<NoteAttachment>>, private val pendingUri: MutableState<String?>, private val pendingName: MutableState<String>, private val revision: MutableIntState, private val vm: NoteViewModel, private val unlockAt: MutableState<Long?>, private val encryptedNote: MutableState<Boolean>, private val sessionPassword: MutableState<String?>, private val cipherText: MutableState<String>, private val content: MutableState<String>, private val currentId: MutableState<Long>, private val title: MutableState<String>, private val sortOrder: MutableState<Int>, private val savedAt: MutableState<Long>, private val showLocationDialog: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        // 输入的行号从 1 开始，-1 表示放在正文最后
        val afterLine = afterLineText.value.trim().toIntOrNull()?.takeIf { it > 0 }?.minus(1) ?: -1
        val where = if (afterLine < 0) "正文最后" else "第 ${afterLine + 1} 行后面"
        val idx = relocateIndex.value
        // A valid index means an existing attachment is being moved; any other value, such as -1,
        // means a new attachment is being added.
        if (idx in attachments.value.indices) {
            // A new list is assigned rather than the old one mutated, so the MutableState sees a
            // changed value.
            attachments.value = attachments.value.toMutableList().also { it[idx] = it[idx].copy(afterLine = afterLine) }
            announce("这一段挪到$where")
        } else {
            // With no pending URI nothing is added or announced, yet the revision bump, the save
            // and the reset below still run.
            pendingUri.value?.let {
                attachments.value = attachments.value + NoteAttachment(it, pendingName.value, afterLine)
                val nameDesc = if (pendingName.value.isBlank()) "" else "：${pendingName.value}"
                announce("附件${nameDesc}已加在$where")
            }
        }
        // This is incremented on every confirmation, even when nothing was added.
        revision.intValue++
        scope.launch {
            saveNoteAndStamp(vm, unlockAt, encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, savedAt)
        }
        // The reset runs right after launch, and -1 marks that no relocation is in progress.
        showLocationDialog.value = false
        pendingUri.value = null
        pendingName.value = ""
        afterLineText.value = ""
        relocateIndex.value = -1
    }
}
