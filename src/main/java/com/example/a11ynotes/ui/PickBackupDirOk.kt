package com.example.a11ynotes.ui

import com.example.a11ynotes.data.NoteEntity

/**
 * 用户选好备份文件夹后，立刻写一份全量备份。
 * 返回是否成功（用于语音播报）。
 */
suspend fun pickBackupDirOk(
    ctx: android.content.Context,
    allNotes: List<NoteEntity>
): Boolean = com.example.a11ynotes.util.BackupManager.backupAll(ctx, allNotes)
