/*
 * Main list screen. It collects notes from the view model, filters them through a search query,
 * and draws them in a LazyColumn with an optional permission panel at the top. All dialog
 * visibility lives in remembered state holders here, and the dialog composables and click helpers
 * flip those holders. System pickers are registered once as result launchers, and their callbacks
 * start suspend work on the screen's coroutine scope and report results through announce.
 */
package com.example.a11ynotes.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.elvaria.universe.VoiceActivity
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.BackupManager
import com.example.a11ynotes.util.PermGuide
import kotlinx.coroutines.launch

/** 笔记列表：搜索、新建、录音、多选、导入、备份恢复、捞回、权限面板。[onOpenNote] 传 0 表示新建。 */
@Composable
fun NoteListScreen(vm: NoteViewModel, announce: (String) -> Unit, onOpenNote: (Long) -> Unit) {
    // The Activity context is used for starting activities, running permission checks and backup
    // calls.
    val ctx = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val notes = vm.notes.collectAsState()
    val query = remember { queryInputState() }
    var found by remember { mutableStateOf<List<NoteEntity>?>(null) }
    // Runs again whenever the query text or the note list changes, so search results stay current
    // after edits. A blank query gives null, so the full list is shown. A failed search gives an
    // empty list, which shows "没搜到".
    LaunchedEffect(query.value, notes.value) {
        found = if (query.value.isBlank()) null else runCatching { searchNotes(ctx.applicationContext, query) }.getOrDefault(emptyList())
    }
    // The search results take priority. While found is null, the unfiltered notes are shown.
    val shown = found ?: notes.value
    // A shared "now" timestamp for lock checks. It is refreshed each time the note list emits, and
    // row taps refresh it too.
    val nowState = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(notes.value) { nowState.value = System.currentTimeMillis() }
    val multiSelect = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    val menuNote = remember { mutableStateOf<NoteEntity?>(null) }
    val showDeleteManyConfirm = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val showBackupDialog = remember { mutableStateOf(false) }
    val restoreConfirm = remember { mutableStateOf(false) }
    // The permission panel opens by default only when notifications are off.
    val showPerms = remember { mutableStateOf(!PermGuide.notifOn(ctx)) }
    // Focus requesters are kept per note id and survive recomposition, so each row keeps the same
    // requester. Entries are never removed here.
    val rowFocus = remember { mutableMapOf<Long, FocusRequester>() }

    // Picking no files is a no-op. Otherwise the import runs off the click path.
    val pickImportFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { importNoteFiles(uris, ctx, vm, announce) }
    }
    // 选好文件夹：先拿持久权限、记下，再写备份 / 读备份
    val pickBackupDir = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            BackupManager.takePermission(ctx, uri)
            BackupManager.setTreeUri(ctx, uri)
            scope.launch { pickBackupDirAnnounce(notes.value, ctx, announce) }
        }
    }
    // Same permission and tree-URI handling as the backup picker, but it then reads a backup from
    // the chosen folder instead of writing one.
    val pickRestoreDir = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            BackupManager.takePermission(ctx, uri)
            BackupManager.setTreeUri(ctx, uri)
            scope.launch { restoreFromPickedDir(announce, vm, ctx) }
        }
    }
    // Reports success only if every requested permission was granted. One denial gives the warning
    // about missed reminders.
    val pickPerms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        announce(if (res.values.all { it }) "权限给好了" else "有权限没给，到点提醒可能收不到")
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("时光笔记", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f).semantics { heading() })
            // 0L is the id that means "new note" to onOpenNote.
            TextButton(onClick = { onOpenNote(0L) }) { Text("新建") }
            TextButton(onClick = { ctx.startActivity(Intent(ctx, VoiceActivity::class.java)) }) { Text("录音") }
            Box {
                TextButton(onClick = { showMoreMenu.value = true }) { Text("更多") }
                // Dismissing the dropdown goes through a helper that receives the menu's
                // visibility holder.
                DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = CloseMoreMenu(showMoreMenu)) {
                    DropdownMenuItem(text = { Text("多选") }, onClick = {
                        showMoreMenu.value = false
                        selectedIds.value = emptySet()
                        multiSelect.value = true
                        announce("多选模式，点笔记选中")
                    })
                    // The helper receives the import launcher and the menu flag.
                    DropdownMenuItem(text = { Text("导入文件") }, onClick = ImportClick(pickImportFiles, showMoreMenu))
                    DropdownMenuItem(text = { Text("备份与恢复") }, onClick = {
                        showMoreMenu.value = false
                        showBackupDialog.value = true
                    })
                    // The helper receives the scope, the menu flag, announce, the context and the
                    // view model.
                    DropdownMenuItem(text = { Text("从坏库捞回") }, onClick = RestoreClick(scope, showMoreMenu, announce, ctx, vm))
                    DropdownMenuItem(text = { Text("权限设置") }, onClick = {
                        showMoreMenu.value = false
                        showPerms.value = true
                    })
                }
            }
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("搜索笔记") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        )
        // The selection bar is shown only in multi-select mode and works on the currently shown
        // list, so a search narrows what it can act on.
        if (multiSelect.value) {
            NoteListSelectionContent(selectedIds, announce, shown, scope, nowState, ctx, showDeleteManyConfirm, multiSelect)
        }
        // The empty-state text depends on the query: a blank query prompts the user to create a
        // note, and a non-blank one reports no match.
        if (shown.isEmpty()) {
            Text(
                if (query.value.isBlank()) "还没有笔记，点新建写一条" else "没搜到",
                modifier = Modifier.padding(16.dp),
            )
        }
        // Builds the row items as a function and applies it inside the LazyColumn below, so rows
        // come after the optional panel item.
        val rows = NoteListLazyContent(shown, announce, onOpenNote, rowFocus, nowState, multiSelect, selectedIds, menuNote)
        // 权限面板放在列表头上，跟着列表滚，小屏也看得到笔记
        LazyColumn(modifier = Modifier.weight(1f)) {
            // The panel is the first lazy item, so it scrolls away with the list.
            if (showPerms.value) item { PermPanel(ctx, announce, pickPerms, showPerms) }
            rows(this)
        }
    }

    // The menu is composed only while a note is stored in menuNote.
    menuNote.value?.let { note ->
        NoteRowMenu(note, vm, scope, announce, onOpenNote, nowState, multiSelect, selectedIds, menuNote, showDeleteManyConfirm)
    }
    if (showDeleteManyConfirm.value) {
        // The dialog count comes from the current selection, which a single "删除" from the row menu
        // sets to one id.
        DeleteManyDialog(selectedIds.value.size, DeleteManyClick(scope, selectedIds, showDeleteManyConfirm, multiSelect, vm, announce, notes, ctx), CloseDeleteManyConfirm(showDeleteManyConfirm))
    }
    if (showBackupDialog.value) {
        // StartBackup gets notes.value as it was at this composition, not a live reference.
        BackupDialog(
            startBackup = StartBackup(scope, showBackupDialog, announce, notes.value, ctx),
            pickFolder = LaunchBackupPicker(pickBackupDir, showBackupDialog),
            restoreAuto = RestoreFromBackup(scope, showBackupDialog, announce, vm, ctx),
            restoreFolder = ShowRestoreConfirm(showBackupDialog, restoreConfirm),
            close = HideBackupDialog(showBackupDialog),
        )
    }
    if (restoreConfirm.value) {
        // Cancelling only hides this dialog. The trailing lambda is RestoreConfirmDialog's
        // onCancel.
        RestoreConfirmDialog(LaunchRestorePicker(pickRestoreDir, restoreConfirm)) { restoreConfirm.value = false }
    }
}
