/*
 * Saves the note and then announces a result based on newName. run suspends, so it must be called
 * from a coroutine. It passes the shared state holders to noteForSave and hands the result to
 * vm.save. On success it stores the returned id in currentId and sets savedAt to the current time.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel

internal class RenameAttachmentSave(
    private val announce: (String) -> Unit,
    private val newName: String,
    private val vm: NoteViewModel,
    private val unlockAt: MutableState<Long?>,
    private val encryptedNote: MutableState<Boolean>,
    private val sessionPassword: MutableState<String?>,
    private val cipherText: MutableState<String>,
    private val content: MutableState<String>,
    private val currentId: MutableState<Long>,
    private val title: MutableState<String>,
    private val attachments: MutableState<List<NoteAttachment>>,
    private val sortOrder: MutableState<Int>,
    private val savedAt: MutableState<Long>,
) {
    suspend fun run() {
        // runCatching also maps an exception from save to the -1 failure value below.
        val id = runCatching {
            vm.save(
                noteForSave(
                    encryptedNote, sessionPassword, cipherText, content,
                    currentId, title, attachments, sortOrder, unlockAt.value,
                ),
            )
        }
        // On failure (-1) currentId and savedAt keep their values and the failure is announced.
        val saved = id.getOrDefault(-1L)
        if (saved == -1L) return announce(SAVE_FAILED)
        currentId.value = saved
        savedAt.value = System.currentTimeMillis()
        // A blank name such as "  " selects the first message, and any other value is inserted
        // into the second.
        announce(if (newName.isBlank()) "附件名称已清空" else "附件名称改成 $newName")
    }
}
