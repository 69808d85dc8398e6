package com.example.typepractice

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.elvaria.universe.Skin

import kotlin.math.roundToInt

/**
 * The index is zero-based, so it is shown plus one.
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
    targetState.value = new
    fieldState.value = TextFieldValue("")
    startedAtState.longValue = 0L
    wrongCountState.intValue = 0
    finishedState.value = false
    lastResultState.value = ""
}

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
    // Once a round is fully right, further submits do nothing until reset clears the flag.
    if (finishedState.value) return
    val target = stripMarks(targetState.value)
    val user = stripMarks(fieldState.value.text)
    if (user.isEmpty()) {
        announce(ctx, "还没打呢")
        return
    }
    // 起始计时
    if (startedAtState.longValue == 0L) startedAtState.longValue = System.currentTimeMillis()
    // Whole seconds, truncated and floored at 1 so perMin never divides by zero. A submit with no
    // prior start time counts as 1 second.
    val sec = ((System.currentTimeMillis() - startedAtState.longValue) / 1000L).coerceAtLeast(1L)

    fm.clearFocus()
    kb?.hide()

    // 比对
    val wrongs = mutableListOf<Pair<Int, Char>>()
    for (i in target.indices) {
        // A missing character counts as wrong. Extra typed characters past the target's end never
        // enter wrongs.
        if (i >= user.length || user[i] != target[i]) wrongs += i to target[i]
    }
    // Speed uses the target's length, not what was typed. For example, 30 characters in 45 seconds
    // gives 40.
    val perMin = (target.length * 60.0 / sec).roundToInt()
    // The length check catches extra trailing characters, which wrongs cannot see.
    val isFullRight = wrongs.isEmpty() && user.length == target.length
    if (isFullRight) finishedState.value = true

    lastResultState.value = buildString {
        append(if (isFullRight) "这局全对，打字 ${target.length} 个字，" else "这局打字 ${target.length} 个字，")
        append("用时 $sec 秒，一分钟 $perMin 个字，${if (isFullRight) "错了 0 个字。" else "错了 ${wrongs.size} 个字。"}")
        if (!isFullRight) {
            // At most six mistakes are spelled out, and the rest are summarised as a count.
            append(wrongs.take(6).joinToString("；", transform = errorDetail))
            if (wrongs.size > 6) append("；后头还有 ${wrongs.size - 6} 个错的")
        }
    }
    // Only a fully right round can set a new best speed.
    if (isFullRight && perMin > bestSpeedState.intValue) {
        bestSpeedState.intValue = perMin
        Stats.saveBest(ctx, perMin)
        lastResultState.value += "破纪录了。"
    }
    announce(ctx, lastResultState.value)
}

private fun pick(ctx: Context, level: Int, exclude: String): String {
    val pool = WordBank.bankFor(level)
    // If exclude is the only entry, the whole pool is used again. random() throws on an empty
    // pool.
    return pool.filter { it != exclude }.ifEmpty { pool }.random()
}

/* ──────────────── Skin scheme ──────────────── */

@Composable
fun skinScheme(): ColorScheme {
    val context = LocalContext.current
    // A load failure is ignored, and whatever Skin already holds is used.
    runCatching { Skin.load(context) }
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
        darkColorScheme(primary = accent, onPrimary = Color(0xFF001A38),
            background = bg, onBackground = text,
            surface = card, onSurface = text,
            surfaceVariant = cardPress, onSurfaceVariant = sub,
            outline = sub)
    }
}

/* ──────────────── A11y shim ──────────────── */

private fun announce(ctx: Context, text: String) {
    A11y.announce(ctx, text)
}
