package com.example.typepractice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SentenceScreen() {
    val ctx = LocalContext.current
    val fm = LocalFocusManager.current
    val kb = LocalSoftwareKeyboardController.current
    val level = remember { mutableIntStateOf(1) }
    // Starts at level 1 to match the initial value of level. With no previous sentence, null is
    // passed.
    val target = remember { mutableStateOf(pick(ctx, 1, null)) }
    val field = remember { mutableStateOf(TextFieldValue("")) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val wrongCount = remember { mutableIntStateOf(0) }
    val finished = remember { mutableStateOf(false) }
    val lastResult = remember { mutableStateOf("") }
    // The best speed is read once, when this state is first remembered.
    val bestSpeed = remember { mutableIntStateOf(Stats.bestSpeed(ctx)) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // 0..2 is inclusive, giving three level buttons with indices 0, 1 and 2.
            for (i in 0..2) {
                OutlinedButton(
                    onClick = {
                        writeLevel(level, i)
                        reset(target, field, startedAt, wrongCount, finished, lastResult, pick(ctx, i, readTarget(target)))
                        announce(ctx, "换成" + WordBank.levelName(i))
                        fm.clearFocus()
                        kb?.hide()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp),
                    content = {
                        Text(
                            text = (if (readLevel(level) == i) "已选：" else "") + WordBank.levelName(i)
                        )
                    }
                )
            }
        }

        Text(
            modifier = Modifier.semantics { heading() },
            text = "照着打这一句",
            style = MaterialTheme.typography.titleMedium
        )

        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // clearAndSetSemantics replaces the text's own semantics with one description. The
            // remembered lambda reads the target state when it runs, so it still reports the
            // current sentence after the target changes.
            Text(
                modifier = Modifier
                    .padding(16.dp)
                    .clearAndSetSemantics(
                        remember<SemanticsPropertyReceiver.() -> Unit> {
                            { contentDescription = readTarget(target) }
                        }
                    ),
                text = readTarget(target),
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // The field allows up to 4 lines, but the IME action is Done, so the Done key submits
        // instead of inserting a new line. The onValueChange lambda is remembered once and works
        // across recompositions because it captures the state holders, not their values.
        OutlinedTextField(
            value = readField(field),
            onValueChange = remember {
                {
                        // Edits are dropped once the sentence is finished, so the text and timer
                        // stay as they were when submitted.
                        nv: TextFieldValue ->
                    if (!isFinished(finished)) {
                        writeField(field, nv)
                        // 0L marks "not started". The clock starts at the first non-empty input,
                        // not when the sentence appears, so reading time is not counted.
                        if (readStartedAt(startedAt) == 0L && nv.text.length > 0) {
                            writeStartedAt(startedAt, System.currentTimeMillis())
                        }
                    }
                    Unit
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp),
            placeholder = { Text("在这里打字") },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = {
                submit(fm, kb, ctx, finished, target, field, startedAt, lastResult, bestSpeed)
            }),
            singleLine = false,
            maxLines = 4
        )

        // The result panel is hidden while lastResult is blank, including at first launch, when it
        // is "".
        if (readLastResult(lastResult).isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Text(
                    modifier = Modifier.padding(14.dp),
                    text = readLastResult(lastResult),
                    fontSize = 18.sp,
                    lineHeight = 26.sp
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = {
                    reset(target, field, startedAt, wrongCount, finished, lastResult, pick(ctx, readLevel(level), readTarget(target)))
                    announce(ctx, "换了一句，照着打吧")
                    fm.clearFocus()
                    kb?.hide()
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp),
                content = { Text("换一句") }
            )
            // This passes the current target back in, so the same sentence is kept while the
            // typing state is reset.
            OutlinedButton(
                onClick = {
                    reset(target, field, startedAt, wrongCount, finished, lastResult, readTarget(target))
                    announce(ctx, "这一句重新开始")
                    fm.clearFocus()
                    kb?.hide()
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp),
                content = { Text("重新开始") }
            )
        }
    }
}
