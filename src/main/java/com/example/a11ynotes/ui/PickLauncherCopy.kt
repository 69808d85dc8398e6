/*
 * Copies a picked file into app-private storage, then opens the naming dialog with a suggested
 * name. If the copy returns null, it announces a failure and leaves all state unchanged.
 */
package com.example.a11ynotes.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.util.copyAttachmentToPrivate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickLauncherCopy(
    announce: (String) -> Unit,
    suggestName: String,
    ctx: Context,
    uri: Uri,
    pendingUri: MutableState<String?>,
    renameText: MutableState<String>,
    showAddNameDialog: MutableState<Boolean>,
) {
    val stored = withContext(Dispatchers.IO) { copyAttachmentToPrivate(ctx, uri) }
    if (stored == null) {
        announce("复制附件失败，换一个文件试试")
        return
    }
    // Set before showing the dialog, so the dialog already has the stored path and suggested name
    // when it appears.
    pendingUri.value = stored
    renameText.value = suggestName
    showAddNameDialog.value = true
    announce("给附件起个名字，也可以留空")
}
