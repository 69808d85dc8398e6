/*
 * A callable for the entry dialog's manual folder option. It hides the dialog first, then opens
 * the system folder picker with a null input.
 */
package com.example.a11ynotes.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** 入口弹窗里手动选备份文件夹：先关弹窗，再弹出系统选文件夹页。 */
class LaunchBackupPicker(
    private val pickBackupDir: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val showBackupDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBackupDialog.value = false
        pickBackupDir.launch(null)
    }
}
