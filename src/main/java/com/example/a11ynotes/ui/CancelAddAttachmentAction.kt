/*
 * Closes the name dialog without adding anything, deletes the local copy of any pending file, and
 * resets the URI and target line before announcing the cancel.
 */
package com.example.a11ynotes.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.a11ynotes.util.deleteLocalAttachment

class CancelAddAttachmentAction(
    private val announce: (String) -> Unit,
    private val showAddNameDialog: MutableState<Boolean>,
    private val pendingUri: MutableState<String?>,
    private val ctx: Context,
    private val addAfterLine: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        setShowAddNameDialog(showAddNameDialog, false)
        // The delete is skipped when there is no pending URI.
        getPendingUri(pendingUri)?.let { deleteLocalAttachment(ctx, it) }
        setPendingUri(pendingUri, null)
        setAddAfterLine(addAfterLine, -1)
        announce("没添加附件")
    }
}
