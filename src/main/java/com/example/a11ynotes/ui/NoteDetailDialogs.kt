/*
 * Dialogs for the note detail page, built as stateless wrappers around Material3 AlertDialog. The
 * caller owns every piece of text and visibility state: it passes the current value in and gets
 * edits back through callbacks. Each dialog closes only when the caller stops composing it,
 * usually from inside its confirm or dismiss callback. Every title is marked as a heading so
 * screen readers can jump to it.
 */
package com.example.a11ynotes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** 一个输入框的对话框：改一节正文、封存时长、附件名、行号都用它 */
@Composable
internal fun InputDialog(
    title: String,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    numeric: Boolean = false,
    singleLine: Boolean = true,
    extra: (@Composable () -> Unit)? = null,
) {
    // Tapping outside the dialog or pressing back calls onDismiss, which is the same path as the
    // cancel button, so the caller handles both in one place.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, modifier = Modifier.semantics { heading() }) },
        text = {
            Column {
                // The field does not hold its own text, so the caller must write the new text back
                // through onValueChange. If it does not, the typed characters never appear.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    label = { Text(label) },
                    singleLine = singleLine,
                    keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Optional slot below the field for extra controls. When extra is null, nothing is
                // drawn.
                extra?.invoke()
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
    )
}

/** 加密 / 解除加密的密码框：加密要输两遍 */
@Composable
internal fun PasswordDialog(
    encryptMode: Boolean,
    pwd1: String,
    onPwd1: (String) -> Unit,
    pwd2: String,
    onPwd2: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirming does not compare the two passwords here. The onConfirm callback receives no
    // arguments and must read pwd1 and pwd2 from the caller's state itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (encryptMode) "加密这条笔记" else "解除加密", modifier = Modifier.semantics { heading() })
        },
        text = {
            Column {
                // The first field is shown in both modes. Removing encryption needs only this one.
                PasswordField("密码", pwd1, onPwd1)
                // The repeat field appears only in encrypt mode. In decrypt mode pwd2 is ignored,
                // so the caller should not require it to match.
                if (encryptMode) PasswordField("再输一遍密码", pwd2, onPwd2)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(if (encryptMode) "加密" else "解除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Masked single-line field that requests a password keyboard. PasswordDialog uses it for both of
 * its inputs.
 */
@Composable
internal fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    // PasswordVisualTransformation hides the text only on screen. The value passed to onChange is
    // still the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 附件长按菜单：打开、改名、换位置、删除 */
@Composable
internal fun AttachmentMenuDialog(
    att: NoteAttachment,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onRelocate: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // The menu buttons only fire their callbacks and do not call onClose. Each callback has to
    // close the menu itself if it should go away.
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text("附件：${att.name.ifBlank { "未命名" }}", modifier = Modifier.semantics { heading() })
        },
        text = {
            Column {
                // Each action is a full-width text button stacked in a column. This gives large
                // touch targets and a simple linear order for screen-reader swiping.
                TextButton(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text("打开") }
                TextButton(onClick = onRename, modifier = Modifier.fillMaxWidth()) { Text("改名") }
                TextButton(onClick = onRelocate, modifier = Modifier.fillMaxWidth()) { Text("换位置") }
                TextButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) { Text("删除附件") }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}

/** 是/否确认框 */
@Composable
internal fun ConfirmDialog(title: String, text: String, confirmText: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The cancel label is fixed. Only the title, body and confirm label come from the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, modifier = Modifier.semantics { heading() }) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
