/*
 * Runs the backup restore on the IO dispatcher and passes the notes and keys to the view model. It
 * then announces a summary through the announce callback.
 */
package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.data.NoteViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreFromPickedDir(
    announce: (String) -> Unit,
    vm: NoteViewModel,
    ctx: Context
) {
    val pair = withContext(Dispatchers.IO) {
        com.example.a11ynotes.util.BackupManager.restoreAllDetailed(ctx)
    }
    val notes = pair?.first
    // A null pair or a null note list both count as failure, so nothing is restored.
    if (pair == null || notes == null) { announce("这个文件夹里没找到 notes.json，恢复失败"); return }
    if (notes.isEmpty()) { announce("备份文件是空的，没有笔记可恢复"); return }
    vm.restoreAllWithKeys(notes, pair.second)
    // A note is still locked when unlockAt is in the future. A null unlockAt counts as 0, so that
    // note is unlocked.
    val locked = notes.count { (it.unlockAt ?: 0L) > System.currentTimeMillis() }
    val pwd = notes.count { it.encrypted }
    val sb = StringBuilder("恢复了 ${notes.size} 条笔记，附件也一起回来了")
    if (locked > 0) sb.append("；其中 $locked 条仍在锁定中，倒计时接着走")
    if (pwd > 0) sb.append("；$pwd 条加密笔记，打开时得重新输密码")
    announce(sb.toString())
}
