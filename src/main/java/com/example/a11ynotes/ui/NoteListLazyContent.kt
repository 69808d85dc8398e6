/*
 * Fills a lazy list with one row per shown note, keyed by note id, and ends it with a blank
 * spacer. For each row it checks the lock state against the shared clock, builds click and menu
 * callbacks that work on the shared multi-select, selection and menu states, and passes the
 * results to NoteRow. Each row also gets a focus requester that is cached per id.
 */
package com.example.a11ynotes.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.isLocked
import com.example.a11ynotes.util.remainingMs
import com.example.a11ynotes.util.remainingTextExact

internal class NoteListLazyContent(
    private val shown: List<NoteEntity>,
    private val announce: (String) -> Unit,
    private val onOpenNote: (Long) -> Unit,
    private val rowFocus: MutableMap<Long, FocusRequester>,
    private val nowState: MutableState<Long>,
    private val multiSelectState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<Long>>,
    private val menuNoteState: MutableState<NoteEntity?>,
) : ((androidx.compose.foundation.lazy.LazyListScope) -> Unit) {
    override fun invoke(listScope: LazyListScope) {
        // Keys must be unique: a duplicate note id makes the lazy list throw.
        listScope.itemsIndexed(
            items = shown,
            key = { _, note -> note.id },
        ) { index, note ->
            val locked = note.isLocked(nowState.value)
            // Row positions start at 1, so the note at index 0 is position 1.
            val position = index + 1
            // A locked row gets text giving the exact time left, and an unlocked row gets an empty
            // string.
            val lockedText = if (locked) "已封存，还剩 ${remainingTextExact(note.remainingMs(nowState.value))}" else ""
            // The callback is rebuilt only when one of these four keys changes. The shared states
            // are read inside it instead of being used as keys.
            val onClick = remember(note, announce, locked, onOpenNote) {
                onRowClick(note, announce, locked, onOpenNote, multiSelectState, selectedIdsState, nowState)
            }
            val onMenu = remember(note, announce) {
                onRowMenu(note, announce, multiSelectState, selectedIdsState, menuNoteState)
            }
            val selected = selectedIdsState.value.contains(note.id)
            // Keeping requesters in rowFocus means an id gets the same requester each time it is
            // recomposed. Nothing here removes entries.
            val focusRequester = rowFocus.getOrPut(note.id) { FocusRequester() }
            NoteRow(note, position, locked, lockedText, onClick, onMenu, selected, focusRequester)
        }
        listScope.item {
            Spacer(modifier = Modifier.height(96.dp))
        }
    }
}
