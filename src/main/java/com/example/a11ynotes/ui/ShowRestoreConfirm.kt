/*
 * Swaps dialogs by clearing the entry dialog's flag and setting the restore confirmation flag, so
 * the confirmation takes its place.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

/** 入口弹窗的“从文件夹恢复”：关掉入口弹窗，先弹出恢复确认。 */
class ShowRestoreConfirm(
    private val showBackupDialog: MutableState<Boolean>,
    private val restoreConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBackupDialog.value = false
        restoreConfirm.value = true
    }
}
