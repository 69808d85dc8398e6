/*
 * Shares the chosen notes as files through one multi-item send chooser, leaving out encrypted
 * notes and any note that isLocked reports as locked at the time held in nowState. File writing
 * and launching the chooser run in a coroutine on the given scope, and every outcome, including
 * each failure, is reported through announce instead of being returned.
 */
package com.example.a11ynotes.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.isLocked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 把选中的笔记写成文件一起分享；加密的和还在封存的不分享。 */
internal fun shareMany(
    announce: (String) -> Unit,
    scope: CoroutineScope,
    nowState: MutableState<Long>,
    ctx: Context,
    notes: List<NoteEntity>,
) {
    val ready = notes.filter { !it.encrypted && !it.isLocked(nowState.value) }
    if (ready.isEmpty()) { announce("选中的都是加密或锁定笔记，分享不了"); return }
    scope.launch {
        val files = shareManyFiles(ctx, ready)
        if (files.isEmpty()) { announce("分享文件没写成"); return@launch }
        val uris = ArrayList<Uri>(files.map { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", it) })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching {
            ctx.startActivity(Intent.createChooser(send, "分享笔记").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { announce("没有能接收分享的应用"); return@launch }
        // left counts the skipped notes: choosing 5 with 2 of them encrypted or locked announces 3
        // shared plus a clause saying 2 were left out.
        val left = notes.size - ready.size
        announce("分享 ${ready.size} 条" + if (left > 0) "，$left 条加密或锁定的没带上" else "")
    }
}
