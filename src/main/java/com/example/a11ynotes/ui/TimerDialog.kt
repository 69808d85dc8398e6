/*
 * Each function is standalone and shares no state; the parsers trim their input and return null
 * rather than throwing when text can't be read or the result is out of range. Durations come back
 * in milliseconds, matching what formatClock takes.
 */
package com.example.a11ynotes.ui

import java.util.Locale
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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import com.example.a11ynotes.R
import com.example.a11ynotes.util.TimedReminders
import com.example.a11ynotes.util.TimerPresets

// These functions turn typed timer text into milliseconds, format a millisecond count as a clock
// string, and parse typed clock times into an hour and minute pair.
fun parseTimerInput(raw: String): Long? {
    val t = raw.trim()
    if (t.isEmpty()) return null

    // 纯数字：按秒
    if (t.all { it.isDigit() }) {
        // A digit run too long for a Long yields null here; "0" passes but is rejected below.
        val sec = t.toLongOrNull() ?: return null
        if (sec <= 0L) return null
        return sec * 1000L
    }

    // mm:ss 或 hh:mm:ss
    if (t.contains(":") || t.contains("：")) {
        val parts = t.replace("：", ":").split(":").map { it.trim() }
        if (parts.isNotEmpty() && parts.all { it.isNotEmpty() && it.all { ch -> ch.isDigit() } }) {
            // Parts fold as base-60 digits and are not range-checked: "1:30:05" gives
            // (1*60+30)*60+5 = 5405 s, and "0:90" gives 90 s.
            val totalSec = parts.fold(0L) { acc, part ->
                acc * 60L + (part.toLongOrNull() ?: 0L)
            }
            if (totalSec <= 0L) return null
            return totalSec * 1000L
        }
        // A colon with an empty or non-digit part, such as "1:" or "1:a", is rejected.
        return null
    }

    // 支持：2分钟 / 1小时30分钟 / 1小时2分3秒
    val regex = Regex("([0-9]+)(小时|时|分钟|分|秒)")
    val matches = regex.findAll(t).toList()
    if (matches.isEmpty()) return null

    var totalSec = 0L
    var hasValid = false
    for (m in matches) {
        val n = m.groupValues[1].toLongOrNull() ?: continue
        val unit = m.groupValues[2]
        val sec = when (unit) {
            "小时", "时" -> n * 3600L
            "分钟", "分" -> n * 60L
            "秒" -> n
            else -> 0L
        }
        totalSec += sec
        hasValid = true
    }
    if (!hasValid || totalSec <= 0L) return null
    return totalSec * 1000L
}

fun formatClock(ms: Long): String {
    // Negative input clamps to zero and partial seconds truncate. 5999 ms shows as "00:05", and
    // 3723000 ms as "1:02:03" with unpadded hours.
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val hh = totalSec / 3600L
    val mm = (totalSec % 3600L) / 60L
    val ss = totalSec % 60L
    return if (hh > 0L) {
        "%d:%02d:%02d".format(Locale.ROOT, hh, mm, ss)
    } else {
        "%02d:%02d".format(Locale.ROOT, mm, ss)
    }
}

fun parseClockInput(raw: String): Pair<Int, Int>? {
    // Dots become colons, so "7.30" parses like "7:30".
    val normalized = raw
        .trim()
        .replace("：", ":")
        .replace("．", ":")
        .replace(".", ":")
        .replace(" ", "")
        .replace("点钟", "点")

    if (normalized.isEmpty()) return null

    // 处理中文时段词
    val pmWords = listOf("下午", "午后", "傍晚", "晚上", "夜里", "夜间")
    val amWords = listOf("上午", "早上", "早晨", "清晨", "凌晨", "清早")
    val noonWords = listOf("中午", "正午")

    var text = normalized
    var meridiem: Int = 0 // -1=am, 0=none, 1=pm, 2=noon
    // The prefix lists are tried pm, then am, then noon, and at most one prefix is stripped.
    for (w in pmWords) {
        if (text.startsWith(w)) {
            text = text.removePrefix(w)
            meridiem = 1
            break
        }
    }
    if (meridiem == 0) {
        for (w in amWords) {
            if (text.startsWith(w)) {
                text = text.removePrefix(w)
                meridiem = -1
                break
            }
        }
    }
    if (meridiem == 0) {
        for (w in noonWords) {
            if (text.startsWith(w)) {
                text = text.removePrefix(w)
                meridiem = 2
                break
            }
        }
    }
    if (text.isEmpty()) return null

    var hour: Int
    var minute: Int

    when {
        text.all { it.isDigit() } -> {
            when (text.length) {
                // One or two digits are an hour alone. Three or four digits take the last two as
                // minutes, so "930" gives 9:30.
                1, 2 -> {
                    hour = text.toIntOrNull() ?: return null
                    minute = 0
                }
                3, 4 -> {
                    val h = text.substring(0, text.length - 2).toIntOrNull() ?: return null
                    val m = text.substring(text.length - 2).toIntOrNull() ?: return null
                    hour = h
                    minute = m
                }
                else -> return null
            }
        }
        else -> {
            // The minute group may be empty, so "7点" gives 7:00.
            val m1 = Regex("^([0-9]{1,2})[:点时]([0-9]{0,2})分?$").find(text)
            if (m1 == null) return null
            hour = m1.groupValues[1].toIntOrNull() ?: return null
            minute = m1.groupValues[2].ifBlank { "0" }.toIntOrNull() ?: return null
        }
    }

    // 应用中午/上下午
    when (meridiem) {
        1 -> { // pm
            // Only 1 to 11 shift, so "下午12点" stays 12 and "下午13点" stays 13.
            if (hour in 1..11) hour += 12
        }
        -1 -> { // am
            if (hour == 12) hour = 0
        }
        2 -> { // noon
            if (hour in 1..11) hour += 12
        }
    }

    // Out-of-range values such as "25:00" or "9:75" end here as null.
    if (hour !in 0..23 || minute !in 0..59) return null
    return Pair(hour, minute)
}

/*
 * Renders a labelled number picker whose value is owned by the caller. The box never stores the
 * number; it only reports new values through onChange. A vertical drag steps the value by one. A
 * double-tap opens a dialog where a number can be typed, and a typed number is also passed to
 * announce. Both paths clamp into range before reporting.
 */
/** Number wheel: drag vertically to step the value, double-tap to type one in. 上下滑改数字，双击输入 */
@OptIn(ExperimentalFoundationApi::class)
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

/*
 * Pairs of private helpers read or write the value of whatever MutableState the caller passes in,
 * so they keep no state of their own. ClockLine fetches the timer text from TimerController once
 * per composition. It draws that text as a headline and hands the same string to accessibility
 * semantics.
 */
// State accessors used by the timer screen's delegated properties.
private fun showReminderMenuValue(state: MutableState<Boolean>): Boolean = state.value
private fun showReminderValue(state: MutableState<Boolean>): Boolean = state.value
private fun remTimeValue(state: MutableState<String>): String = state.value
private fun remTextValue(state: MutableState<String>): String = state.value
private fun showNewValue(state: MutableState<Boolean>): Boolean = state.value
private fun newNameValue(state: MutableState<String>): String = state.value
private fun newDurationValue(state: MutableState<String>): String = state.value

/**
 * Writing a MutableState's value makes Compose recompose whatever read it, so these setters can
 * drive UI changes.
 */
private fun setShowReminderMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowReminder(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRemTime(state: MutableState<String>, value: String) { state.value = value }
private fun setRemText(state: MutableState<String>, value: String) { state.value = value }
private fun setShowNew(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setNewName(state: MutableState<String>, value: String) { state.value = value }
private fun setNewDuration(state: MutableState<String>, value: String) { state.value = value }

// Shows the current timer text and exposes the same text as its content description.
@Composable
fun ClockLine() {
    // The text is read once here and reused below, so what is drawn and what is described always
    // match within a composition.
    val text = TimerController.currentText()

    Text(
        text,
        modifier = Modifier.semantics {
            // Assigning the identical string keeps what accessibility services announce in step
            // with the visible clock text.
            contentDescription = text
        },
        style = MaterialTheme.typography.headlineMedium
    )
}

/*
 * Builds a timer screen with a minutes field, start/stop, pause, lap and reset controls, a mode
 * switch, a list of saved named timers, and three dialogs for reminders and new timers. Timer
 * state (input, running, countDown, laps) is read from TimerController, and every timer button
 * calls one of its methods with announce, so spoken feedback goes back through the caller's
 * callback. Saved presets and reminders sit in local state holders. After every add or remove,
 * each holder gets a fresh load from TimerPresets or TimedReminders, so the lists show what those
 * stores return. The three dialog flags are separate booleans, and the reminder menu's add action
 * clears one and sets the next in a single handler.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TimerScreen(announce: (String) -> Unit) {
    val ctx = LocalContext.current
    // This is loaded once per entry into composition. Later changes appear only when presets.value
    // is assigned a fresh load, as the long-press and save handlers do.
    val presets = remember { mutableStateOf(TimerPresets.load(ctx)) }
    // dropExpired runs before the first load, so the initial list is read after it. Because both
    // calls sit inside remember, they run once and not on every recomposition.
    val reminders = remember {
        TimedReminders.dropExpired(ctx)
        mutableStateOf(TimedReminders.load(ctx))
    }
    // These are the dialog visibility flags and their field texts. addReminder and openNew clear
    // the texts before their dialogs open, so a dialog never starts with text from an earlier
    // entry.
    var showReminderMenu by remember { mutableStateOf(false) }
    var showReminder by remember { mutableStateOf(false) }
    var remTime by remember { mutableStateOf("") }
    var remText by remember { mutableStateOf("") }
    var showNew by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newDuration by remember { mutableStateOf("") }

    // This is keyed on Unit, so restore runs when the screen enters composition and again only if
    // the screen leaves and comes back.
    LaunchedEffect(Unit) { TimerController.restore(ctx, announce) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 36.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "时光计时",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() }
        )

        // The field's value is held by TimerController, not by local state, so a preset tap that
        // sets input also shows its value here.
        OutlinedTextField(
            value = TimerController.input,
            onValueChange = { TimerController.input = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            placeholder = {
                Text(stringResource(R.string.timer_label_minutes))
            },
            singleLine = true,
        )

        ClockLine()

        // The click tests running at click time: if it is true the button calls stopAndRefresh,
        // otherwise start.
        Button(
            onClick = {
                if (TimerController.running) {
                    TimerController.stopAndRefresh(ctx, announce)
                } else {
                    TimerController.start(ctx, announce)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) {
            // The label is chosen from the same running flag that the click handler tests, so the
            // label and the action always agree.
            Text(
                    if (TimerController.running) stringResource(
                        R.string.timer_action_stop
                    ) else stringResource(R.string.timer_action_start)
                )
        }

        // 运行中才显示暂停按钮。
        if (TimerController.running) {
            // This button shows only while running. Its label is fixed, and the choice between
            // pausing and resuming is left to togglePauseAndRefresh.
            OutlinedButton(
                onClick = {
                    TimerController.togglePauseAndRefresh(ctx, announce)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            ) {
                Text("暂停")
            }
        }

        // 计次和重置只在秒表模式出现。
        if (!TimerController.countDown) {
            // This row appears only when countDown is false. weight(1f) on both buttons splits the
            // row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The lambda is keyed on announce, so it is rebuilt whenever the caller passes a
                // different callback instead of keeping the first one.
                val onLap = remember(announce) { { TimerController.lap(announce) } }
                OutlinedButton(
                    onClick = onLap,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                ) {
                    Text(stringResource(R.string.timer_action_lap))
                }
                OutlinedButton(
                    onClick = { TimerController.resetAndRefresh(ctx, announce) },
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                ) {
                    Text(stringResource(R.string.timer_action_reset))
                }
            }
        }

        // The same mode string goes into contentDescription, so a screen reader speaks exactly
        // what is displayed.
        Text(
            text = "现在：${if (TimerController.countDown) "倒计时" else "秒表"}",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "现在：${if (TimerController.countDown) "倒计时" else "秒表"}" },
        )

        // 计次列表——只在秒表模式 + 有记录时渲。
        if (!TimerController.countDown && TimerController.laps.isNotEmpty()) {
            Text(
                "计次",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() }
            )
            // withIndex is zero-based, so the first lap is labelled 1. The spoken description uses
            // a comma where the visible text has a full-width space.
            for ((i, t) in TimerController.laps.withIndex()) {
                Text(
                    text = "第 ${i + 1} 段　${formatClock(t)}",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.semantics {
                        contentDescription = "第 ${i + 1} 段，${formatClock(t)}"
                    },
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lap/reset row, the lap list and the mode text all read countDown, so whatever
            // this call does to it decides which of them render.
            OutlinedButton(
                onClick = {
                    TimerController.flipModeAndRefresh(ctx, announce)
                },
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            ) {
                Text(stringResource(R.string.timer_action_mode_flip))
            }
            // Reminders are reloaded before the menu opens, so the menu lists what TimedReminders
            // holds at the moment of the tap rather than what was loaded when the screen first
            // composed.
            OutlinedButton(
                onClick = {
                    reminders.value = TimedReminders.load(ctx)
                    showReminderMenu = true
                },
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            ) {
                Text(stringResource(R.string.timer_action_reminders))
            }
        }

        Text(
            "计时列表",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() }
        )
        // Both fields are cleared on every open, so text from a saved or cancelled entry never
        // carries over into the next one.
        val openNew = remember {
            { showNew = true; newName = ""; newDuration = "" }
        }
        OutlinedButton(
            onClick = openNew,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) {
            Text("＋ 新建计时器")
        }
        // A tap sets the input to the preset's ms divided by 1000 before start runs. For example,
        // 90000 ms becomes "90". A long press removes the preset by name and ms, then reloads the
        // list so the row disappears.
        for (preset in presets.value) {
            // 单击按预设开始计时，长按删除预设。
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onLongClick = {
                            TimerPresets.remove(ctx, preset.name, preset.ms)
                            presets.value = TimerPresets.load(ctx)
                            announce("已删掉「${preset.name}」")
                        },
                        onClick = {
                            TimerController.input = (preset.ms / 1000L).toString()
                            TimerController.start(ctx, announce)
                            announce("按「${preset.name}」开始，${formatClock(preset.ms)}")
                        },
                    )
                    .semantics {
                        // The name and formatted duration are joined into one description, so the
                        // whole card is read as a single item.
                        contentDescription =
                            "${preset.name}，${formatClock(preset.ms)}"
                    },
                shape = RoundedCornerShape(10.dp),
                tonalElevation = 2.dp,
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(preset.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        formatClock(preset.ms),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // 提醒列表弹窗
    if (showReminderMenu) {
        // dismissMenu and menuAction behave the same way. Tapping outside the dialog or pressing
        // 关闭 only clears showReminderMenu.
        val dismissMenu = remember { { showReminderMenu = false } }
        val menuAction = remember { { showReminderMenu = false } }
        // This clears both reminder fields and swaps the dialogs in one handler, so the menu
        // closes and the new-reminder dialog opens in the same recomposition.
        val addReminder = remember {
            { remTime = ""; remText = ""; showReminderMenu = false; showReminder = true }
        }
        AlertDialog(
            onDismissRequest = dismissMenu,
            confirmButton = {
                TextButton(onClick = menuAction) {
                                    Text("关闭")
                                }
            },
            title = { Text("定时提醒") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    TextButton(
                        onClick = addReminder,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.timer_action_reminder_add))
                    }
                    // The empty notice sits above the list. When entries exist, this branch is
                    // skipped and forEach draws one button per reminder.
                    if (reminders.value.isEmpty()) {
                        Text("还没有提醒", style = MaterialTheme.typography.bodyLarge)
                    }
                    // Tapping an entry deletes it. The list is then reloaded from TimedReminders
                    // rather than edited in place, so the dialog shows the stored set, and
                    // r.speak() supplies each button's text.
                    reminders.value.forEach { r ->
                        TextButton(
                            onClick = {
                                TimedReminders.remove(ctx, r)
                                reminders.value = TimedReminders.load(ctx)
                                announce("已删除")
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text(r.speak()) }
                    }
                }
            },
        )
    }

    // 新建提醒输入
    if (showReminder) {
        // Both lambdas only hide this dialog. Typed text stays in remTime and remText until
        // addReminder clears it.
        val dismissReminder = remember { { showReminder = false } }
        val closeReminder = remember { { showReminder = false } }
        AlertDialog(
            onDismissRequest = dismissReminder,
            confirmButton = {
                TextButton(onClick = {
                    val m = remTime.toIntOrNull()
                    if (m != null && m > 0) {
                        // 现在往后推 m 分钟，取那一刻的时、分
                        val at = java.util.Calendar.getInstance().apply { add(java.util.Calendar.MINUTE, m) }
                        TimedReminders.add(ctx, at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE), remText)
                        // This refreshes the held list right after the add. The menu is already
                        // closed because addReminder hid it, so only this dialog needs closing.
                        reminders.value = TimedReminders.load(ctx)
                        showReminder = false
                    } else {
                        // Any text that is not an Int above zero lands here, such as blank input,
                        // letters, 0, -5 or a number past Int range. The dialog stays open with
                        // its text intact.
                        announce("请输入时间（分钟）")
                    }
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = closeReminder) { Text("取消") }
            },
            title = { Text("新建提醒") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This field accepts any text. Numbers are checked only when 保存 is pressed,
                    // through toIntOrNull.
                    OutlinedTextField(
                        value = remTime,
                        onValueChange = { remTime = it },
                        label = { Text("分钟后提醒") },
                        placeholder = { Text("分钟") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    val remTextVal = remText
                    OutlinedTextField(
                        value = remTextVal,
                        onValueChange = { remText = it },
                        label = { Text(stringResource(R.string.timer_label_reminder_text)) },
                        placeholder = { Text("提醒内容") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
        )
    }

    // 新建计时器：名字 + 时长。
    if (showNew) {
        // As with the reminder dialog, both lambdas just hide this dialog and leave newName and
        // newDuration for openNew to clear.
        val dismissNew = remember { { showNew = false } }
        val closeNew = remember { { showNew = false } }
        AlertDialog(
            onDismissRequest = dismissNew,
            confirmButton = {
                TextButton(onClick = {
                    val name = newName.trim()
                    val m = newDuration.toIntOrNull()
                    if (name.isEmpty() || m == null || m <= 0) {
                        // The name is trimmed before the check, so a name of only spaces is
                        // rejected and " 茶 " is saved as "茶". The duration must parse to an Int
                        // above zero.
                        announce("请输入名字和时长")
                    } else {
                        // add takes the typed minute count as ms. presets is then reloaded,
                        // so the new card appears in the list before the dialog closes.
                        TimerPresets.add(ctx, name, m * 60_000L)
                        presets.value = TimerPresets.load(ctx)
                        showNew = false
                        announce("已添加「$name」")
                    }
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = closeNew) { Text("取消") }
            },
            title = { Text("新建计时器") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val newNameVal = newName
                    OutlinedTextField(
                        value = newNameVal,
                        onValueChange = { newName = it },
                        label = { Text("计时器名字") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // Like the name field, this accepts any text, and bad input is caught only
                    // when 保存 is pressed.
                    OutlinedTextField(
                        value = newDuration,
                        onValueChange = { newDuration = it },
                        label = { Text("时长（分钟）") },
                        placeholder = { Text("分钟") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
        )
    }
}
