/*
 * A callable that closes the backup and restore entry dialog by setting its shared visibility flag
 * to false.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

/** 关掉“备份/恢复”入口弹窗。 */
class HideBackupDialog(
    private val showBackupDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBackupDialog.value = false
    }
}
