/*
 * Writes a backup of the note list passed in at construction on the IO dispatcher, then announces
 * the result. If a folder tree URI is stored, backupAll writes there; otherwise backupToPublic is
 * used.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.BackupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 入口弹窗的“现在备份”：关掉弹窗，在后台写出备份，写完朗读结果。
 * 若已设过备份文件夹按它写，否则写到公共备份位置；失败就提示改用手动选文件夹。
 */
class StartBackup(
    private val scope: CoroutineScope,
    private val showBackupDialog: MutableState<Boolean>,
    private val announce: (String) -> Unit,
    private val allNotes: List<NoteEntity>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        showBackupDialog.value = false
        scope.launch {
            // The backup uses allNotes exactly as it was supplied, not a fresh query, and both
            // branches must yield a Boolean.
            val ok = withContext(Dispatchers.IO) {
                if (BackupManager.getTreeUri(ctx) != null) {
                    BackupManager.backupAll(ctx, allNotes)
                } else {
                    BackupManager.backupToPublic(ctx, allNotes)
                }
            }
            // On success the spoken count is allNotes.size, so 12 notes are announced as 12. On
            // false, the message points the user to the manual folder picker.
            announce(
                if (ok) {
                    "已备份 ${allNotes.size} 条笔记到文档里的时光笔记文件夹"
                } else {
                    "这个系统版本不支持自动备份，改用手动选文件夹"
                }
            )
        }
    }
}
