/*
 * Runs a full backup on the IO dispatcher, then reports the result through the announce callback,
 * including the note count on success.
 */
package com.example.a11ynotes.ui

import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选好目录这一刻就播报：结果（成功/失败）+ 当时的笔记数。
 */
suspend fun pickBackupDirAnnounce(
    allNotes: List<NoteEntity>,
    ctx: android.content.Context,
    announce: (String) -> Unit
) {
    // 全量备份放到后台做，别阻塞 UI。
    val ok = withContext(Dispatchers.IO) { BackupManager.backupAll(ctx, allNotes) }
    // The count comes from the list passed in.
    announce(
        if (ok) "备份文件夹设好了，" + allNotes.size + " 条笔记已写进去，以后改了会自动同步"
        else "文件夹设不了写权限，换一个试试"
    )
}
