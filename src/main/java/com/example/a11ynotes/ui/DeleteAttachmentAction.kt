/*
 * Deletes the attachment selected in the attachment menu, removes its local copy, and then saves
 * the note in a coroutine. The state holders are updated synchronously first: the menu closes, the
 * list is filtered, the selection is reset and revision is bumped. Only after that is the save
 * launched, so the note it builds already lacks the removed attachment.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.deleteLocalAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAttachmentAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val showAttachmentMenu: MutableState<Boolean>,
    private val menuAttachmentIndex: MutableState<Int>,
    private val attachments: MutableState<List<NoteAttachment>>,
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
        showAttachmentMenu.value = false
        val idx = menuAttachmentIndex.value
        // getOrNull lets a stale or -1 index delete no file, and filterIndexed then keeps every
        // item, but the save below still runs.
        val removed = attachments.value.getOrNull(idx)
        if (removed != null) context.deleteLocalAttachment(removed.uri)
        attachments.value = attachments.value.filterIndexed { i, _ -> i != idx }
        menuAttachmentIndex.value = -1
        revision.intValue++
        scope.launch {
            // A failed save (-1) keeps currentId and savedAt and is announced.
            val id = runCatching {
                vm.save(
                    noteForSave(
                        encryptedNote, sessionPassword, cipherText, content,
                        currentId, title, attachments, sortOrder, unlockAt.value,
                    ),
                )
            }
            // runCatching turns a thrown exception into -1 as well, so a throwing save and a
            // returned -1 both take the failure branch.
            val saved = id.getOrDefault(-1L)
            if (saved == -1L) return@launch announce(SAVE_FAILED)
            currentId.value = saved
            savedAt.value = System.currentTimeMillis()
            announce("附件已移出，本地副本也删了")
        }
    }
}
