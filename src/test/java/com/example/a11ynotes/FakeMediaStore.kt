package com.example.a11ynotes

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

/** 测试里代替系统媒体库（Robolectric 没有）：行存 ContentValues，文件内容放 cacheDir；只认 "列=? AND 列=?" */
class FakeMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()
    private var next = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    private fun matches(v: ContentValues, sel: String?, args: Array<out String>?) =
        sel == null || sel.split(" AND ").withIndex().all { (i, c) -> v.getAsString(c.substringBefore("=?").trim()) == args!![i] }

    override fun query(uri: Uri, proj: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = proj ?: arrayOf("_id")
        val c = MatrixCursor(cols)
        rows.filter { matches(it.value, sel, args) }.forEach { (id, v) ->
            c.addRow(cols.map { if (it == "_id") id else v.getAsString(it) })
        }
        return c
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }

    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-" + ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    fun names(): List<String> = rows.values.map { it.getAsString("_display_name") }

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    }
}
