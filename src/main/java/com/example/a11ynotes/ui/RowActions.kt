/*
 * Click and long-press handlers for list rows. They return lambdas that read the multi-select flag
 * when invoked, not when built. In multi-select mode both gestures toggle the selection. Otherwise
 * a tap opens the note or reports remaining lock time, and a long-press stores the note so the
 * list screen shows its menu.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.isLocked
import com.example.a11ynotes.util.remainingMs
import com.example.a11ynotes.util.remainingTextExact

/** 多选时切换这条的选中 */
private fun toggleSelected(note: NoteEntity, announce: (String) -> Unit, selectedIdsState: MutableState<Set<Long>>) {
    // now is the set from before the toggle.
    val now = selectedIdsState.value
    selectedIdsState.value = if (note.id in now) now - note.id else now + note.id
    // The verb is chosen from the old set. For {1, 2}, tapping note 2 leaves {1} and announces
    // "取消选择，共选 1 条".
    val verb = if (note.id in now) "取消选择" else "已选中"
    announce("$verb，共选 ${selectedIdsState.value.size} 条")
}

/** 点一行：多选时切换选中；封存中的只说还剩多久；否则打开。 */
internal fun onRowClick(
    note: NoteEntity,
    announce: (String) -> Unit,
    locked: Boolean,
    onOpenNote: (Long) -> Unit,
    multiSelectState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    nowState: MutableState<Long>,
): () -> Unit = {
    if (multiSelectState.value) {
        toggleSelected(note, announce, selectedIdsState)
    } else {
        // Refreshing the shared timestamp also updates lock checks elsewhere that read nowState.
        val now = System.currentTimeMillis()
        nowState.value = now
        // 列表上的锁定状态可能过时：到点了就直接打开
        if (locked && note.isLocked(now)) {
            announce("这条还在封存，还剩 ${remainingTextExact(note.remainingMs(now))}")
        } else {
            onOpenNote(note.id)
        }
    }
}

/** 长按一行：多选时切换选中；否则弹出这条的操作菜单。 */
internal fun onRowMenu(
    note: NoteEntity,
    announce: (String) -> Unit,
    multiSelectState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    menuNoteState: MutableState<NoteEntity?>,
): () -> Unit = {
    if (multiSelectState.value) {
        // Long-press behaves like a tap while selecting, so either gesture toggles selection.
        toggleSelected(note, announce, selectedIdsState)
    } else {
        // Setting this makes the list screen compose NoteRowMenu for this note.
        menuNoteState.value = note
        announce("${note.title.ifBlank { "无标题" }}，操作菜单")
    }
}
