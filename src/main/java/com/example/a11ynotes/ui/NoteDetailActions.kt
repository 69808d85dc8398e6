package com.example.a11ynotes.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.BackupManager
import com.example.a11ynotes.util.NoteKeyStore
import com.example.a11ynotes.util.formatDateTime
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cancel editing. For an unsaved draft there is nothing to fall back to, so we leave edit mode;
 * otherwise reload the note and switch back to view mode.
 */
internal fun cancelEdit(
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
    sessionPassword: MutableState<String?>,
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
                        val plain = withContext(Dispatchers.IO) { decryptNotePlainText(note, pwd) }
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
internal fun deleteNote(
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
        // The name is the title made safe for a file name, so "Shopping" gives "Shopping.tst"
        // holding "Shopping\n\n<body>\n", "a/b" gives "a_b.tst", and a blank title falls back to a
        // default name.
        val filename = "${BackupManager.safeName(noteTitle)}.tst"

        val ok = withContext(Dispatchers.IO) { shareTstFileOk(ctx, filename, plain) }
        if (!ok) {
            announce("写文件失败")
        } else {
            withContext(Dispatchers.IO) { shareTstCache(ctx, filename, plain) }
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
internal fun shareNote(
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

/** 用密码解开正文，改回明文保存，并从 NoteKeyStore 移除这条笔记的记录 */
internal fun decryptThis(
    scope: CoroutineScope, announce: (String) -> Unit, ctx: Context,
    cipherText: MutableState<String>,
    content: MutableState<String>,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    vm: NoteViewModel,
    unlockAt: MutableState<Long?>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    password: String,
) {
    scope.launch {
        // The password check runs on the IO dispatcher. A null result means the password was
        // wrong, and no state has been touched yet.
        val plain = withContext(Dispatchers.IO) { decryptCipherText(password, cipherText, content) }
        if (plain == null) {
            announce("密码不对，没有解除加密")
            return@launch
        }
        // These writes must come before noteForSave, which reads the same states, so the saved
        // note carries the plain body and the cleared password and cipher text.
        setContent(content, plain)
        setEncryptedNote(encryptedNote, false)
        setSessionPassword(sessionPassword, null)
        setCipherText(cipherText, "")
        // Any exception from building or saving the note is caught and turned into -1L, which is
        // announced as a failure and leaves the current id as it was.
        val savedBack = runCatching {
            val unlock = getUnlockAt(unlockAt)
            vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, unlock))
        }.getOrElse { -1L }
        if (savedBack == -1L) return@launch announce(SAVE_FAILED)
        setCurrentId(currentId, savedBack)
        // The check above zero keeps any other non-positive id from reaching NoteKeyStore.remove.
        if (getCurrentId(currentId) > 0) NoteKeyStore.remove(ctx, getCurrentId(currentId))
        announce("已解除加密，改成明文保存")
    }
}

/** 封存：记下开封时间并播报 */
internal fun applyUnlock(
    announce: (String) -> Unit, pendingUnlockAt: MutableState<Long?>, target: Long,
) {
    setPendingUnlockAt(pendingUnlockAt, target)
    announce("已封存，${formatDateTime(target)} 开封信。到点前谁也打不开")
}

internal fun clearUnlock(
    announce: (String) -> Unit, pendingUnlockAt: MutableState<Long?>,
    unlockAt: MutableState<Long?>, revision: MutableIntState,
) {
    // This clears both the pending and the committed unlock time, while applyUnlock sets only the
    // pending one.
    setPendingUnlockAt(pendingUnlockAt, null)
    setUnlockAt(unlockAt, null)
    setRevision(revision, getRevision(revision) + 1)
    announce("已清除锁定")
}

/** 换浏览模式的提示 */
internal fun switchMode(
    announce: (String) -> Unit, modeName: MutableState<String>, newMode: BrowseMode, label: String,
) {
    // The enum name is stored, not the label, which is only spoken.
    setModeName(modeName, newMode.name)
    announce("已切换到$label")
}

/** 把这一节正文载进编辑框，准备改它 */
internal fun openUnitEditor(
    editSpan: MutableState<IntRange?>,
    content: MutableState<String>,
    editUnitText: MutableState<String>,
    span: IntRange,
) {
    setEditSpan(editSpan, span)
    // IntRange.last is inclusive, so +1 makes the end exclusive. The end is capped to the content
    // length, so with 7 characters, span 4..9 reads substring(4, 7).
    val part = getContent(content).substring(span.first, (span.last + 1).coerceAtMost(getContent(content).length))
    setEditUnitText(editUnitText, part)
}

/** 改完单元后写回正文，并且保存 */
internal fun applyUnitEdit(
    scope: CoroutineScope,
    content: MutableState<String>,
    editUnitText: MutableState<String>,
    editSpan: MutableState<IntRange?>,
    revision: MutableIntState,
    announce: (String) -> Unit,
    vm: NoteViewModel,
    unlockAt: MutableState<Long?>,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    savedAt: MutableState<Long>,
    span: IntRange,
) {
    // A span from an older revision may start past the current content, so the start is clamped
    // into range.
    val safe = span.first.coerceIn(0, getContent(content).length)
    // The end is clamped to at least safe, so substring never gets a start past its end. For
    // example, with 10 characters, span 12..15 gives safe 10 and end 10, which appends the edited
    // text. Span 3..5 replaces characters 3 to 5.
    val end = (span.last + 1).coerceIn(safe, getContent(content).length)
    setContent(content, getContent(content).substring(0, safe) + getEditUnitText(editUnitText) + getContent(content).substring(end))
    setEditSpan(editSpan, null)
    setRevision(revision, getRevision(revision) + 1)
    scope.launch {
        val savedUnit = runCatching {
            val unlock = getUnlockAt(unlockAt)
            vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, unlock))
        }.getOrElse { -1L }
        // A failed save (-1L) keeps the current id and is announced.
        if (savedUnit == -1L) return@launch announce(SAVE_FAILED)
        setCurrentId(currentId, savedUnit)
        setSavedAt(savedAt, System.currentTimeMillis())
        announce("已保存")
    }
}

/** 按返回：正在编辑就保存后退出，否则做离开前的收尾 */
internal fun tryBack(
    editing: MutableState<Boolean>,
    onBack: () -> Unit,
    scope: CoroutineScope, needPassword: MutableState<Boolean>, title: MutableState<String>, content: MutableState<String>, attachments: MutableState<List<NoteAttachment>>, announce: (String) -> Unit,
    isNew: Boolean, pendingUnlockAt: MutableState<Long?>, unlockAt: MutableState<Long?>,
    vm: NoteViewModel, encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String>,
    currentId: MutableState<Long>,
    sortOrder: MutableState<Int>, savedAt: MutableState<Long>,
) {
    // Return after saveAndExit so the leave cleanup does not also run.
    if (getEditing(editing)) {
        saveAndExit(
            onBack = onBack, scope = scope, needPassword = needPassword,
            title = title, content = content,
            attachments = attachments, announce = announce,
            isNew = isNew, pendingUnlockAt = pendingUnlockAt, unlockAt = unlockAt,
            vm = vm, encryptedNote = encryptedNote, sessionPassword = sessionPassword,
            cipherText = cipherText, currentId = currentId,
            sortOrder = sortOrder,
        )
        return
    }
    exitBeforeLeave(
        onBack = onBack, scope = scope, needPassword = needPassword,
        pendingUnlockAt = pendingUnlockAt, unlockAt = unlockAt, vm = vm,
        encryptedNote = encryptedNote, sessionPassword = sessionPassword,
        cipherText = cipherText, content = content, currentId = currentId,
        title = title, attachments = attachments,
        sortOrder = sortOrder, savedAt = savedAt,
    )
}
