/*
 * Draws the bar shown in multi-select mode from state holders owned by the caller, and keeps no
 * state of its own. The selected-id set feeds the count text and decides whether share, export and
 * delete are enabled. Each button's click handler is built by a factory function, which is handed
 * the holders, callbacks, scope and Context that it needs. Delete only gets the selection and the
 * confirm-dialog flag, and exit gets the announce callback, the mode flag and the selection.
 */
package com.example.a11ynotes.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.a11ynotes.data.NoteEntity

import kotlinx.coroutines.CoroutineScope

/** 多选底栏：已选数量 + 批量操作按钮。 */
@Composable
fun NoteListSelectionContent(
    selectedIds: MutableState<Set<Long>>,
    announce: (String) -> Unit,
    shown: List<NoteEntity>,
    scope: CoroutineScope,
    now: MutableState<Long>,
    ctx: Context,
    showDeleteManyConfirm: MutableState<Boolean>,
    multiSelect: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading selectedIds.value during composition makes this text recompose whenever the set
        // changes. The PoliteLiveRegion semantics are applied to this node alone because
        // mergeDescendants is false.
        Text(
            text = "已选 ${selectedIds.value.size} 条",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.semantics(mergeDescendants = false, properties = PoliteLiveRegion),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One shared modifier gives all four buttons equal width through weight(1f) and a
            // minimum touch height of 52dp.
            val actionMod = Modifier
                .weight(1f)
                .heightIn(min = 52.dp)
            // The share and export handlers are rebuilt on every recomposition, unlike delete and
            // exit, which are remembered.
            TextButton(
                onClick = ShareSelectedNotes(shown, announce, selectedIds, scope, now, ctx),
                modifier = actionMod,
                enabled = selectedIds.value.isNotEmpty(),
            ) { Text("分享", style = MaterialTheme.typography.labelSmall) }
            // The now and scope arguments come in the reverse order from ShareSelectedNotes.
            TextButton(
                onClick = ExportSelectedNotes(shown, announce, selectedIds, now, scope, ctx),
                modifier = actionMod,
                enabled = selectedIds.value.isNotEmpty(),
            ) { Text("导出", style = MaterialTheme.typography.labelSmall) }
            // remember has no keys here, so the handler built on first composition is reused even
            // if different state holders are passed later.
            TextButton(
                onClick = remember { ConfirmDeleteManyIfSelected(selectedIds, showDeleteManyConfirm) },
                modifier = actionMod,
                enabled = selectedIds.value.isNotEmpty(),
            ) { Text("删除", style = MaterialTheme.typography.labelSmall) }
            // Rebuilt only when announce changes. Without an enabled check, leaving stays clickable
            // even with nothing selected.
            TextButton(
                onClick = remember(announce) { ExitMultiSelect(announce, multiSelect, selectedIds) },
                modifier = actionMod,
            ) { Text("退出多选", maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
