package com.example.a11ynotes.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a11ynotes.util.NoteKeyStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

class NoteViewModel(app: Application) : AndroidViewModel(app) {
    private val dao = NoteDb.get(app).noteDao()

    /**
     * Live list of all notes.
     *
     * Failures of the underlying DAO flow are swallowed: an empty list is
     * emitted, and after a short pause the flow is subscribed to again.
     */
    val notes: StateFlow<List<NoteEntity>> = flow {
        // If observeAll completes normally, it is subscribed again right away, with no pause.
        while (true) {
            try {
                emitAll(dao.observeAll())
            } catch (e: Throwable) {
                emit(emptyList())                    // show an empty list while the source is failing
                delay(1500)                          // pause before resubscribing
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    suspend fun load(id: Long): NoteEntity? =
        runCatching { dao.getById(id) }.getOrNull()   // null on failure instead of throwing

    suspend fun delete(id: Long) {
        dao.deleteById(id)
    }
    suspend fun deleteMany(ids: List<Long>) {
        if (ids.isNotEmpty()) dao.deleteByIds(ids)
    }
    suspend fun setPinned(id: Long, pinned: Boolean) {
        dao.updatePinned(id, pinned)
    }

    /** Re-inserts notes as fresh rows.
     *  Notes are copied with brand-new auto-generated IDs so they never
     *  collide with already-existing rows.  Each restored note gets a smaller
     *  sortOrder than the current minimum so it lands at the top, in the
     *  original relative order.
     *
     *  Note: password keys are NOT restored here.
     */
    suspend fun restoreAll(list: List<NoteEntity>) {
        if (list.isEmpty()) return
        // With a minimum of -2 and 3 notes, the base is -5 and the orders are -5, -4, -3, all
        // above the current top. An empty table counts as 0, which gives -3, -2, -1.
        val base = (dao.minSortOrder() ?: 0) - list.size
        val withNewOrder = list.mapIndexed { i, n -> n.copy(id = 0L, sortOrder = base + i) }
        dao.insertAll(withNewOrder)
    }

    /**
     * Variant of [restoreAll] that also restores password keys.
     * [passwords] must be parallel to [list]; blank entries are skipped.
     */
    suspend fun restoreAllWithKeys(list: List<NoteEntity>, passwords: List<String?>) {
        if (list.isEmpty()) return
        val base = (dao.minSortOrder() ?: 0) - list.size
        val withNewOrder = list.mapIndexed { i, n -> n.copy(id = 0L, sortOrder = base + i) }
        // Keys are saved only after the insert because they need the new ids. The ids are matched
        // to passwords by index, and missing entries are skipped.
        val newIds = dao.insertAllReturningIds(withNewOrder)
        // Re-save keys for any note that has a known password.
        newIds.forEachIndexed { index, newId ->
            val pw = passwords.getOrNull(index)
            if (!pw.isNullOrBlank()) {
                NoteKeyStore.save(getApplication(), newId, pw)
            }
        }
    }

    /**
     * Save (insert or update) a note. Returns the row id, or -1 if the save
     * failed. Failures are swallowed instead of thrown.
     */
    suspend fun save(note: NoteEntity): Long {
        return runCatching {
            if (note.id == 0L) {
                // New notes jump to the top of the list.
                val top = dao.minSortOrder() ?: 0
                dao.upsert(note.copy(sortOrder = top - 1))
            } else {
                // Preserve the existing pinned state and place when editing content only; moves go
                // through move/updateSortOrder.
                val existing = dao.getById(note.id)
                // If the row is gone, the note is written with its own pinned value and place.
                dao.upsert(if (existing != null) note.copy(pinned = existing.pinned, sortOrder = existing.sortOrder) else note)
            }
        }.getOrDefault(-1L)
    }

    /**
     * Swaps [noteId] with the note [offset] positions away in the same sorted
     * order as the list (offset -1 = up, +1 = down).  Returns the NEW index of
     * the note on success, or null if the move isn't possible (already at the
     * edge, note not found, or ≤ 1 note in the list).
     *
     * The move is done by a pairwise swap of the two notes' sortOrder values.
     */
    suspend fun move(noteId: Long, offset: Int): Int? {
        // The swap relies on list positions, so the notes are read in the same sorted order the
        // list shows.
        val sorted = dao.getAllSorted()
        val idx = sorted.indexOfFirst { it.id == noteId }
        if (idx < 0) return null
        val targetIdx = idx + offset
        // Any offset is accepted; moves that land outside the list return null and change nothing.
        if (targetIdx < 0 || targetIdx >= sorted.size) return null
        val me = sorted[idx]
        val other = sorted[targetIdx]
        // Both sortOrder values are read before either write, so the second update still sees the
        // note's old value. With orders [-3, -2, 5], moving index 0 by +1 gives the first note -2
        // and the second -3, and returns 1.
        dao.updateSortOrder(me.id, other.sortOrder)
        dao.updateSortOrder(other.id, me.sortOrder)
        return targetIdx
    }
}
