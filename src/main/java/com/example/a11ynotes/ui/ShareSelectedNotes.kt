/*
 * A no-argument callback that shares the selected notes from the shown list, or announces that
 * nothing is selected.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import kotlinx.coroutines.CoroutineScope

internal class ShareSelectedNotes(
    private val shown: List<NoteEntity>,
    private val announce: (String) -> Unit,
    private val selectedIdsState: MutableState<Set<Long>>,
    private val scope: CoroutineScope,
    private val nowState: MutableState<Long>,
    private val context: Context,
) : (() -> kotlin.Unit) {
    override fun invoke() {
        // Unlike export, no encryption or lock filter runs here. nowState is passed to shareMany
        // instead.
        val snapshot = shown.filter { selectedIdsState.value.contains(it.id) }
        if (snapshot.isEmpty()) announce("还没选笔记") else shareMany(announce, scope, nowState, context, snapshot)
    }
}
