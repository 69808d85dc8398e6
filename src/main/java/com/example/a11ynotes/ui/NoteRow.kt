/*
 * Draws one note row. It picks a one-line preview that never shows locked or encrypted content,
 * and builds a spoken state such as position, pinned and selected. Tap and long-press go to
 * callbacks supplied by the caller, and the focus requester lets the list move focus to this row.
 */
package com.example.a11ynotes.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.a11ynotes.data.NoteEntity

/** 列表一行：标题 + 一行预览（加密、封存的不露正文）；点开、长按出菜单。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteRow(
    note: NoteEntity,
    position: Int,
    locked: Boolean,
    lockedText: String,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    selected: Boolean,
    focusRequester: FocusRequester,
) {
    // The checks run in order: a locked note shows lockedText even if it is also encrypted. For
    // unlocked, unencrypted content "\n  买菜 \nx", the first non-blank line trimmed gives "买菜".
    // Content with only blank lines gives "空白笔记".
    val preview = when {
        locked -> lockedText
        note.encrypted -> "已加密"
        else -> note.content.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "空白笔记"
    }
    // position is printed as given. For position 3, pinned and selected, the result is "第 3
    // 条，已钉住，已选中".
    val state = buildString {
        append("第 $position 条")
        if (note.pinned) append("，已钉住")
        if (selected) append("，已选中")
    }
    // mergeDescendants makes screen readers read the row as one node with the title, the preview
    // and the state text, and the click labels name what tap and long-press do.
    Surface(
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .focusRequester(focusRequester)
            .combinedClickable(onClickLabel = "打开", onLongClickLabel = "更多操作", onLongClick = onMenu, onClick = onClick)
            .semantics(mergeDescendants = true) { stateDescription = state },
    ) {
        // The minimum height of 56dp keeps each row a comfortable touch target even when the
        // preview is short.
        Column(Modifier.heightIn(min = 56.dp).padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(note.title.ifBlank { "无标题" }, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(preview, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
