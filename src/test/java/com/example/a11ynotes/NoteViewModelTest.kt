/*
 * Checks the ordering and restore rules of NoteViewModel against the Room database. Each test
 * calls the view model's suspend functions inside runBlocking, then reads rows back through the
 * DAO to compare titles, ids and flags.
 */
package com.example.a11ynotes

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NoteViewModel 的规则，对着真的 Room 库（notes_v2.db） */
@RunWith(RobolectricTestRunner::class)
class NoteViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance per test, so each test gets its own view model; it shares the
     * application's database with dao.
     */
    private val vm = NoteViewModel(app)
    private val dao = NoteDb.get(app).noteDao()

    private fun titles() = runBlocking { dao.getAllSorted().map { it.title } }

    @Test fun saveNewGoesOnTopAndEditKeepsPinned() = runBlocking {
        val a = vm.save(NoteEntity(title = "a"))
        val b = vm.save(NoteEntity(title = "b"))
        // Newest first: b, saved after a, sits above it.
        assertEquals(listOf("b", "a"), titles())
        // 新笔记再存一回（笔记页的 sortOrder 还是 0）也留在原位
        vm.save(NoteEntity(id = b, title = "b", content = "又存"))
        assertEquals(listOf("b", "a"), titles())
        // 编辑时传进来的 pinned 不算数，库里的留着；返回的还是原 id
        vm.setPinned(a, true)
        // save() returns the row id. The pinned = false passed in is ignored, while the content
        // change is kept.
        assertEquals(a, vm.save(dao.getById(a)!!.copy(content = "改过", pinned = false)))
        val edited = dao.getById(a)!!
        assertTrue(edited.pinned)
        assertEquals("改过", edited.content)
        // The pinned note a now sorts above b.
        assertEquals(listOf("a", "b"), titles())
        assertEquals(2, dao.getAllSorted().size)
        assertTrue(b > 0)
    }

    @Test fun moveSwapsNeighboursAndStopsAtEdges() = runBlocking {
        listOf("c", "b", "a").forEach { vm.save(NoteEntity(title = it)) }
        val b = dao.getAllSorted()[1].id
        // Returns b's new index: from 1, up one, to 0.
        assertEquals(0, vm.move(b, -1))
        assertEquals(listOf("b", "a", "c"), titles())
        // b is already at the top, so the call returns null and nothing moves.
        assertNull(vm.move(b, -1))
        assertEquals(2, vm.move(b, 2))
        // +2 from index 0 swaps b with c at index 2; a stays in the middle.
        assertEquals(listOf("c", "a", "b"), titles())
    }

    @Test fun restoreAllWithKeysInsertsFreshRowsOnTopInOrder() = runBlocking {
        val old = vm.save(NoteEntity(title = "old"))
        val backup = listOf(NoteEntity(id = old, title = "r1", sortOrder = 9), NoteEntity(id = 77, title = "r2", encrypted = true))
        // Keys pair with backup entries by position: none for r1 and "pw" for the encrypted r2.
        vm.restoreAllWithKeys(backup, listOf(null, "pw"))
        // Restored rows go above the existing one, in backup order, despite r1's sortOrder of 9.
        assertEquals(listOf("r1", "r2", "old"), titles())
        // 都是新 id，原来那条没被覆盖
        assertEquals(3, dao.getAllSorted().map { it.id }.toSet().size)
        assertEquals("old", dao.getById(old)!!.title)
    }
}
