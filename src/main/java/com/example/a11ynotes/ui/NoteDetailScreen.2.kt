package com.example.a11ynotes.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.TstCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Builds the entity to store. An encrypted note without a session password keeps its existing cipher text.
private suspend fun noteForSave(
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String?>,
    content: MutableState<String>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    unlockAt: Long?,
): NoteEntity {
    val text = if (encryptedNote.value) {
        val password = sessionPassword.value
        if (password.isNullOrBlank()) {
            cipherText.value
        } else {
            // Encryption runs on the IO dispatcher, off the launching coroutine's thread.
            withContext(Dispatchers.IO) {
                // NO_WRAP keeps the Base64 text on one line with no newlines.
                Base64.encodeToString(TstCrypto.encrypt(content.value, password), Base64.NO_WRAP)
            }
        }
    } else {
        content.value
    }
    // Only the first attachment fills the single attachment fields, while the full list is encoded
    // separately. createdAt is set to now on every save.
    return NoteEntity(
        id = currentId.value,
        title = title.value,
        content = text!!,
        unlockAt = unlockAt,
        attachmentUri = attachments.value.firstOrNull()?.uri,
        attachmentName = attachments.value.firstOrNull()?.name,
        encrypted = encryptedNote.value,
        sortOrder = sortOrder.value,
        attachmentList = encodeAttachments(attachments.value),
        createdAt = System.currentTimeMillis(),
    )
}

/**
 * Whitespace-only text counts as empty, but one attachment alone is enough to save.
 */
private fun hasContent(
    title: MutableState<String>,
    content: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
): Boolean =
    title.value.isNotBlank() || content.value.isNotBlank() || attachments.value.isNotEmpty()

private fun saveNow(
    announce: (String) -> Unit,
    scope: CoroutineScope,
    title: MutableState<String>,
    content: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    currentId: MutableState<Long>,
    pendingUnlockAt: MutableState<Long?>,
    unlockAt: MutableState<Long?>,
    vm: NoteViewModel,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String?>,
    sortOrder: MutableState<Int>,
    savedAt: MutableState<Long>,
    onDone: ((Long) -> Unit)? = null,
) {
    if (!hasContent(title, content, attachments)) {
        announce("还没有内容可保存")
        // onDone still runs with the unchanged id even though nothing is written.
        onDone?.invoke(currentId.value)
        return
    }
    scope.launch {
        // A pending unlock time, when set, replaces the stored one.
        val effectiveUnlockAt = pendingUnlockAt.value ?: unlockAt.value
        // Any throwable, including from encryption or the null check above, becomes -1, the same
        // as a negative id returned by save.
        val id = try {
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
                    unlockAt = effectiveUnlockAt,
                )
            )
        } catch (_: Throwable) {
            -1L
        }
        // On failure, onDone is not called and currentId stays unchanged.
        if (id < 0L) {
            announce("存不进去，手机存储可能满了，清点空间再试")
        } else {
            currentId.value = id
            savedAt.value = System.currentTimeMillis()
            announce("已保存")
            onDone?.invoke(currentId.value)
        }
    }
}

private fun copyNote(
    announce: (String) -> Unit,
    ctx: Context,
    content: MutableState<String>,
) {
    val text = content.value.trim()
    if (text.isEmpty()) {
        announce("这条笔记是空的，没什么可复制的")
        return
    }
    // getSystemService can return null, so that case is checked.
    val cm: ClipboardManager? = ctx.getSystemService(ClipboardManager::class.java)
    if (cm == null) {
        announce("复制不了，系统没给剪贴板")
        return
    }
    cm.setPrimaryClip(ClipData.newPlainText("笔记", text))
    announce("已复制全文")
}
