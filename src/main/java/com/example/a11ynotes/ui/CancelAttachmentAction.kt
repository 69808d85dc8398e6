/*
 * Cancels the attachment location dialog: it hides the dialog, deletes the copied local file only
 * for a pending new attachment, resets every pending field, and announces the cancellation.
 */
package com.example.a11ynotes.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.a11ynotes.util.deleteLocalAttachment

internal class CancelAttachmentAction(private val announce: (String) -> Unit, private val showLocationDialog: MutableState<Boolean>, private val relocateIndex: MutableState<Int>, private val pendingUri: MutableState<String?>, private val ctx: Context, private val pendingName: MutableState<String>, private val afterLineText: MutableState<String>): () -> Unit {
    override fun invoke() {
        showLocationDialog.value = false
        // 新加的附件被取消时删掉已复制的本地文件
        if (relocateIndex.value < 0) pendingUri.value?.let { deleteLocalAttachment(ctx, it) }
        pendingUri.value = null
        pendingName.value = ""
        afterLineText.value = ""
        relocateIndex.value = -1
        announce("没添加附件")
    }
}
