/*
 * Room DAO for the notes table: observeAll emits again whenever the table changes, and the suspend
 * methods do one-off reads and writes. Every list query orders by pinned first, then ascending
 * sortOrder, then higher id first among ties.
 */
package com.example.a11ynotes.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** 笔记表的读写；列表顺序：钉住的在前，再按 sortOrder 从小到大。 */
@Dao
interface NoteDao {
    @Query("SELECT * FROM notes ORDER BY pinned DESC, sortOrder ASC, id DESC")
    fun observeAll(): Flow<List<NoteEntity>>

    /** 与 observeAll 同序（move 依赖这一点） */
    @Query("SELECT * FROM notes ORDER BY pinned DESC, sortOrder ASC, id DESC")
    suspend fun getAllSorted(): List<NoteEntity>

    /**
     * Gives null when no row has that id.
     */
    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getById(id: Long): NoteEntity?

    /** 新增或整条覆盖；返回行 id（更新时就是原 id） */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(note: NoteEntity): Long

    /**
     * Uses the default ABORT strategy, so a note whose id already exists makes the call throw.
     */
    @Insert
    suspend fun insertAll(notes: List<NoteEntity>)

    /**
     * The returned row ids follow the order of the input list.
     */
    @Insert
    suspend fun insertAllReturningIds(notes: List<NoteEntity>): List<Long>

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM notes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("UPDATE notes SET pinned = :pinned WHERE id = :id")
    suspend fun updatePinned(id: Long, pinned: Boolean)

    @Query("UPDATE notes SET sortOrder = :order WHERE id = :id")
    suspend fun updateSortOrder(id: Long, order: Int)

    /**
     * Gives null when the table is empty.
     */
    @Query("SELECT MIN(sortOrder) FROM notes")
    suspend fun minSortOrder(): Int?

    /** 标题或正文含 q（q 已带 % 通配符） */
    @Query("SELECT * FROM notes WHERE title LIKE :q OR content LIKE :q ORDER BY pinned DESC, sortOrder ASC, id DESC")
    suspend fun search(q: String): List<NoteEntity>
}
