/*
 * Renders a labelled number picker whose value is owned by the caller. The box never stores the
 * number; it only reports new values through onChange. A vertical drag steps the value by one. A
 * double-tap opens a dialog where a number can be typed, and a typed number is also passed to
 * announce. Both paths clamp into range before reporting.
 */
package com.example.a11ynotes.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlin.text.padStart

/** Number wheel: drag vertically to step the value, double-tap to type one in. 上下滑改数字，双击输入 */
@Composable
fun NumberWheel(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit, announce: (String) -> Unit) {
    // Holds local UI state only, and it resets if NumberWheel leaves composition.
    var editing by remember { mutableStateOf(false) }
    // Holds the raw dialog text, seeded from value on each double-tap so the field opens showing
    // the current number.
    var typed by remember { mutableStateOf("") }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        // combinedClickable requires an onClick, so a no-op is given and only a double-tap acts.
        Box(
            modifier = Modifier
                .padding(4.dp)
                .size(92.dp, 68.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                .combinedClickable(
                    onDoubleClick = {
                        typed = value.toString()
                        editing = true
                    },
                    onClick = {},
                )
                .pointerInput(range.first, range.last, value) {
                    // Each drag event steps by exactly one, whatever the distance, and upward
                    // (negative) deltas increase the value. Keying pointerInput on value restarts
                    // this block after each change so it never reads a stale value. For example,
                    // at 23 in the range 0..23, an upward drag reports 23 again.
                    detectVerticalDragGestures { change, drag ->
                        onChange((if (drag < 0) value + 1 else value - 1).coerceIn(range))
                    }
                }
                .semantics {
                    // Screen readers hear the label and the current value, rebuilt on each
                    // recomposition.
                    contentDescription = "$label，现在 $value。上下滑改数字"
                },
            contentAlignment = Alignment.Center,
        ) {
            // Pads to two digits, so 5 shows as 05 while 123 stays 123.
            Text(text = value.toString().padStart(2, '0'), style = MaterialTheme.typography.headlineMedium)
        }
    }
    if (editing) {
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("输入$label") },
            text = {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = { Text("${range.first}-${range.last}") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    typed.toIntOrNull()?.let { n ->
                        onChange(n.coerceIn(range.first, range.last))
                        // toIntOrNull yields null for empty or non-numeric text, so nothing is
                        // reported, though the dialog still closes. Out-of-range input is clamped,
                        // so 75 in 0..59 reports and announces 59.
                        announce("$label 设为 ${n.coerceIn(range.first, range.last)}")
                    }
                    editing = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
        )
    }
}
