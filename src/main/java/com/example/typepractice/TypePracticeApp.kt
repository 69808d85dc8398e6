/*
 * Builds a two-tab Compose typing-practice app in which AppRoot holds an integer mode that chooses
 * between LearnScreen and SentenceScreen and drives the bottom navigation bar. SentenceScreen
 * keeps each round's state in remembered holders: level, target sentence, field text, start time,
 * wrong count, finished flag, result text and best speed. It passes those holders to plain helper
 * functions. reset starts a round, submit compares the input with the target, works out speed and
 * writes the result text, and pick draws a sentence for a level from WordBank. skinScheme turns
 * Skin values into a Material colour scheme, and StableApp wraps AppRoot in that theme.
 */
package com.example.typepractice

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.elvaria.universe.Skin
import kotlin.math.roundToInt

// The two colour schemes used by the app, one light and one dark. Slots not set here keep the
// Material defaults.
private val TypeLight: ColorScheme = lightColorScheme(
    primary = Color(0xFF0B4F8A),
    onPrimary = Color.White,
    background = Color(0x00000000), // transparent
    onBackground = Color(0xFF1F2A33),
    surface = Color(0xFFFFFBF5),
    onSurface = Color(0xFF1F2A33),
    surfaceVariant = Color(0xFFE8EEF4),
    onSurfaceVariant = Color(0xFF111111),
    outline = Color(0xFF8A9AA8),
)

/**
 * Dark counterpart of TypeLight with the same slots set, so switching between them changes colours
 * only, not which slots are overridden.
 */
private val SpaceScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FB2FF),
    onPrimary = Color(0xFF001A38),
    background = Color(0x00000000), // transparent
    onBackground = Color(0xFFF1F5FF),
    surface = Color(0xF20E1424),
    onSurface = Color(0xFFF1F5FF),
    surfaceVariant = Color(0xE616203A),
    onSurfaceVariant = Color(0xFFE3EAFA),
    outline = Color(0xFF6F87B4),
)

/**
 * Tab icon fades to 0.2 alpha unless mode is 0, and animateFloatAsState animates the change when
 * the tab is switched.
 */
@Composable
private fun LearnIcon(mode: Int) {
    Icon(
        imageVector = Icons.Default.MenuBook,
        contentDescription = "学习",
        modifier = Modifier.alpha(
            animateFloatAsState(targetValue = if (mode == 0) 1f else 0.2f, label = "learn_tab_alpha").value
        )
    )
}

@Composable
private fun LearnLabel() {
    Text(
        text = "学习",
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Same fade as LearnIcon, but fully opaque only when mode is 1.
 */
@Composable
private fun SentenceIcon(mode: Int) {
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = "练习",
        modifier = Modifier.alpha(
            animateFloatAsState(targetValue = if (mode == 1) 1f else 0.2f, label = "sentence_tab_alpha").value
        )
    )
}

@Composable
private fun SentenceLabel() {
    Text(
        text = "练习",
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Holds mode with remember rather than rememberSaveable, so it returns to 0 (learn) whenever this
 * composition is recreated.
 */
@Composable
fun AppRoot() {
    // 模式：0=学习(键入)，1=练习(例句)
    var mode by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize()) {
        // 主内容区域
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, top = 30.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "打字小练",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() }
                )
            }

            // Any mode other than 0 shows SentenceScreen, so the two navigation items are the only
            // way to choose a screen.
            when (mode) {
                0 -> LearnScreen()
                else -> SentenceScreen()
            }
        }

        // 底部导航栏
        NavigationBar {
            NavigationBarItem(
                selected = mode == 0,
                onClick = {
                    mode = 0
                },
                icon = { LearnIcon(mode = mode) },
                label = { LearnLabel() }
            )
            NavigationBarItem(
                selected = mode == 1,
                onClick = {
                    mode = 1
                },
                icon = { SentenceIcon(mode = mode) },
                label = { SentenceLabel() }
            )
        }
    }
}

/**
 * All round state lives in remembered holders that are created once, and the click and edit
 * lambdas pass the holders themselves to the helpers below, so each helper reads and writes the
 * current values rather than captured copies.
 */
@Composable
fun SentenceScreen() {
    val ctx = LocalContext.current
    val fm = LocalFocusManager.current
    val kb = LocalSoftwareKeyboardController.current
    // Starts at level 1 to match the level used for the first target on the next line; otherwise
    // the selected-level label and the sentence would disagree until a level button was pressed.
    val level = remember { mutableIntStateOf(1) }
    val target = remember { mutableStateOf(pick(ctx, 1, null)) }
    val field = remember { mutableStateOf(TextFieldValue("")) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val wrongCount = remember { mutableIntStateOf(0) }
    val finished = remember { mutableStateOf(false) }
    val lastResult = remember { mutableStateOf("") }
    val bestSpeed = remember { mutableIntStateOf(Stats.bestSpeed(ctx)) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One button per level 0 to 2. A click stores the level first, then draws a sentence
            // from that level that differs from the current one, resets the round, announces the
            // change and dismisses the focus and keyboard.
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
            // clearAndSetSemantics replaces the text's own semantics with a description of the
            // target. The remembered lambda captures the holder, not a string, so it reads the
            // sentence that is current when it runs.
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

        OutlinedTextField(
            value = readField(field),
            onValueChange = remember {
                {
                        nv: TextFieldValue ->
                    if (!isFinished(finished)) {
                        writeField(field, nv)
                        // Timing starts at the first edit with non-empty text. Clearing the field
                        // later does not restart it, because startedAt is no longer 0.
                        if (readStartedAt(startedAt) == 0L && nv.text.length > 0) {
                            writeStartedAt(startedAt, System.currentTimeMillis())
                        }
                    }
                    // Returns Unit explicitly so the lambda's last expression matches
                    // onValueChange's function type.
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

        // The result panel is shown only while lastResult holds text, and reset empties it, so the
        // panel disappears at the start of each round.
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
            // Draws a new sentence at the current level, excluding the current one, and resets
            // every round field.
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
            // Passes the current target back to reset, so the same sentence restarts with an empty
            // field, no start time and no result.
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

/**
 * Turns a zero-based position into a one-based one, for example (0, '好') becomes "第 1 个字应该是「好」".
 */
private val errorDetail: (Pair<Int, Char>) -> String = { (i, ch) ->
    "第 ${i + 1} 个字应该是「$ch」"
}

/* ──────────────── Round helpers ──────────────── */

private fun reset(
    targetState: MutableState<String>,
    fieldState: MutableState<TextFieldValue>,
    startedAtState: MutableLongState,
    wrongCountState: MutableIntState,
    finishedState: MutableState<Boolean>,
    lastResultState: MutableState<String>,
    new: String
) {
    // A start time of 0 means the round has not started; both the edit handler and submit test for
    // that value.
    targetState.value = new
    fieldState.value = TextFieldValue("")
    startedAtState.longValue = 0L
    wrongCountState.intValue = 0
    finishedState.value = false
    lastResultState.value = ""
}

/* 练习页状态的读写 */
private fun readLevel(s: MutableIntState): Int = s.intValue
private fun writeLevel(s: MutableIntState, v: Int) { s.intValue = v }
private fun readTarget(s: MutableState<String>): String = s.value
private fun readField(s: MutableState<TextFieldValue>): TextFieldValue = s.value
private fun writeField(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
private fun isFinished(s: MutableState<Boolean>): Boolean = s.value
private fun readStartedAt(s: MutableLongState): Long = s.longValue
private fun writeStartedAt(s: MutableLongState, v: Long) { s.longValue = v }
private fun readLastResult(s: MutableState<String>): String = s.value

/**
 * Scores one attempt. It compares character by character after stripMarks, derives whole seconds
 * and characters per minute, writes a summary into lastResult, may record a new best, and
 * announces the summary.
 */
private fun submit(
    fm: FocusManager,
    kb: SoftwareKeyboardController?,
    ctx: Context,
    finishedState: MutableState<Boolean>,
    targetState: MutableState<String>,
    fieldState: MutableState<TextFieldValue>,
    startedAtState: MutableLongState,
    lastResultState: MutableState<String>,
    bestSpeedState: MutableIntState
) {
    // After a fully correct submit, further Done presses do nothing until reset clears finished.
    if (finishedState.value) return
    // Both the target and the input go through stripMarks before any length or character is
    // compared, so the counts and positions below refer to the stripped strings.
    val target = targetState.value.stripMarks()
    val user = fieldState.value.text.stripMarks()
    // Empty input only triggers a spoken prompt; timing, focus and the keyboard are left as they
    // are.
    if (user.isEmpty()) {
        announce(ctx, "还没打呢")
        return
    }
    // 起始计时
    if (startedAtState.longValue == 0L) startedAtState.longValue = System.currentTimeMillis()
    // Integer division floors to whole seconds, and the minimum of 1 avoids dividing by zero
    // below. For example, 2500 ms gives 2 and 400 ms gives 1.
    val sec = ((System.currentTimeMillis() - startedAtState.longValue) / 1000L).coerceAtLeast(1L)

    fm.clearFocus()
    kb?.hide()

    // 比对
    val wrongs = mutableListOf<Pair<Int, Char>>()
    // Compares position by position over the target only. For target "你好吗" and input "你们", the
    // wrongs are (1,'好') and (2,'吗'). Extra typed characters are not counted here but still fail
    // the length test below.
    for (i in target.indices) {
        if (i >= user.length || user[i] != target[i]) wrongs += i to target[i]
    }
    // Speed counts the target's length, not what was typed. For example, 12 characters in 20
    // seconds gives 12 × 60 / 20 = 36.
    val perMin = (target.length * 60.0 / sec).roundToInt()
    val isFullRight = wrongs.isEmpty() && user.length == target.length
    // Only an exact, same-length match ends the round; a partial answer can be edited and
    // submitted again.
    if (isFullRight) finishedState.value = true

    lastResultState.value = buildString {
        append(if (isFullRight) "这局全对，打字 ${target.length} 个字，" else "这局打字 ${target.length} 个字，")
        append("用时 $sec 秒，一分钟 $perMin 个字，${if (isFullRight) "错了 0 个字。" else "错了 ${wrongs.size} 个字。"}")
        if (!isFullRight) {
            // Lists at most six mistakes joined by "；" and sums up the rest. With 9 wrongs, 6 are
            // shown followed by "后头还有 3 个错的".
            append(wrongs.take(6).joinToString("；", transform = errorDetail))
            if (wrongs.size > 6) append("；后头还有 ${wrongs.size - 6} 个错的")
        }
    }
    // A new best is recorded only for a fully correct round that is strictly faster than the
    // stored best. The state and Stats are both updated, and the note is added before the
    // announcement, so it is spoken as well.
    if (isFullRight && perMin > bestSpeedState.intValue) {
        bestSpeedState.intValue = perMin
        Stats.saveBest(ctx, perMin)
        lastResultState.value += "破纪录了。"
    }
    announce(ctx, lastResultState.value)
}

/**
 * Removes the excluded sentence, but if that leaves nothing, as with a one-sentence bank, it falls
 * back to the whole pool and may repeat it. An empty bank makes random() throw.
 */
private fun pick(ctx: Context, level: Int, exclude: String?): String {
    val pool = WordBank.bankFor(level)
    return pool.filter { it != exclude }.ifEmpty { pool }.random()
}

/* ──────────────── Skin scheme ──────────────── */

@Composable
fun skinScheme(): ColorScheme {
    val context = LocalContext.current
    // runCatching swallows any failure from Skin.load, and the reads below then use whatever
    // values Skin currently holds.
    runCatching { Skin.load(context) }
    // Skin.isLight chooses the light or dark builder. Both share the same slot mapping and a
    // transparent background, so whatever is drawn behind the app shows through.
    val light = Skin.isLight()
    val accent = Color(Skin.ACCENT)
    val text = Color(Skin.TEXT)
    val sub = Color(Skin.SUB)
    val card = Color(Skin.CARD)
    val cardPress = Color(Skin.CARD_PRESS)
    val bg = Color.Transparent
    return if (light) {
        lightColorScheme(primary = accent, onPrimary = Color.White,
            background = bg, onBackground = text,
            surface = card, onSurface = text,
            surfaceVariant = cardPress, onSurfaceVariant = sub,
            outline = sub)
    } else {
        // Only onPrimary differs from the light branch: it uses a fixed colour instead of white.
        darkColorScheme(primary = accent, onPrimary = Color(0xFF001A38),
            background = bg, onBackground = text,
            surface = card, onSurface = text,
            surfaceVariant = cardPress, onSurfaceVariant = sub,
            outline = sub)
    }
}

/** 根：皮肤配色，字色取皮肤背景上的前景色 */
@Composable
fun StableApp() {
    // skinScheme runs on every recomposition of StableApp, so the skin is loaded again each time.
    MaterialTheme(colorScheme = skinScheme()) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            AppRoot()
        }
    }
}

/* ──────────────── A11y shim ──────────────── */

private fun announce(ctx: Context, text: String) {
    // All spoken feedback in SentenceScreen and submit goes through this single call to
    // A11y.announce.
    A11y.announce(ctx, text)
}
