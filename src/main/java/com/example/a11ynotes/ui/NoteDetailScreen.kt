package com.example.a11ynotes.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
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
 * These top-level states live as long as the process and are shared by every caller in this file,
 * so one note's values stay until reassigned; they are not saved across process death.
 */
private val title = TitleState

private val content = DefaultContentState()

private val unlockAt = UnlockAtState

private val pendingUnlockAt = DefaultPendingUnlockAt()

private val attachments = mutableStateOf<List<NoteAttachment>>(emptyList())

private val modeName = DefaultModeName()

private val currentId = mutableStateOf(0L)

private val sortOrder = SortOrderState

private val editing = mutableStateOf(false)

/**
 * The Int-specialized state avoids boxing on each change.
 */
private val revision = mutableIntStateOf(0)

private val savedAt = mutableStateOf(0L)

/**
 * Set once, when this file's state is first initialized; it does not advance unless reassigned.
 */
private val now = mutableStateOf(System.currentTimeMillis())

// Encryption states
private val encryptedNote = mutableStateOf(false)

private val cipherText = mutableStateOf("")

private val sessionPassword = mutableStateOf<String?>(null)

private val needPassword = mutableStateOf(false)

private val pwdInput = mutableStateOf("")

private val decrypting = mutableStateOf(false)

private val editSpan = mutableStateOf<IntRange?>(null)

private val editUnitText = mutableStateOf("")

private val showUnlockMenu = mutableStateOf(false)

private val showPwdDialog = mutableStateOf(false)

private val pwdEncryptMode = mutableStateOf(true)

private val pwd1 = mutableStateOf("")

private val pwd2 = mutableStateOf("")

private val durationText = mutableStateOf("")

// Rename, Relocate, dialogs
private val showRenameDialog = mutableStateOf(false)

private val showAttachmentMenu = mutableStateOf(false)

private val showAddNameDialog = mutableStateOf(false)

private val showLocationDialog = mutableStateOf(false)

private val pendingUri = mutableStateOf<String?>(null)

private val pendingName = mutableStateOf("")

private val afterLineText = mutableStateOf("")

/**
 * -1 lies outside every list index, so it selects no attachment.
 */
private val menuAttachmentIndex = mutableStateOf(-1)

private val addAfterLine = mutableStateOf(0)

private val renameIndex = mutableStateOf(-1)

private val relocateIndex = mutableStateOf(-1)

private val renameText = mutableStateOf("")

private val showMoreMenu = mutableStateOf(false)

private val showDeleteDialog = mutableStateOf(false)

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
 * Whitespace-only text counts as empty, but one attachment alone is enough to save.
 */
internal fun hasContent(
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
    cipherText: MutableState<String>,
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
    // The password is read once, before launching, so edits to the field during decryption do not
    // change this attempt.
    val pwdInput = pwdInputState.value
    if (pwdInput.isBlank()) { announce("请先输入密码"); return }
    // Repeated taps while a decryption is running are ignored until the flag is cleared after the
    // work finishes.
    if (decrypting.value) return
    decrypting.value = true
    scope.launch {
        val raw = withContext(Dispatchers.IO) { unlockRaw(cipherText) }
        val plain = withContext(Dispatchers.IO) { unlockPlainText(raw, pwdInput) }
        decrypting.value = false
        // Null means the cipher text could not be opened with this password.
        if (plain == null) {
            announce("密码不对，正文打不开")
        } else {
            content.value = plain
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
        val stored = withContext(Dispatchers.IO) { encryptContentForStorage(password, content) }
        // On failure nothing has been assigned yet, so the note stays as it was.
        if (stored == null) { announce("加密失败，笔记没有改动"); return@launch }
        // These are set before saving so noteForSave builds the encrypted form.
        encryptedNote.value = true
        sessionPassword.value = password
        cipherText.value = stored

        // A failed save becomes -1.
        val id = runCatching { vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, unlockAt.value)) }.getOrDefault(-1L)
        currentId.value = id
        // The password is kept only when the save returned a positive id.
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
        // Pairs are summed and text between them is ignored, so "2小时30分钟" gives 2×3,600,000 +
        // 30×60,000 = 9,000,000.
        total += n * unitMs
        matched = true
    }
    // Only used when no number-unit pair matched, so "45" means 45 minutes (2,700,000), while
    // "1.5" and "2h" return null.
    if (!matched) {
        // 没单位：尝试按“纯数字=分钟”解析，失败就放弃。
        val n = text.toLongOrNull() ?: return null
        total = n * 60_000L
    }
    // A zero total maps to null, so "0分钟" is rejected.
    return if (total > 0) total else null
}

// 序列化 / 反序列化附件列表：每行 uri \t label \t afterLine。
internal fun parseAttachments(raw: String): List<NoteAttachment> {
    if (raw.isBlank()) return emptyList()
    return raw.split("\n").filter { it.isNotBlank() }.mapNotNull { line ->
        val p = line.split("\t")
        // Lines with fewer than three tab-separated fields or a blank uri are dropped, and a
        // non-numeric afterLine becomes -1. Nothing is escaped, so a uri or label containing a tab
        // or newline will not survive a round trip.
        if (p.size >= 3 && p[0].isNotBlank()) {
            NoteAttachment(p[0], p[1], p[2].toIntOrNull() ?: -1)
        } else {
            null
        }
    }
}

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

    if (spans.isEmpty()) {
        items.add(ViewItem("正文为空", null, -1))
    } else {
        spans.forEachIndexed { i, r ->
            items.add(ViewItem(
                content.substring(r.first, minOf(r.last + 1, content.length)),
                r, -1
            ))
            // afterLine indexes the non-blank lines from lineSpans, not raw text lines.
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
    BrowseMode.FULL -> if (text.isBlank()) emptyList() else listOf(0 until text.length)
    BrowseMode.PARAGRAPH -> paragraphSpans(text)
    BrowseMode.LINE -> lineSpans(text)
    BrowseMode.SENTENCE -> sentenceSpans(text)
}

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
    lines.add(start until text.length)
    return lines.filter { it.first <= it.last && text.substring(it.first, it.last + 1).isNotBlank() }
}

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
            // Spans end before the newline, so "a\nb\n\nc" gives 0..2 and 5..5.
            paraEnd = lineEnd - 1
        }
        if (nl < 0) break
        idx = nl + 1
    }
    if (paraStart >= 0 && paraEnd >= paraStart) out.add(paraStart..paraEnd)
    return out.filter { it.first <= it.last }
}

private fun sentenceSpans(text: String): List<IntRange> {
    if (text.isEmpty()) return emptyList()
    val out = mutableListOf<IntRange>()
    val terms = "。！？!?；;\n"
    var start = 0
    for (i in text.indices) {
        if (terms.contains(text[i])) {
            // The span includes its terminator, so "你好。再见" gives 0..2 and 3..4.
            if (text.substring(start, i).isNotBlank()) out.add(start..i)
            start = i + 1
        }
    }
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
    val kind = kindOf(uri)
    val name = label?.takeIf { it.isNotBlank() } ?: "未命名"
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
    val ext = uri.substringAfterLast('.', "").substringBefore('?').lowercase()
    return when (ext) {
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif" -> "图片"
        "mp3", "m4a", "aac", "wav", "ogg", "amr", "flac", "opus" -> "音频"
        "mp4", "mkv", "3gp", "webm", "mov", "avi" -> "视频"
        else -> "附件"
    }
}
