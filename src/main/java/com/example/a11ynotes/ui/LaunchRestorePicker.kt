/*
 * Runs once restore has been confirmed. It clears the confirmation flag, then launches the folder
 * picker with a null input so the user can choose the folder to restore from.
 */
package com.example.a11ynotes.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** 恢复确认后：关掉确认弹窗，弹出系统选文件夹页选要恢复的文件夹。 */
class LaunchRestorePicker(
    private val pickRestoreDir: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val restoreConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        restoreConfirm.value = false
        pickRestoreDir.launch(null)
    }
}
