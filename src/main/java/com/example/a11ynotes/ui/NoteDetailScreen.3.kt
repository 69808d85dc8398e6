package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.formatDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saving a note and leaving the detail screen. Helpers used here, declared with the rest of the screen:
//   fun readUnlockAt(unlockAt: MutableState<Long?>): Long?
//   fun writeUnlockAt(unlockAt: MutableState<Long?>, value: Long?)
//   fun readPendingUnlockAt(pendingUnlockAt: MutableState<Long?>): Long?
//   fun readCurrentId(currentId: MutableState<Long>): Long
//   fun writeCurrentId(currentId: MutableState<Long>, value: Long)
//   fun writeSavedAt(savedAt: MutableState<Long>, value: Long)
//   fun readEncryptedNote(encryptedNote: MutableState<Boolean>): Boolean
//   fun readNeedPassword(needPassword: MutableState<Boolean>): Boolean
//   fun hasContent(title: MutableState<String>, content: MutableState<String>, attachments: MutableState<List<NoteAttachment>>): Boolean
private fun saveAndExit(
    onBack: () -> Unit,
    scope: CoroutineScope,
    needPassword: MutableState<Boolean>,
    title: MutableState<String>,
    content: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    announce: (String) -> Unit,
    isNew: Boolean,
    pendingUnlockAt: MutableState<Long?>,
    unlockAt: MutableState<Long?>,
    vm: NoteViewModel,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String?>,
    currentId: MutableState<Long>,
    sortOrder: MutableState<Int?>
) {
    // Locked note not yet unlocked: go back and store nothing.
    if (readNeedPassword(needPassword)) { onBack(); return }
    // No title, text or attachments: there is nothing to store.
    if (!hasContent(title, content, attachments)) { onBack(); return }
    scope.launch {
        // An unlock time picked in this session overrides the stored one; null means no lock.
        val target = readPendingUnlockAt(pendingUnlockAt) ?: readUnlockAt(unlockAt)
        // Any exception from save becomes -1, which the check below treats as a failed save.
        val saved = runCatching {
            vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, target))
        }.getOrDefault(-1L)
        writeCurrentId(currentId, saved)
        if (readCurrentId(currentId) < 0L) announce("存不进去，手机存储可能满了，清点空间再试")
        // Only a future time counts as locked; a past or null target adds no lock hint.
        val locked = target?.takeIf { it > System.currentTimeMillis() }
        val encHint = if (readEncryptedNote(encryptedNote)) "，正文仍以密文保存" else ""
        val lockHint = if (locked != null) "。这条笔记已锁定，${formatDateTime(locked)} 之后才能打开" else ""
        // New notes get a short announcement; existing notes add the cipher and lock hints.
        if (isNew) announce("新建完成")
        else announce("已保存$encHint$lockHint")
        onBack()
    }
}

/**
 * Stores nothing unless the pending unlock time differs from the stored one.
 */
private fun exitBeforeLeave(
    onBack: () -> Unit,
    scope: CoroutineScope,
    needPassword: MutableState<Boolean>,
    pendingUnlockAt: MutableState<Long?>,
    unlockAt: MutableState<Long?>,
    vm: NoteViewModel,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String?>,
    content: MutableState<String>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int?>,
    savedAt: MutableState<Long>
) {
    // 锁着没解开：原样不动退出
    if (readNeedPassword(needPassword)) { onBack(); return }
    val target = readPendingUnlockAt(pendingUnlockAt)
    // 只有锁定时间真的变了才 save
    val changed = target != readUnlockAt(unlockAt)
    if (changed) {
        scope.launch {
            // The stored unlock time is set before save runs.
            writeUnlockAt(unlockAt, target)
            val ok = runCatching {
                vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, target))
            }.getOrDefault(-1L)
            writeCurrentId(currentId, ok)
            writeSavedAt(savedAt, System.currentTimeMillis())
            onBack()
        }
    } else {
        // Lock time unchanged: go back without touching storage.
        onBack()
    }
}
