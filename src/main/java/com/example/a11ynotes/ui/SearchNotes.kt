/*
 * Wraps the typed text in % wildcards, so "milk" becomes "%milk%" and the DAO's pattern query can
 * match it at any position; callers must be in a coroutine.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity

/** 搜索：把当前文字前后加上 % 通配符交给 DAO 的 search 查询，返回匹配结果。 */
suspend fun searchNotes(appCtx: Context, query: MutableState<String>): List<NoteEntity> {
    val dao = NoteDb.get(appCtx).noteDao()
    return dao.search("%" + query.value + "%")
}
