/*
 * Keeps one Room NoteDb per application context and opens a new one when get is called with a
 * different application.
 */
package com.example.a11ynotes.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** 笔记数据库：文件 notes_v2.db，全进程一个实例。 */
@Database(entities = [NoteEntity::class], version = 1, exportSchema = false)
abstract class NoteDb : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    companion object {
        @Volatile private var inst: NoteDb? = null
        @Volatile private var owner: Context? = null

        // 换了应用实例（如每个测试一个新的 Application）就重新打开
        fun get(ctx: Context): NoteDb = synchronized(this) {
            val app = ctx.applicationContext
            // The identity check reuses the instance only for the same application object; the
            // companion lock stops two threads from building instances at once.
            inst?.takeIf { owner === app } ?: Room.databaseBuilder(app, NoteDb::class.java, "notes_v2.db")
                .build().also { inst = it; owner = app }
        }
    }
}
