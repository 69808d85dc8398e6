/*
 * An in-memory ContentProvider installed under the "media" authority, so MediaStore calls made in
 * tests reach it. Rows are ContentValues keyed by increasing ids. The bytes for each row go to a
 * cache file whose streams are registered on the shadow ContentResolver. Queries filter on
 * equality conditions joined with AND, and update and delete act on the id in the URI. names and
 * text let tests read back what was saved.
 */
package com.example.a11ynotes

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 测试里代替系统媒体库（Robolectric 没有）：行存 ContentValues，文件内容放 cacheDir；只认 "列=? AND 列=?" */
class FakeMediaStore : ContentProvider() {
    /**
     * Insertion order is kept, so names() lists entries in the order they were saved.
     */
    val rows = LinkedHashMap<Long, ContentValues>()
    /**
     * Ids start at 1 and are never reused, even after a delete.
     */
    private var next = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    // 读写流直接挂在 Robolectric 的 ContentResolver 上（走 ParcelFileDescriptor 在 JDK 17 下关不掉）
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = ContentValues(values)
        val u = ContentUris.withAppendedId(uri, id)
        val f = File(context!!.cacheDir, "media-$id")
        // Reads and writes for this URI go straight to the cache file named after the row id.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(u) { FileOutputStream(f) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(u) { FileInputStream(f) }
        return u
    }

    /**
     * A null selection matches every row. Otherwise each " AND " part names a column before "=?",
     * which is compared with the argument at the same index. A selection without args throws.
     */
    private fun matches(v: ContentValues, sel: String?, args: Array<out String>?) =
        sel == null || sel.split(" AND ").withIndex().all { (i, c) -> v.getAsString(c.substringBefore("=?").trim()) == args!![i] }

    override fun query(uri: Uri, proj: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
        // Without a projection only _id is returned.
        val cols = proj ?: arrayOf("_id")
        val c = MatrixCursor(cols)
        rows.filter { matches(it.value, sel, args) }.forEach { (id, v) ->
            c.addRow(cols.map { if (it == "_id") id else v.getAsString(it) })
        }
        return c
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
        // The id is taken from the URI and the selection is ignored. A missing row gives 0.
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }

    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    fun names(): List<String> = rows.values.map { it.getAsString("_display_name") }
    /**
     * Reads the file of the first row with this display name. If no row has that name, first
     * throws NoSuchElementException.
     */
    fun text(name: String): String = File(context!!.cacheDir, "media-" + rows.entries.first { it.value.getAsString("_display_name") == name }.key).readText()

    companion object {
        // Registers the provider under the "media" authority, which is the one MediaStore URIs
        // use.
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    }
}
