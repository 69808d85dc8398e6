/*
 * Restores notes from the automatic public backup without blocking the UI, then reports the
 * outcome through the announce callback. The dialog closes first, the backup is read on the IO
 * dispatcher, and the notes and key list are handed to the view model.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.BackupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 入口弹窗的“从自动备份恢复”：关掉弹窗，在后台读公共备份并恢复；
 * 读不到就提示改用“从文件夹恢复”。恢复后朗读条数和仍在锁定中的条数。
 */
class RestoreFromBackup(
    private val scope: CoroutineScope,
    private val showBackupDialog: MutableState<Boolean>,
    private val announce: (String) -> Unit,
    private val vm: NoteViewModel,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        showBackupDialog.value = false
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                BackupManager.restoreFromPublicDetailed(ctx)
            }

            val restored: List<NoteEntity>? = result?.first
            // A null result, a null list or an empty list all count as nothing found, so
            // restoreAllWithKeys is not called and the current notes are left alone.
            if (result == null || restored == null || restored.isEmpty()) {
                announce("自动备份里没读到笔记，换过手机的话用“从文件夹恢复”")
                return@launch
            }

            // A missing key list becomes an empty list instead of null. How keys pair with notes
            // is left to restoreAllWithKeys.
            val keys: List<String?> = result.second ?: emptyList()
            vm.restoreAllWithKeys(restored, keys)
            // Counts notes whose unlockAt is still in the future. For example, unlockAt 5000 at
            // time 3000 counts as locked, while a null unlockAt counts as unlocked.
            val lockedCount = restored.count {
                val unlockAt = it.unlockAt
                unlockAt != null && unlockAt > System.currentTimeMillis()
            }
            announce(
                "从自动备份恢复了 ${restored.size} 条笔记" +
                    (if (lockedCount > 0) "，其中 $lockedCount 条还在锁定中，倒计时照原样继续" else "")
            )
        }
    }
}
