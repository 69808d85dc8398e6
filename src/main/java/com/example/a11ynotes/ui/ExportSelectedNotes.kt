/*
 * A no-argument callback that exports the selected notes, skipping any that are encrypted or
 * locked at the current time.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.isLocked
import kotlinx.coroutines.CoroutineScope

internal class ExportSelectedNotes(
    private val shown: List<NoteEntity>,
    private val announce: (String) -> Unit,
    private val selectedIdsState: MutableState<Set<Long>>,
    private val nowState: MutableState<Long>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (() -> kotlin.Unit) {
    override fun invoke() {
        // Only notes in shown are considered, so selected ids missing from the current list are
        // ignored.
        val raw = shown.filter { selectedIdsState.value.contains(it.id) }
        val snapshot = raw.filter { note -> !note.encrypted && !note.isLocked(nowState.value) }
        // An empty selection and an all-filtered selection both end here, with an announcement and
        // no export.
        if (snapshot.isEmpty()) announce("选中的都是加密或锁定笔记，导出不了") else {
            announce("正在导出 ${snapshot.size} 条")
            exportMany(scope, announce, context, snapshot)
        }
    }
}
