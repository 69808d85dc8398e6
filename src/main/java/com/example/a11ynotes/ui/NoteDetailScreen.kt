/*
 * Runs the note detail screen: opening a note, browsing it by unit, editing, saving, sealing it
 * until a later time, password encryption and attachments, with each outcome spoken through
 * announce. Its state lives in file-level MutableState objects that persist across calls, so
 * openNote clears them before it loads anything from the view model. Composables read these states
 * and pass them to plain helpers, which launch coroutines on the screen's scope, build an entity
 * with noteForSave and call vm.save, treating a negative id or a thrown error as failure. In view
 * mode the body is split into character ranges by browse mode, and attachments are placed between
 * those ranges.
 */
package com.example.a11ynotes.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.example.a11ynotes.util.attachmentDisplayName
import com.example.a11ynotes.util.isLocked
import com.example.a11ynotes.util.remainingMs
import com.example.a11ynotes.util.remainingText
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.NoteKeyStore
import com.example.a11ynotes.util.TstCrypto
import com.example.a11ynotes.util.formatDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Title text of the open note. Like every state below, it is a file-level object that outlives the
 * composable, so openNote has to reset it.
 */
private val title = TitleState

/**
 * Plain body text. For an encrypted note it holds decrypted text only once a password is known;
 * until then it stays empty and cipherText holds the stored form.
 */
private val content = DefaultContentState()

/**
 * Stored seal time in epoch milliseconds, or null when the note is not sealed. It is compared
 * against System.currentTimeMillis().
 */
private val unlockAt = UnlockAtState

/**
 * Seal time picked in the dialog. Every save path prefers it over unlockAt, so a new choice is
 * written even before unlockAt changes.
 */
private val pendingUnlockAt = DefaultPendingUnlockAt()

/**
 * Attachments in stored order. View items, the long-press menu and the rename and relocate flows
 * all refer to entries by index in this list.
 */
private val attachments = mutableStateOf<List<NoteAttachment>>(emptyList())

/**
 * Name of the current BrowseMode. It is read back with BrowseMode.valueOf, so it must hold an
 * exact constant name. openNote does not reset it, so the browse mode carries over from note to
 * note.
 */
private val modeName = DefaultModeName()

/**
 * Id of the note being shown. 0 means it is not stored yet, and each successful save replaces it
 * with the id that vm.save returns.
 */
private val currentId = mutableStateOf(0L)

/**
 * Sort position copied from the loaded note and written back unchanged on every save.
 */
private val sortOrder = SortOrderState

/**
 * True while the whole-note text fields are shown. openNote sets it only for new notes.
 */
private val editing = mutableStateOf(false)

/**
 * Part of the remember key in NoteViewBody. Bumping it forces the item list to be rebuilt even
 * when content and attachments compare equal.
 */
private val revision = mutableIntStateOf(0)

/**
 * Time of the last successful save, or the loaded note's updatedAt. A value of 0 hides the "last
 * saved" line.
 */
private val savedAt = mutableStateOf(0L)

/**
 * Clock reading taken in openNote and used for the seal check there.
 */
private val now = mutableStateOf(System.currentTimeMillis())

// Encryption states
private val encryptedNote = mutableStateOf(false)

/**
 * Stored Base64 cipher text of an encrypted note. noteForSave writes it back as is whenever no
 * session password is known.
 */
private val cipherText = mutableStateOf("")

/**
 * Password that opened or encrypted this note in this session. While it is null, the body cannot
 * be re-encrypted, so saves keep cipherText.
 */
private val sessionPassword = mutableStateOf<String?>(null)

/**
 * True while an encrypted note is still locked. The body area then shows only PasswordPanel, and
 * the edit actions are hidden.
 */
private val needPassword = mutableStateOf(false)

private val pwdInput = mutableStateOf("")

/**
 * Guards unlockNote against running twice at once, and disables the unlock button while it is set.
 */
private val decrypting = mutableStateOf(false)

/**
 * Character range of the unit being edited in the dialog. A non-null value is what opens that
 * dialog.
 */
private val editSpan = mutableStateOf<IntRange?>(null)

private val editUnitText = mutableStateOf("")

private val showUnlockMenu = mutableStateOf(false)

private val showPwdDialog = mutableStateOf(false)

/**
 * True when the password dialog encrypts and false when it removes encryption. The second,
 * matching entry is checked only in encrypt mode.
 */
private val pwdEncryptMode = mutableStateOf(true)

private val pwd1 = mutableStateOf("")

private val pwd2 = mutableStateOf("")

/**
 * Raw duration text typed in the seal dialog, parsed by parseDuration.
 */
private val durationText = mutableStateOf("")

// Rename, Relocate, dialogs
private val showRenameDialog = mutableStateOf(false)

private val showAttachmentMenu = mutableStateOf(false)

private val showAddNameDialog = mutableStateOf(false)

private val showLocationDialog = mutableStateOf(false)

/**
 * Uri of a picked file that still waits for a name and a position before it joins attachments.
 */
private val pendingUri = mutableStateOf<String?>(null)

private val pendingName = mutableStateOf("")

private val afterLineText = mutableStateOf("")

/**
 * Index into attachments of the item whose long-press menu is open. -1 means none, and getOrNull
 * then yields null, which hides the menu.
 */
private val menuAttachmentIndex = mutableStateOf(-1)

/**
 * Line index under which a newly picked file is placed. It is -1 when the file is added from the
 * More menu, which puts it after the last line.
 */
private val addAfterLine = mutableStateOf(0)

/**
 * Index of the attachment being renamed; -1 when none.
 */
private val renameIndex = mutableStateOf(-1)

/**
 * Index of the attachment being moved; -1 when none.
 */
private val relocateIndex = mutableStateOf(-1)

private val renameText = mutableStateOf("")

private val showMoreMenu = mutableStateOf(false)

private val showDeleteDialog = mutableStateOf(false)

/** Said whenever a save of the note fails (vm.save gave -1). */
internal const val SAVE_FAILED = "存不进去，手机存储可能满了，清点空间再试"

// Builds the entity to store. An encrypted note without a session password keeps its existing cipher text.
internal suspend fun noteForSave(
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String>,
    content: MutableState<String>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    unlockAt: Long?,
): NoteEntity {
    // With a session password, the current plain text is encrypted on the IO dispatcher and stored
    // as single-line Base64 (NO_WRAP), so the stored body has no line breaks.
    val text = if (encryptedNote.value) {
        val password = sessionPassword.value
        if (password.isNullOrBlank()) {
            cipherText.value
        } else {
            withContext(Dispatchers.IO) {
                Base64.encodeToString(TstCrypto.encrypt(content.value, password), Base64.NO_WRAP)
            }
        }
    } else {
        content.value
    }
    // Only the first attachment fills the single attachment fields, while the full list is encoded
    // separately. updatedAt is set to now on every save.
    return NoteEntity(
        id = currentId.value,
        title = title.value,
        content = text!!,
        unlockAt = unlockAt,
        attachmentUri = attachments.value.firstOrNull()?.uri,
        attachmentName = attachments.value.firstOrNull()?.name,
        encrypted = encryptedNote.value,
        sortOrder = sortOrder.value,
        attachments = encodeAttachments(attachments.value),
        updatedAt = System.currentTimeMillis(),
    )
}

/**
 * A note counts as non-empty if the title or body has a non-blank character or any attachment
 * exists. For example, a title of only spaces with an empty body and no attachments is empty.
 */
internal fun hasContent(
    title: MutableState<String>,
    content: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
): Boolean =
    title.value.isNotBlank() || content.value.isNotBlank() || attachments.value.isNotEmpty()

/**
 * Saves without leaving the screen. An empty note is not stored, but onDone still runs with the
 * current id. On success, currentId takes the returned id, savedAt is stamped and onDone runs. A
 * thrown error or negative id is announced as SAVE_FAILED, and onDone is then skipped.
 */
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
    cipherText: MutableState<String>,
    sortOrder: MutableState<Int>,
    savedAt: MutableState<Long>,
    onDone: ((Long) -> Unit)? = null,
) {
    if (!hasContent(title, content, attachments)) {
        announce("还没有内容可保存")
        onDone?.invoke(currentId.value)
        return
    }
    scope.launch {
        // The pending seal choice wins over the stored one. For example, pending null with stored
        // T saves T.
        val effectiveUnlockAt = pendingUnlockAt.value ?: unlockAt.value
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
        if (id < 0L) {
            announce(SAVE_FAILED)
        } else {
            // A new note goes from id 0 to its stored id here, so the next save updates that note
            // instead of inserting another.
            currentId.value = id
            savedAt.value = System.currentTimeMillis()
            announce("已保存")
            onDone?.invoke(currentId.value)
        }
    }
}

/**
 * Copies the trimmed body, without the title, as plain text. An empty body or a missing clipboard
 * service is announced and nothing is copied.
 */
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
    val cm: ClipboardManager? = ctx.getSystemService(ClipboardManager::class.java)
    if (cm == null) {
        announce("复制不了，系统没给剪贴板")
        return
    }
    cm.setPrimaryClip(ClipData.newPlainText("笔记", text))
    announce("已复制全文")
}

// Saving a note and leaving the detail screen.
internal fun saveAndExit(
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
    cipherText: MutableState<String>,
    currentId: MutableState<Long>,
    sortOrder: MutableState<Int>
) {
    // A note still locked by its password is left without saving.
    if (readNeedPassword(needPassword)) { onBack(); return }
    // An empty note is dropped instead of stored, so a new blank note never gets a row on this
    // path.
    if (!hasContent(title, content, attachments)) { onBack(); return }
    scope.launch {
        val target = readPendingUnlockAt(pendingUnlockAt) ?: getUnlockAt(unlockAt)
        // Any exception from save becomes -1, which keeps currentId and is announced as a failed
        // save.
        val saved = runCatching {
            vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, target))
        }.getOrDefault(-1L)
        if (saved < 0L) return@launch announce(SAVE_FAILED)
        setCurrentId(currentId, saved)
        // locked holds the seal time only while it is still in the future, so an already passed
        // seal adds no hint.
        val locked = target?.takeIf { it > System.currentTimeMillis() }
        val encHint = if (readEncryptedNote(encryptedNote)) "，正文仍以密文保存" else ""
        val lockHint = if (locked != null) "。这条笔记已锁定，${formatDateTime(locked)} 之后才能打开" else ""
        // A new note gets only the short confirmation, without the cipher or seal hints.
        if (isNew) announce("新建完成")
        else announce("已保存$encHint$lockHint")
        onBack()
    }
}

/**
 * Leave path that writes only when the pending seal time differs from the stored one. When they
 * match, onBack runs at once without saving.
 */
internal fun exitBeforeLeave(
    onBack: () -> Unit,
    scope: CoroutineScope,
    needPassword: MutableState<Boolean>,
    pendingUnlockAt: MutableState<Long?>,
    unlockAt: MutableState<Long?>,
    vm: NoteViewModel,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String>,
    content: MutableState<String>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    savedAt: MutableState<Long>
) {
    // 锁着没解开：原样不动退出
    if (readNeedPassword(needPassword)) { onBack(); return }
    val target = readPendingUnlockAt(pendingUnlockAt)
    // 只有锁定时间真的变了才 save
    val changed = target != getUnlockAt(unlockAt)
    if (changed) {
        scope.launch {
            // unlockAt is set to the target before saving, so the state matches what gets written.
            setUnlockAt(unlockAt, target)
            val ok = runCatching {
                vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, target))
            }.getOrDefault(-1L)
            // A failed save (-1) leaves currentId as it was.
            if (ok != -1L) setCurrentId(currentId, ok)
            // savedAt is stamped and onBack runs whether or not the save succeeded.
            setSavedAt(savedAt, System.currentTimeMillis())
            onBack()
        }
    } else {
        onBack()
    }
}

/* ---------- 解密整篇笔记正文 ---------- */
private fun unlockNote(
    announce: (String) -> Unit,
    scope: CoroutineScope,
    pwdInputState: MutableState<String>,
    decrypting: MutableState<Boolean>,
    cipherText: MutableState<String>,
    content: MutableState<String>,
    sessionPassword: MutableState<String?>,
    needPassword: MutableState<Boolean>
) {
    // The password is read once here, so the coroutine uses this value even if the field changes
    // meanwhile.
    val pwdInput = pwdInputState.value
    if (pwdInput.isBlank()) { announce("请先输入密码"); return }
    // Taps are ignored while a decrypt is already running.
    if (decrypting.value) return
    decrypting.value = true
    scope.launch {
        // Both steps run on the IO dispatcher. A null plain text counts as a wrong password, and
        // the note stays locked.
        val raw = withContext(Dispatchers.IO) { unlockRaw(cipherText) }
        val plain = withContext(Dispatchers.IO) { unlockPlainText(raw, pwdInput) }
        decrypting.value = false
        if (plain == null) {
            announce("密码不对，正文打不开")
        } else {
            content.value = plain
            // Keeping the password as sessionPassword lets later saves re-encrypt the edited body
            // instead of falling back to the old cipher text.
            sessionPassword.value = pwdInput
            needPassword.value = false
            pwdInputState.value = ""
            announce("已解密，可以查看和编辑了")
        }
    }
}

/* ---------- 给（已解密的）笔记加密 ---------- */
private fun encryptThis(
    scope: CoroutineScope,
    announce: (String) -> Unit,
    ctx: Context,
    content: MutableState<String>,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String?>,
    cipherText: MutableState<String>,
    vm: NoteViewModel,
    unlockAt: MutableState<Long?>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    password: String,
) {
    scope.launch {
        // The cipher text is built first. If that gives null, no state changes.
        val stored = withContext(Dispatchers.IO) { encryptContentForStorage(password, content) }
        if (stored == null) { announce("加密失败，笔记没有改动"); return@launch }
        // The flag, password and cipher text are set before saving, so noteForSave takes its
        // encrypted branch and re-encrypts with this password.
        encryptedNote.value = true
        sessionPassword.value = password
        cipherText.value = stored

        // A failed save becomes -1, which keeps currentId and is announced.
        val id = runCatching { vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, unlockAt.value)) }.getOrDefault(-1L)
        if (id == -1L) return@launch announce(SAVE_FAILED)
        currentId.value = id
        // The password is remembered only for a stored note (positive id), so openNote can decrypt
        // it next time without asking.
        if (currentId.value > 0) NoteKeyStore.save(ctx, currentId.value, password)
        announce("已加密，正文以密文保存")
    }
}

// 解析 “2小时 / 30分钟 / 1天” 之类的自然语言时长 -> 毫秒。
// 没有单位时默认按分钟处理。
private fun parseDuration(raw: String): Long? {
    val text = raw.trim()
    if (text.isEmpty()) return null
    var total = 0L
    var matched = false
    // 数字 + 单位 的组合（支持 2小时30分钟 这种写法）。
    val regex = Regex("(\\d+)\\s*(年|个月|月|星期|周|天|日|小时|时|分钟|分|秒)")
    // Every number-unit pair is added up and any other text is ignored. For example, "2小时30分钟"
    // gives 2×3,600,000 + 30×60,000 = 9,000,000 ms.
    for (m in regex.findAll(text)) {
        val n = m.groupValues[1].toLongOrNull() ?: continue
        val unitMs = when (m.groupValues[2]) {
            "秒" -> 1000L
            "分" -> 60_000L
            "分钟" -> 60_000L
            "小时" -> 3_600_000L
            "时" -> 3_600_000L
            "天" -> 86_400_000L
            "日" -> 86_400_000L
            "星期" -> 7 * 86_400_000L
            "周" -> 7 * 86_400_000L
            "月" -> 30 * 86_400_000L
            "个月" -> 30 * 86_400_000L
            "年" -> 365 * 86_400_000L
            else -> 0L
        }
        total += n * unitMs
        matched = true
    }
    // This fallback runs only when no unit matched. Plain "45" gives 45×60,000 = 2,700,000 ms,
    // while "45abc" gives null.
    if (!matched) {
        // 没单位：尝试按“纯数字=分钟”解析，失败就放弃。
        val n = text.toLongOrNull() ?: return null
        total = n * 60_000L
    }
    // A zero total such as "0分钟" returns null, so the caller reports the duration as not
    // understood.
    return if (total > 0) total else null
}

// 序列化 / 反序列化附件列表：每行 uri \t label \t afterLine。
internal fun parseAttachments(raw: String): List<NoteAttachment> {
    // Lines with fewer than three tab fields, or with a blank uri, are dropped. A non-numeric
    // afterLine becomes -1, which buildViewItems places at the end. For example, "u\tPhoto\t2"
    // gives an attachment after line index 2.
    if (raw.isBlank()) return emptyList()
    return raw.split("\n").filter { it.isNotBlank() }.mapNotNull { line ->
        val p = line.split("\t")
        if (p.size >= 3 && p[0].isNotBlank()) {
            NoteAttachment(p[0], p[1], p[2].toIntOrNull() ?: -1)
        } else {
            null
        }
    }
}

/**
 * Joins one line per attachment with newlines, matching the split on "\n" in parseAttachments.
 */
private fun encodeAttachments(list: List<NoteAttachment>): String =
    list.joinToString("\n", transform = EncodeAttachmentLine)

// 把正文按浏览模式切片，并把附件插入到对应“行”之后；其余附件放在最后。
private fun buildViewItems(
    content: String,
    mode: BrowseMode,
    atts: List<NoteAttachment>
): List<ViewItem> {
    val items = mutableListOf<ViewItem>()
    val spans = unitSpans(content, mode)

    // An empty or blank body yields a single placeholder item with no span, which the view shows
    // as plain, non-editable text.
    if (spans.isEmpty()) {
        items.add(ViewItem("正文为空", null, -1))
    } else {
        // Each span becomes one text item. minOf keeps the substring end inside content.
        spans.forEachIndexed { i, r ->
            items.add(ViewItem(
                content.substring(r.first, minOf(r.last + 1, content.length)),
                r, -1
            ))
            // In line mode, an attachment follows the line whose index in the filtered list equals
            // its afterLine. Blank lines are not counted: in "a\n\nb", afterLine 1 means after
            // "b".
            if (mode == BrowseMode.LINE) {
                atts.forEachIndexed { ai, a ->
                    if (a.afterLine == i) items.add(ViewItem(null, null, ai))
                }
            }
        }
    }
    // 未对应具体行的附件（含非“按行”模式下）放在最后一行之后。
    atts.forEachIndexed { ai, a ->
        val inLine = mode == BrowseMode.LINE && a.afterLine >= 0 && a.afterLine < spans.size
        // Everything else is appended in list order: every attachment in the other modes, and in
        // line mode those whose afterLine is negative or past the last line.
        if (!inLine) items.add(ViewItem(null, null, ai))
    }
    return items
}

private fun unitName(mode: BrowseMode): String = when (mode) {
    BrowseMode.FULL -> "篇"
    BrowseMode.PARAGRAPH -> "段"
    BrowseMode.LINE -> "行"
    BrowseMode.SENTENCE -> "句"
}

// 按浏览模式把正文切成 IntRange 列表。
private fun unitSpans(text: String, mode: BrowseMode): List<IntRange> = when (mode) {
    // Full mode is one range over the whole text, including leading and trailing whitespace.
    BrowseMode.FULL -> if (text.isBlank()) emptyList() else listOf(0 until text.length)
    BrowseMode.PARAGRAPH -> paragraphSpans(text)
    BrowseMode.LINE -> lineSpans(text)
    BrowseMode.SENTENCE -> sentenceSpans(text)
}

/**
 * Splits on '\n' into ranges that exclude the newline and drops blank lines. For example,
 * "ab\n\ncd" gives 0..1 and 4..5.
 */
private fun lineSpans(text: String): List<IntRange> {
    if (text.isEmpty()) return emptyList()
    val lines = mutableListOf<IntRange>()
    var start = 0
    for (i in text.indices) {
        if (text[i] == '\n') {
            lines.add(start until i)
            start = i + 1
        }
    }
    // The text after the last newline is always added. A trailing newline makes it an empty range,
    // which the filter then removes.
    lines.add(start until text.length)
    return lines.filter { it.first <= it.last && text.substring(it.first, it.last + 1).isNotBlank() }
}

/**
 * Paragraphs are runs of non-blank lines separated by empty or whitespace-only lines. Each range
 * keeps its inner newlines: "a\nb\n\nc" gives 0..2 and 5..5.
 */
private fun paragraphSpans(text: String): List<IntRange> {
    if (text.isEmpty()) return emptyList()
    val out = mutableListOf<IntRange>()
    var paraStart = -1
    var paraEnd = -1
    var idx = 0
    while (true) {
        val nl = text.indexOf('\n', idx)
        val lineEnd = if (nl < 0) text.length else nl
        val line = text.substring(idx, lineEnd)
        if (line.isBlank()) {
            if (paraStart >= 0 && paraEnd >= paraStart) {
                out.add(paraStart..paraEnd)
                paraStart = -1
            }
        } else {
            if (paraStart < 0) paraStart = idx
            // paraEnd points at the last character of the line, just before its newline.
            paraEnd = lineEnd - 1
        }
        // The loop ends after handling the last line, whose end is the end of the text.
        if (nl < 0) break
        idx = nl + 1
    }
    // Flushes a final paragraph that has no blank line after it.
    if (paraStart >= 0 && paraEnd >= paraStart) out.add(paraStart..paraEnd)
    return out.filter { it.first <= it.last }
}

/**
 * Each range ends on and includes its mark: full-width 。！？；, ASCII ! ? ;, or a newline. An ASCII
 * period does not end a sentence. "Hi! Ok?" gives 0..2 and 3..6.
 */
private fun sentenceSpans(text: String): List<IntRange> {
    if (text.isEmpty()) return emptyList()
    val out = mutableListOf<IntRange>()
    val terms = "。！？!?；;\n"
    var start = 0
    for (i in text.indices) {
        if (terms.contains(text[i])) {
            if (text.substring(start, i).isNotBlank()) out.add(start..i)
            start = i + 1
        }
    }
    // Trailing text without a mark becomes the last sentence, ending at the end of the text.
    if (start < text.length && text.substring(start).isNotBlank()) out.add(start until text.length)
    return out.filter { it.first <= it.last }
}

private fun modeLabel(mode: BrowseMode): String = when (mode) {
    BrowseMode.FULL -> "全篇"
    BrowseMode.PARAGRAPH -> "按段"
    BrowseMode.LINE -> "按行"
    BrowseMode.SENTENCE -> "按句"
}

private fun splitParagraphs(text: String): List<String> =
    text.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotBlank() }

private fun splitSentences(text: String): List<String> =
    text.split(Regex("(?<=[。！？!?；;\\n])")).map { it.trim() }.filter { it.isNotBlank() }

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AttachmentLine(uri: String, label: String?, onOpen: () -> Unit, onLongPress: () -> Unit) {
    // Kind and name are spoken together as one text. A null or blank label reads as unnamed.
    val kind = kindOf(uri)
    val name = label?.takeIf { it.isNotBlank() } ?: "未命名"
    // A minimum height of 52dp keeps a large touch target. A tap opens the attachment, and a long
    // press opens its menu.
    Text(
        "$kind：$name",
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .padding(vertical = 14.dp)
    )
}

internal fun kindOf(uri: String): String {
    // Takes the text after the last dot and before any '?', lowercased. "Photo.JPG?x=1" gives
    // "jpg", an image. A uri with no dot gives "" and the generic label.
    val ext = uri.substringAfterLast('.', "").substringBefore('?').lowercase()
    return when (ext) {
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif" -> "图片"
        "mp3", "m4a", "aac", "wav", "ogg", "amr", "flac", "opus" -> "音频"
        "mp4", "mkv", "3gp", "webm", "mov", "avi" -> "视频"
        else -> "附件"
    }
}

/** 打开一条笔记：把它的各项载进本页状态；id 为 0 时是空白新笔记。封存未到期的不让看 */
private suspend fun openNote(ctx: Context, vm: NoteViewModel, noteId: Long, announce: (String) -> Unit, onBack: () -> Unit) {
    // Every per-note state is cleared first, because it survives from the previous note. modeName
    // and some dialog text fields keep their values.
    title.value = ""; content.value = ""; unlockAt.value = null; pendingUnlockAt.value = null
    // Negative ids are treated as 0, which means a new note.
    attachments.value = emptyList(); currentId.value = noteId.coerceAtLeast(0L); sortOrder.value = 0
    encryptedNote.value = false; cipherText.value = ""; sessionPassword.value = null
    needPassword.value = false; pwdInput.value = ""; decrypting.value = false; editSpan.value = null
    showUnlockMenu.value = false; showPwdDialog.value = false; showRenameDialog.value = false
    showAttachmentMenu.value = false; showAddNameDialog.value = false; showLocationDialog.value = false
    showMoreMenu.value = false; showDeleteDialog.value = false; pendingUri.value = null
    menuAttachmentIndex.value = -1; renameIndex.value = -1; relocateIndex.value = -1
    now.value = System.currentTimeMillis(); savedAt.value = 0L
    // A new note opens straight into the editor and loads nothing.
    editing.value = noteId <= 0L
    if (noteId <= 0L) return
    val note = vm.load(noteId)
    // A note that no longer exists is announced and the screen leaves.
    if (note == null) { announce("这条笔记已经不在了"); onBack(); return }
    // A note sealed until later is refused. The remaining time and opening time are announced, and
    // the screen leaves before loading the note's fields.
    if (note.isLocked(now.value)) {
        announce("已封存，还剩 ${remainingText(note.remainingMs(now.value))}，${formatDateTime(note.unlockAt!!)} 之后才能打开")
        onBack(); return
    }
    title.value = note.title
    unlockAt.value = note.unlockAt
    attachments.value = parseAttachments(note.attachments)
    sortOrder.value = note.sortOrder
    savedAt.value = note.updatedAt
    encryptedNote.value = note.encrypted
    if (!note.encrypted) {
        content.value = note.content
    } else {
        // Encrypted: the stored text is kept as cipher text and a remembered password is tried. If
        // there is none, or decryption gives null, needPassword brings up the password panel.
        cipherText.value = note.content
        // 记住过密码的直接解开，否则要用户输密码
        val pwd = NoteKeyStore.get(ctx, noteId)
        val plain = pwd?.let { withContext(Dispatchers.IO) { decryptNotePlainText(note, it) } }
        if (plain != null) { content.value = plain; sessionPassword.value = pwd } else needPassword.value = true
    }
    // Forces the view to rebuild even when the loaded content and attachments compare equal to the
    // previous state.
    revision.intValue++
}

/**
 * 笔记页。[noteId] 为 0 时新建一条；[announce] 给读屏播报；[onBack] 回到列表。
 * 看：按全篇 / 段 / 行 / 句浏览，点一节就改那一节；改：标题和正文整篇编辑。
 */
@Composable
fun NoteDetailScreen(vm: NoteViewModel, noteId: Long, announce: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val isNew = noteId <= 0L
    // Keyed by noteId, so the states are reloaded whenever a different note id arrives, and only
    // then.
    LaunchedEffect(noteId) { openNote(ctx, vm, noteId, announce, onBack) }
    // The same handler serves the system back gesture and the top button, so both take one path.
    val back = {
        tryBack(editing, onBack, scope, needPassword, title, content, attachments, announce, isNew, pendingUnlockAt,
            unlockAt, vm, encryptedNote, sessionPassword, cipherText, currentId, sortOrder, savedAt)
    }
    BackHandler(onBack = back)
    // A cancelled pick gives null. The suggested name drops only the last extension, so
    // "scan.page.pdf" becomes "scan.page".
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) announce("没选文件")
        else scope.launch {
            val suggest = attachmentDisplayName(ctx, uri).substringBeforeLast('.')
            pickLauncherCopy(announce, suggest, ctx, uri, pendingUri, renameText, showAddNameDialog)
        }
    }
    // Records the target line before launching the picker, since the flow after the pick reads
    // addAfterLine later.
    val pickAttachment = { line: Int ->
        addAfterLine.value = line
        picker.launch(arrayOf("*/*"))
    }
    // valueOf throws if modeName does not hold a BrowseMode constant name.
    val mode = BrowseMode.valueOf(modeName.value)
    // The seal line shows only while the effective seal time, pending first, is still in the
    // future.
    val sealedAt = (pendingUnlockAt.value ?: unlockAt.value)?.takeIf { it > System.currentTimeMillis() }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Text(if (editing.value) "保存并返回" else "返回") }
            Spacer(Modifier.weight(1f))
            // Save, cancel and edit are hidden while the note is locked by its password.
            if (!needPassword.value) {
                if (editing.value) {
                    TextButton(onClick = {
                        saveNow(announce, scope, title, content, attachments, currentId, pendingUnlockAt, unlockAt, vm,
                            encryptedNote, sessionPassword, cipherText, sortOrder, savedAt)
                    }) { Text("保存") }
                    TextButton(onClick = {
                        cancelEdit(scope, currentId, editing, vm, announce, onBack, title, unlockAt, pendingUnlockAt,
                            attachments, encryptedNote, sortOrder, cipherText, sessionPassword, content)
                    }) { Text("取消编辑") }
                } else {
                    // Switches to whole-note text fields. Edits to a single unit go through the
                    // dialog instead.
                    TextButton(onClick = { editing.value = true; announce("编辑整篇") }) { Text("编辑") }
                }
            }
            Box {
                TextButton(onClick = { showMoreMenu.value = true }) { Text("更多") }
                // The menu is anchored to the Box around the More button. Its visibility comes
                // from showMoreMenu.
                NoteMoreMenu(ctx, vm, scope, announce, pickAttachment)
            }
        }
        if (savedAt.value > 0L) {
            Text("上次保存 ${formatDateTime(savedAt.value)}", style = MaterialTheme.typography.bodySmall)
        }
        if (sealedAt != null) {
            Text("已封存，${formatDateTime(sealedAt)} 开封", style = MaterialTheme.typography.bodyMedium)
        }
        when {
            // The body area shows exactly one thing: the password panel first, then the editor,
            // else the unit view.
            needPassword.value -> PasswordPanel(scope, announce)
            editing.value -> {
                OutlinedTextField(
                    value = title.value, onValueChange = { title.value = it },
                    label = { Text("标题") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = content.value, onValueChange = { content.value = it },
                    label = { Text("正文") }, modifier = Modifier.fillMaxWidth().weight(1f),
                )
            }
            else -> NoteViewBody(ctx, mode, announce, pickAttachment)
        }
    }
    // Dialogs sit outside the Column and each appears according to its own state flag.
    NoteDetailDialogs(ctx, vm, scope, mode, announce, onBack)
}

/** 要密码才能看的加密笔记：输密码解开 */
@Composable
private fun PasswordPanel(scope: CoroutineScope, announce: (String) -> Unit) {
    Text("这条笔记加密了，输入密码才能看", style = MaterialTheme.typography.bodyLarge)
    PasswordField("密码", pwdInput.value) { pwdInput.value = it }
    // The click is ignored while decrypting, and the label changes so a screen reader hears the
    // progress.
    Button(
        onClick = { unlockNote(announce, scope, pwdInput, decrypting, cipherText, content, sessionPassword, needPassword) },
        enabled = !decrypting.value,
    ) { Text(if (decrypting.value) "正在解密…" else "解锁") }
}

/** 看笔记：标题、浏览粒度，再按粒度一节一节列出正文和附件 */
@Composable
private fun ColumnScope.NoteViewBody(ctx: Context, mode: BrowseMode, announce: (String) -> Unit, pickAttachment: (Int) -> Unit) {
    // The heading semantics let screen readers jump straight to the title. A blank title reads as
    // untitled.
    Text(
        title.value.ifBlank { "无标题" },
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.semantics { heading() }.padding(vertical = 6.dp),
    )
    Row {
        // The current mode is marked both by brackets in its label and by the selected semantics.
        BrowseMode.entries.forEach { m ->
            val label = modeLabel(m)
            TextButton(
                onClick = { switchMode(announce, modeName, m, label) },
                modifier = Modifier.semantics { selected = m == mode },
            ) { Text(if (m == mode) "[$label]" else label) }
        }
    }
    // revision 变了就重排（附件增删改）
    val items = remember(content.value, mode, attachments.value, revision.intValue) {
        // The items depend on content, mode, attachments and revision, which are the keys of the
        // remember block.
        buildViewItems(content.value, mode, attachments.value)
    }
    val unit = unitName(mode)
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(items.size) { i ->
            val item = items[i]
            // Text items have attachmentIndex -1, so getOrNull gives null and the when falls
            // through to the text branches.
            val att = attachments.value.getOrNull(item.attachmentIndex)
            when {
                att != null -> AttachmentLine(att.uri, att.name,
                    onOpen = { openAttachment(ctx, att, announce) },
                    onLongPress = {
                        menuAttachmentIndex.value = item.attachmentIndex
                        showAttachmentMenu.value = true
                    })
                // An item without a span is the empty-body placeholder. In line mode, onAddBelow
                // finds the line index again with lineSpans(...).indexOf, the same index
                // buildViewItems compares with afterLine.
                item.span == null -> Text(item.text ?: "", style = MaterialTheme.typography.bodyLarge)
                else -> UnitLine(item.text ?: "", unit,
                    onEdit = { openUnitEditor(editSpan, content, editUnitText, item.span) },
                    onAddBelow = if (mode == BrowseMode.LINE) {
                        { pickAttachment(lineSpans(content.value).indexOf(item.span)) }
                    } else null)
            }
        }
    }
}

/** 一节正文：点一下改这一节；按行浏览时长按在这一行下面加附件 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun UnitLine(text: String, unit: String, onEdit: () -> Unit, onAddBelow: (() -> Unit)?) {
    // onClickLabel and onLongClickLabel name the actions for screen readers. The long-press label
    // appears only when onAddBelow is set, which happens only in line mode.
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .combinedClickable(
                onClickLabel = "改这一$unit",
                onClick = onEdit,
                onLongClickLabel = if (onAddBelow != null) "在这一行下面加附件" else null,
                onLongClick = onAddBelow,
            )
            .padding(vertical = 10.dp),
    )
}

/** “更多”菜单：复制、分享、封存、加密、附件、删除 */
@Composable
private fun NoteMoreMenu(ctx: Context, vm: NoteViewModel, scope: CoroutineScope, announce: (String) -> Unit, pickAttachment: (Int) -> Unit) {
    // Every item closes the menu before it runs its action.
    val close = { showMoreMenu.value = false }
    DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = close) {
        DropdownMenuItem(text = { Text("复制全文") }, onClick = { close(); copyNote(announce, ctx, content) })
        DropdownMenuItem(text = { Text("分享为文件") }, onClick = { close(); shareNote(announce, title, content, scope, ctx) })
        // Attachments added from here get afterLine -1, so they appear after the last line.
        DropdownMenuItem(text = { Text("添加附件") }, onClick = { close(); pickAttachment(-1) })
        DropdownMenuItem(text = { Text("封存到以后") }, onClick = { close(); showUnlockMenu.value = true })
        // The encryption item is hidden while the note is locked, since this session has no
        // password.
        if (!needPassword.value) {
            // The dialog mode follows the current state: an unencrypted note is offered encryption
            // with the password entered twice, and an encrypted one is offered removal.
            DropdownMenuItem(text = { Text(if (encryptedNote.value) "解除加密" else "加密") }, onClick = {
                close()
                pwdEncryptMode.value = !encryptedNote.value
                pwd1.value = ""; pwd2.value = ""
                showPwdDialog.value = true
            })
        }
        DropdownMenuItem(text = { Text("删除笔记") }, onClick = { close(); showDeleteDialog.value = true })
    }
}

/** 本页的各个对话框，按状态显示 */
@Composable
private fun NoteDetailDialogs(ctx: Context, vm: NoteViewModel, scope: CoroutineScope, mode: BrowseMode, announce: (String) -> Unit, onBack: () -> Unit) {
    // span is captured here, so the confirmed edit replaces the range that was opened, even if
    // editSpan changes later.
    editSpan.value?.let { span ->
        InputDialog(
            title = "改这一${unitName(mode)}", label = "内容", value = editUnitText.value,
            onValueChange = { editUnitText.value = it }, confirmText = "保存",
            onConfirm = {
                applyUnitEdit(scope, content, editUnitText, editSpan, revision, announce, vm, unlockAt, encryptedNote,
                    sessionPassword, cipherText, currentId, title, attachments, sortOrder, savedAt, span)
            },
            dismissText = "取消", onDismiss = { editSpan.value = null }, singleLine = false,
        )
    }
    // Setting a duration seals the note from now. "解除封存" is offered only when a seal exists,
    // pending or stored.
    if (showUnlockMenu.value) {
        val reset = ResetUnlockAction(showUnlockMenu, durationText, announce, pendingUnlockAt, unlockAt, revision)
        InputDialog(
            title = "封存到以后", label = "多久后开封，如 2小时30分钟、3天", value = durationText.value,
            onValueChange = { durationText.value = it }, confirmText = "封存",
            onConfirm = {
                val ms = parseDuration(durationText.value)
                if (ms == null) announce("没看懂时长，写成 2小时、30分钟、3天 这样")
                else {
                    // With a valid duration the seal time is now plus that duration. For example,
                    // "3天" gives now + 259,200,000 ms.
                    showUnlockMenu.value = false
                    durationText.value = ""
                    applyUnlock(announce, pendingUnlockAt, System.currentTimeMillis() + ms)
                }
            },
            dismissText = "取消", onDismiss = { showUnlockMenu.value = false },
            extra = if (pendingUnlockAt.value != null || unlockAt.value != null) {
                { TextButton(onClick = reset) { Text("解除封存") } }
            } else null,
        )
    }
    if (showPwdDialog.value) {
        PasswordDialog(
            encryptMode = pwdEncryptMode.value,
            pwd1 = pwd1.value, onPwd1 = { pwd1.value = it },
            pwd2 = pwd2.value, onPwd2 = { pwd2.value = it },
            onConfirm = {
                val p = pwd1.value
                when {
                    // An empty password is refused in both modes.
                    p.isBlank() -> announce("请先输入密码")
                    // The second entry must match only when encrypting.
                    pwdEncryptMode.value && p != pwd2.value -> announce("两次密码不一样，再输一遍")
                    else -> {
                        // The fields are cleared before the work starts, while p keeps the
                        // password for it.
                        showPwdDialog.value = false
                        pwd1.value = ""; pwd2.value = ""
                        if (pwdEncryptMode.value) {
                            encryptThis(scope, announce, ctx, content, encryptedNote, sessionPassword, cipherText, vm,
                                unlockAt, currentId, title, attachments, sortOrder, p)
                        } else {
                            decryptThis(scope, announce, ctx, cipherText, content, encryptedNote, sessionPassword, vm,
                                unlockAt, currentId, title, attachments, sortOrder, p)
                        }
                    }
                }
            },
            onDismiss = { showPwdDialog.value = false },
        )
    }
    // Shown after a file is picked, to name the pending attachment before it is added.
    if (showAddNameDialog.value) {
        InputDialog(
            title = "给附件起个名字", label = "名字，可以留空", value = renameText.value,
            onValueChange = RenameTextUpdater(renameText), confirmText = "添加",
            onConfirm = AddAttachmentAction(announce, scope, renameText, pendingName, showAddNameDialog, pendingUri,
                addAfterLine, attachments, revision, vm, unlockAt, encryptedNote, sessionPassword, cipherText, content,
                currentId, title, sortOrder, savedAt, afterLineText, showLocationDialog),
            dismissText = "不加了",
            onDismiss = CancelAddAttachmentAction(announce, showAddNameDialog, pendingUri, ctx, addAfterLine),
        )
    }
    // Asks for the line under which a pending or moved attachment goes. DigitsOnlyLineInput
    // filters what can be typed.
    if (showLocationDialog.value) {
        InputDialog(
            title = "附件挂在第几行下面", label = "行号，留空放在最后", value = afterLineText.value,
            onValueChange = DigitsOnlyLineInput(afterLineText), confirmText = "确定",
            onConfirm = ConfirmLocationAction(announce, scope, afterLineText, relocateIndex, attachments, pendingUri,
                pendingName, revision, vm, unlockAt, encryptedNote, sessionPassword, cipherText, content, currentId,
                title, sortOrder, savedAt, showLocationDialog),
            dismissText = "取消",
            onDismiss = CancelAttachmentAction(announce, showLocationDialog, relocateIndex, pendingUri, ctx, pendingName,
                afterLineText),
            numeric = true,
        )
    }
    // A -1 or out-of-range index gives null, and the menu then stays hidden even if its flag is
    // set.
    val menuAtt = attachments.value.getOrNull(menuAttachmentIndex.value)
    if (showAttachmentMenu.value && menuAtt != null) {
        AttachmentMenuDialog(
            att = menuAtt,
            onOpen = { showAttachmentMenu.value = false; openAttachment(ctx, menuAtt, announce) },
            onRename = OpenRenameAction(menuAtt, showAttachmentMenu, menuAttachmentIndex, renameIndex, renameText,
                showRenameDialog),
            onRelocate = RelocateAttachmentAction(menuAtt, announce, showAttachmentMenu, afterLineText,
                menuAttachmentIndex, relocateIndex, showLocationDialog),
            onDelete = DeleteAttachmentAction(ctx, scope, showAttachmentMenu, menuAttachmentIndex, attachments, revision,
                announce, vm, unlockAt, encryptedNote, sessionPassword, cipherText, content, currentId, title,
                sortOrder, savedAt),
            onClose = CloseAttachmentMenuAction(showAttachmentMenu),
        )
    }
    // Rename dialog for the attachment chosen in the menu, using renameIndex and renameText.
    if (showRenameDialog.value) {
        InputDialog(
            title = "附件改名", label = "新名字", value = renameText.value,
            onValueChange = UpdateRenameTextAction(renameText), confirmText = "改好了",
            onConfirm = RenameConfirmAction(scope, renameIndex, renameText, attachments, showRenameDialog, revision,
                announce, vm, unlockAt, encryptedNote, sessionPassword, cipherText, content, currentId, title,
                sortOrder, savedAt),
            dismissText = "取消", onDismiss = HideRenameDialogAction(showRenameDialog),
        )
    }
    // Deleting the whole note requires this confirmation. The note id is read from currentId when
    // confirmed.
    if (showDeleteDialog.value) {
        ConfirmDialog(
            title = "删除这条笔记？", text = "删了就找不回来了", confirmText = "删除",
            onConfirm = DeleteNoteConfirmAction(showDeleteDialog, announce, onBack, scope, currentId, vm),
            onDismiss = HideDeleteDialogAction(showDeleteDialog),
        )
    }
}
