package com.example.a11ynotes.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
private fun parseAttachments(raw: String): List<NoteAttachment> {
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
    list.joinToString("\n") { "${it.uri}\t${it.label}\t${it.afterLine}" }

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

private fun kindOf(uri: String): String {
    val ext = uri.substringAfterLast('.', "").substringBefore('?').lowercase()
    return when (ext) {
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif" -> "图片"
        "mp3", "m4a", "aac", "wav", "ogg", "amr", "flac", "opus" -> "音频"
        "mp4", "mkv", "3gp", "webm", "mov", "avi" -> "视频"
        else -> "附件"
    }
}
