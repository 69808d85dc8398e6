package com.example.a11ynotes.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.a11ynotes.data.NoteViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cancel editing. For an unsaved draft there is nothing to fall back to, so we leave edit mode;
 * otherwise reload the note and switch back to view mode.
 */
private fun cancelEdit(
    scope: CoroutineScope,
    currentId: MutableState<Long>,
    editing: MutableState<Boolean>,
    vm: NoteViewModel,
    announce: (String) -> Unit,
    onBack: () -> Unit,
    title: MutableState<String>,
    unlockAt: MutableState<Long?>,
    pendingUnlockAt: MutableState<Long?>,
    attachments: MutableState<List<NoteAttachment>>,
    encryptedNote: MutableState<Boolean>,
    sortOrder: MutableState<Int>,
    cipherText: MutableState<String>,
    sessionPassword: MutableState<String>,
    content: MutableState<String>
) {
    val id = getCurrentId(currentId)
    if (id <= 0L) {
        // An unsaved draft is not reloaded, so its title and body stay as typed.
        setEditing(editing, false)
    } else {
        scope.launch {
            val note = vm.load(id)
            if (note == null) {
                // Deleted while editing: the draft is discarded and the user is told the note is gone.
                announce("这条笔记已经不在了")
                onBack()
            } else {
                setTitle(title, note.title)
                setUnlockAt(unlockAt, note.unlockAt)
                // Any unlock time chosen while editing is dropped.
                setPendingUnlockAt(pendingUnlockAt, null)
                setAttachments(attachments, parseAttachments(note.attachments))
                setEncryptedNote(encryptedNote, note.encrypted)
                setSortOrder(sortOrder, note.sortOrder)
                // Encrypted notes keep the ciphertext and re-decrypt into the visible field so view
                // mode still shows plaintext.
                if (!note.encrypted) {
                    setCipherText(cipherText, "")
                    setContent(content, note.content)
                    setEditing(editing, false)
                    announce("已取消编辑，退回查看")
                } else {
                    setCipherText(cipherText, note.content)
                    val pwd = getSessionPassword(sessionPassword)
                    // Without a session password the ciphertext is kept but nothing is shown, so
                    // view mode opens with an empty body.
                    if (pwd.isNullOrBlank()) {
                        setContent(content, "")
                    } else {
                        // Decryption runs on the IO dispatcher, and a null result (wrong password
                        // or bad data) leaves the visible field empty rather than failing.
                        val plain = withContext(Dispatchers.IO) { decryptNote(note, pwd) }
                        setContent(content, plain ?: "")
                    }
                    setEditing(editing, false)
                    announce("已取消编辑，退回查看")
                }
            }
        }
    }
}

/** Deletes the saved note, announces the result and navigates back. */
private fun deleteNote(
    announce: (String) -> Unit,
    onBack: () -> Unit,
    scope: CoroutineScope,
    currentId: MutableState<Long>,
    vm: NoteViewModel
) {
    if (getCurrentId(currentId) <= 0L) {
        // Nothing saved yet — deleting a fresh draft is just leaving.
        announce("这条笔记还没保存，不用删除")
        onBack()
    } else {
        // The id is read before launching, so the delete targets the note open at tap time even if
        // currentId changes meanwhile.
        val id = getCurrentId(currentId)
        scope.launch {
            vm.delete(id)
            announce("已删除笔记")
            onBack()
        }
    }
}

/**
 * Share the note as a .tst file holding the title, a blank line and the body. The file is staged
 * in cacheDir/share and handed out over a read-only FileProvider grant.
 */
private fun shareTstFile(
    scope: CoroutineScope,
    announce: (String) -> Unit,
    ctx: Context,
    noteTitle: String,
    body: String
) {
    scope.launch {
        // File content. Unix newlines, no BOM.
        val plain = buildString {
            append(noteTitle.ifBlank { "无标题" })
            append("\n\n")
            append(body)
            append("\n")
        }
        // The name is the title as typed, so "Shopping" gives "Shopping.tst" holding
        // "Shopping\n\n<body>\n", and a blank title falls back to a default name.
        val filename = "${noteTitle.ifBlank { "笔记" }}.tst"

        val ok = withContext(Dispatchers.IO) { writeShareFile(ctx, filename, plain) }
        if (!ok) {
            announce("写文件失败")
        } else {
            withContext(Dispatchers.IO) { stageShareFile(ctx, filename, plain) }
            val file = File(File(ctx.cacheDir, "share"), filename)
            // The authority must match the provider declared for this package, and the file must
            // lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            val uri: Uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", file
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, filename)
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                ctx.startActivity(Intent.createChooser(send, "分享"))
            } catch (e: Exception) {
                announce("没有能接收文件的应用")
            }
        }
    }
}

/**
 * Share the current note as a .tst file. Uses decrypted plaintext.
 */
private fun shareNote(
    announce: (String) -> Unit,
    title: MutableState<String>,
    content: MutableState<String>,
    scope: CoroutineScope,
    ctx: Context
) {
    // A blank title alone does not block sharing, since the file then gets a placeholder heading.
    if (getTitle(title).isBlank() && getContent(content).isBlank()) {
        announce("这条笔记是空的，没什么可分享")
    } else {
        shareTstFile(scope, announce, ctx, getTitle(title), getContent(content))
    }
}
