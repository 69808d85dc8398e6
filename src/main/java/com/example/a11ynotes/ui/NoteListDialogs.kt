/*
 * Dialogs for the note list screen: the per-note long-press menu, bulk-delete confirmation, the
 * backup menu and restore confirmation. NoteRowMenu changes the list's shared state holders
 * directly. It closes itself by clearing menuNote, and it starts multi-select or the delete
 * confirmation by setting flags the list screen watches. Background work such as pinning or moving
 * runs in the caller's coroutine scope and reports the result through announce.
 */
package com.example.a11ynotes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.isLocked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 长按一条的菜单：打开、钉住、上移、下移、多选、删除。 */
@Composable
internal fun NoteRowMenu(
    note: NoteEntity,
    vm: NoteViewModel,
    scope: CoroutineScope,
    announce: (String) -> Unit,
    onOpenNote: (Long) -> Unit,
    nowState: MutableState<Long>,
    multiSelect: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    menuNote: MutableState<NoteEntity?>,
    showDeleteManyConfirm: MutableState<Boolean>,
) {
    // The menu is composed only while menuNote is non-null, so setting it to null is what closes
    // the dialog.
    val close = { menuNote.value = null }
    // The menu closes before the move starts, so the announcement is heard after the dialog is
    // gone.
    fun moveBy(offset: Int) {
        close()
        scope.launch {
            // A null result is taken to mean the note is already at the edge in that direction.
            // Otherwise the index is zero-based, so an idx of 0 is announced as "第 1 条".
            val idx = vm.move(note.id, offset)
            announce(if (idx == null) (if (offset < 0) "已经在最上面了" else "已经在最下面了") else "移到第 ${idx + 1} 条")
        }
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(note.title.ifBlank { "无标题" }) },
        text = {
            Column {
                // Reuses the row's tap logic by building the click lambda and calling it at once.
                // This means multi-select toggling and the locked-note announcement behave exactly
                // as a tap on the row.
                TextButton(onClick = {
                    close()
                    onRowClick(note, announce, note.isLocked(), onOpenNote, multiSelect, selectedIds, nowState)()
                }) { Text("打开") }
                TextButton(onClick = {
                    close()
                    scope.launch {
                        // Writes the opposite of the captured pinned value.
                        vm.setPinned(note.id, !note.pinned)
                        // note is the value from before the change, so a note that was pinned
                        // announces "已取消钉住".
                        announce(if (note.pinned) "已取消钉住" else "已钉在最上面")
                    }
                }) { Text(if (note.pinned) "取消钉住" else "钉住") }
                TextButton(onClick = { moveBy(-1) }) { Text("上移") }
                TextButton(onClick = { moveBy(1) }) { Text("下移") }
                // Multi-select starts with this note already selected, which is why the
                // announcement says one item is chosen.
                TextButton(onClick = {
                    close()
                    selectedIds.value = setOf(note.id)
                    multiSelect.value = true
                    announce("多选模式，已选 1 条")
                }) { Text("多选") }
                // A single delete reuses the bulk-delete confirmation by making this note the only
                // selected id.
                TextButton(onClick = {
                    close()
                    selectedIds.value = setOf(note.id)
                    showDeleteManyConfirm.value = true
                }) { Text("删除") }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text("关闭") } },
    )
}

/** 批量删除前确认 */
@Composable
internal fun DeleteManyDialog(count: Int, onDelete: () -> Unit, onCancel: () -> Unit) {
    // The title shows count directly, so the caller must pass the size of the current selection.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("删除 $count 条笔记？") },
        text = { Text("删了找不回来，附件文件也一起删") },
        confirmButton = { TextButton(onClick = onDelete) { Text("删除") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
    )
}

/** 备份与恢复入口 */
@Composable
internal fun BackupDialog(
    startBackup: () -> Unit,
    pickFolder: () -> Unit,
    restoreAuto: () -> Unit,
    restoreFolder: () -> Unit,
    close: () -> Unit,
) {
    // None of these buttons hide the dialog. Each callback the caller passes is expected to do
    // that itself.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("备份与恢复") },
        text = {
            Column {
                TextButton(onClick = startBackup) { Text("现在备份") }
                TextButton(onClick = pickFolder) { Text("选备份文件夹") }
                TextButton(onClick = restoreAuto) { Text("从自动备份恢复") }
                TextButton(onClick = restoreFolder) { Text("从文件夹恢复") }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text("关闭") } },
    )
}

/** 从文件夹恢复前说清楚会怎样 */
@Composable
internal fun RestoreConfirmDialog(onPick: () -> Unit, onCancel: () -> Unit) {
    // Confirming only calls onPick. Opening the folder picker and closing this dialog are left to
    // the caller.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("从文件夹恢复") },
        text = { Text("选存着时光笔记备份的文件夹，里面的笔记加到最前面，现有笔记不动") },
        confirmButton = { TextButton(onClick = onPick) { Text("去选文件夹") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
    )
}
