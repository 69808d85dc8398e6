/*
 * Recovers notes from legacy SQLite files in the app's database directory and adds them to the
 * current note store. Every path reads a file through readRows, which opens it read-only, scans
 * the notes table whole and, if that throws or finds nothing, reads it again one id at a time.
 * importOldDbs fills an empty store once, guarded by a shared-preferences flag. mergeIntoStore
 * adds unseen rows from the broken file and then deletes it, while restore hands that file's rows
 * to the view model.
 */
package com.example.a11ynotes.util

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Rescue {

    /** One-time: import notes.db / notes.broken.db if new db is empty. */
    suspend fun importOldDbs(ctx: Context) {
        // The flag is set only when the store already holds notes or after an import, so returning
        // early because no source could be read leaves it unset and the check runs again on a
        // later call.
        val once = ctx.getSharedPreferences("notes_rescue", Context.MODE_PRIVATE)
        if (once.getBoolean("done", false)) return

        val dao = NoteDb.get(ctx).noteDao()
        val current = dao.getAllSorted()
        if (current.isNotEmpty()) {
            once.edit().putBoolean("done", true).apply(); return
        }

        val dir = ctx.getDatabasePath("notes_v2.db").parentFile ?: return
        val sources = listOf("notes.db", "notes.broken.db")
        val candidates = mutableListOf<NoteEntity>()
        for (name in sources) {
            val f = File(dir, name)
            if (!f.exists()) continue
            // A file that throws while being read is skipped, and the other source is still tried.
            runCatching { candidates += readRows(f) }
        }
        if (candidates.isEmpty()) return

        // Rows with the same title and updatedAt count as one note; the first one kept comes from
        // notes.db before notes.broken.db.
        val deduped = candidates
            .distinctBy { it.title to it.updatedAt }

        if (deduped.isEmpty()) return
        // The store is empty here, so if minSortOrder gives null, three rows get base -3 and sort
        // orders -3, -2 and -1, in the order they were read.
        val base = (dao.minSortOrder() ?: 0) - deduped.size
        val ordered = deduped.mapIndexed { i, n -> n.copy(id = 0L, sortOrder = base + i) }
        dao.insertAll(ordered)
        once.edit().putBoolean("done", true).apply()
    }

    private fun pickString(cur: Cursor, name: String): String? {
        val i = cur.getColumnIndex(name)
        // A missing column, where the index is -1, and an SQL NULL both give null.
        return if (i >= 0 && !cur.isNull(i)) cur.getString(i) else null
    }
    private fun pickLong(cur: Cursor, name: String): Long? {
        val i = cur.getColumnIndex(name)
        return if (i >= 0 && !cur.isNull(i)) runCatching { cur.getLong(i) }.getOrNull() else null
    }
    /**
     * A missing column or an unreadable value gives 0, so encrypted and pinned read as false.
     */
    private fun pickInt(cur: Cursor, name: String): Int = runCatching {
        val i = cur.getColumnIndex(name); if (i >= 0) cur.getInt(i) else 0
    }.getOrDefault(0)

    /**
     * Columns absent in an older schema fall back to empty text, sort order 0, or the current time
     * for updatedAt, and that time then takes part in the title and updatedAt match.
     */
    private fun toNote(cur: Cursor): NoteEntity = NoteEntity(
        id            = pickLong(cur, "id") ?: 0L,
        title         = pickString(cur, "title") ?: "",
        content       = pickString(cur, "content") ?: "",
        unlockAt      = pickLong(cur, "unlockAt"),
        attachmentUri = pickString(cur, "attachmentUri"),
        attachmentName= pickString(cur, "attachmentName"),
        encrypted     = pickInt(cur, "encrypted") != 0,
        sortOrder     = pickLong(cur, "sortOrder")?.toInt() ?: 0,
        attachments   = pickString(cur, "attachments") ?: "",
        pinned        = pickInt(cur, "pinned") != 0,
        updatedAt     = pickLong(cur, "updatedAt") ?: System.currentTimeMillis()
    )

    fun readRows(f: File): List<NoteEntity> {
        // Opened read-only so the legacy file is never written
        val db = runCatching {
            SQLiteDatabase.openDatabase(f.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        }.getOrNull() ?: return emptyList()

        db.use { d ->
            val cols = runCatching {
                d.rawQuery("PRAGMA table_info(notes)", null).use { c ->
                    buildList { while (c.moveToNext()) add(c.getString(1)) }
                }
            }.getOrNull() ?: return emptyList()
            if (cols.isEmpty()) return emptyList()

            val rows = mutableListOf<NoteEntity>()

            val whole = runCatching {
                d.rawQuery("SELECT * FROM notes ORDER BY id", null).use { c ->
                    while (c.moveToNext()) rows += toNote(c)
                }
            }.isSuccess
            // A scan that fails partway, or yields no rows, falls back to reading each id, so the
            // rows after the failure are not lost.
            if (whole && rows.isNotEmpty()) return rows
            // The partial rows from a failed scan are dropped so that the per-id pass does not add
            // them twice.
            rows.clear()

            // Fallback: query each numeric id on its own
            val ids = runCatching {
                d.rawQuery("SELECT id FROM notes ORDER BY id", null).use { c ->
                    buildList<String?> { while (c.moveToNext()) add(c.getString(0)) }
                }
            }.getOrDefault(emptyList())

            for (idStr in ids) {
                // The id is written straight into the SQL text, so only ids made of digits are
                // queried.
                if (idStr == null || !idStr.all { it.isDigit() }) continue
                // Each row is read on its own, so a damaged row loses only itself.
                runCatching {
                    d.rawQuery(
                        "SELECT * FROM notes WHERE id = $idStr",
                        null
                    ).use { c -> if (c.moveToFirst()) rows += toNote(c) }
                }
            }
            return rows
        }
    }

    /**
     * Gives null when the broken file is missing or has zero length.
     */
    fun brokenFile(ctx: Context): File? =
        File(ctx.getDatabasePath("notes.db").parentFile, "notes.broken.db")
            .takeIf { it.exists() && it.length() > 0 }

    suspend fun mergeIntoStore(ctx: Context) {
        val f = brokenFile(ctx) ?: return
        val rows = withContext(Dispatchers.IO) { readRows(f) }
        if (rows.isEmpty()) return

        val dao = NoteDb.get(ctx).noteDao()
        // Notes already stored with the same title and updatedAt are skipped, using the same key
        // as importOldDbs.
        val existing = dao.getAllSorted().map { it.title to it.updatedAt }.toSet()
        val toInsert = rows.filter { (it.title to it.updatedAt) !in existing }

        if (toInsert.isNotEmpty()) {
            // With a current minimum sort order of 5 and two new rows, base is 3 and they get 3
            // and 4, just below the existing notes.
            val base = (dao.minSortOrder() ?: 0) - toInsert.size
            val ordered = toInsert.mapIndexed { i, n -> n.copy(id = 0L, sortOrder = base + i) }
            dao.insertAll(ordered)
        }

        // This is reached only when rows were read; the file and its -wal and -shm companions are
        // then deleted even if every row was already present, and any failure is ignored.
        withContext(Dispatchers.IO) {
            runCatching { f.delete() }
            runCatching { File(f.parentFile, "${f.name}-wal").delete() }
            runCatching { File(f.parentFile, "${f.name}-shm").delete() }
        }
    }

    suspend fun restore(ctx: Context, vm: NoteViewModel): Int {
        // Returns -1 when there is no broken file and 0 when it yields no rows. Otherwise the rows
        // go to restoreAll without the duplicate check or sort-order changes used by
        // mergeIntoStore.
        val f = brokenFile(ctx) ?: return -1
        val rows = withContext(Dispatchers.IO) { readRows(f) }
        if (rows.isEmpty()) return 0
        vm.restoreAll(rows)
        return rows.size
    }
}
