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
package com.example.a11ynotes.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.a11ynotes.R
import com.example.a11ynotes.util.TimedReminders
import com.example.a11ynotes.util.TimerPresets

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
        // calls setInput also shows its value here.
        OutlinedTextField(
            value = TimerController.input,
            onValueChange = { TimerController.setInput(it) },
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
                            TimerController.setInput((preset.ms / 1000L).toString())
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
                        // The minute count is split into zero-padded hours and minutes. For
                        // example, 90 becomes 01:30 and 5 becomes 00:05, while 6000 gives 100:00.
                        val hhmm = "%02d:%02d".format(m / 60, m % 60)
                        TimedReminders.add(ctx, hhmm, remText)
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
                        // addNamed receives the minute count as typed. presets is then reloaded,
                        // so the new card appears in the list before the dialog closes.
                        TimerPresets.addNamed(ctx, name, m)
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
