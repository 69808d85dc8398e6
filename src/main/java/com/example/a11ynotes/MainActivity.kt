/*
 * Entry screen of the notes app: after the SafeLock gate it paints the skin, builds NoteViewModel
 * and reschedules timed reminders, then shows either the timer or the note list and detail screens
 * in Compose. showTimer is Compose state, so setting it from onNewIntent switches the screen.
 * Background work starts only when the activity opens in notes mode: startUp runs one-off crash,
 * import and alarm tasks on IO and keeps collecting the note list to reschedule the unlock alarm
 * and sync backups.
 */
package com.example.a11ynotes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.elvaria.universe.SafeLock
import com.elvaria.universe.Skin
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.ui.A11yNotesTheme
import com.example.a11ynotes.ui.NoteDetailScreen
import com.example.a11ynotes.ui.NoteListScreen
import com.example.a11ynotes.ui.TimerScreen
import com.example.a11ynotes.util.BackupManager
import com.example.a11ynotes.util.CrashLog
import com.example.a11ynotes.util.Rescue
import com.example.a11ynotes.util.TimedReminders
import com.example.a11ynotes.util.UnlockAlarm
import com.example.a11ynotes.util.UnlockNotify
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 时光笔记：列表和单条笔记两屏；带 start=timer 进来是计时器。 */
class MainActivity : ComponentActivity() {
    // 计时页 / 笔记列表
    private var showTimer by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val timer = intent?.getStringExtra("start") == "timer"
        // When the gate refuses, onCreate returns before any content is set, reminders are
        // rescheduled or startUp runs.
        if (!SafeLock.enter(this, if (timer) "timer" else "notes")) return
        runCatching { Skin.paintWindow(this) }
        // 工厂按本次的 application 建（默认工厂是全进程缓存的那个）
        val vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[NoteViewModel::class.java]
        // Wrapped so that a failure here does not stop startup; it runs in both modes.
        runCatching { TimedReminders.rescheduleAll(applicationContext) }
        // Only a notes-mode launch starts this, and onNewIntent never calls it later.
        if (!timer) startUp(vm)
        showTimer = timer
        setContent {
            // 底色透明好透出皮肤，字色得另给：取皮肤的正文色
            A11yNotesTheme { CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
                // Returning here skips the notes UI, so openNote is not created while the timer
                // shows.
                if (showTimer) { TimerScreen(::announce); return@CompositionLocalProvider }
                // null = 列表；0 = 新建；其它 = 打开那条
                var openNote by rememberSaveable { mutableStateOf<Long?>(null) }
                val id = openNote
                if (id != null) NoteDetailScreen(vm, id, ::announce) { openNote = null }
                else NoteListScreen(vm, ::announce) { openNote = it }
            } }
        }
    }

    /** 计时通知等再次带 start=timer 进来：过锁后换成计时页 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new extras.
        setIntent(intent)
        // This only switches to the timer, never back; if the gate refuses, the screen stays as it
        // was.
        if (intent.getStringExtra("start") == "timer" && SafeLock.enter(this, "timer")) showTimer = true
    }

    /** 给读屏念一句 */
    fun announce(text: String) {
        // Does nothing when the window or its decor view is null.
        window?.decorView?.announceForAccessibility(text)
    }

    /** 启动时：接管崩溃、导旧库、补推到期、排下一个封存闹钟；笔记一变就重排闹钟、同步到备份文件夹 */
    private fun startUp(vm: NoteViewModel) {
        val app = applicationContext
        CrashLog.install(app)
        // The tasks run in order in one coroutine; dumpLast and importOldDbs fail independently,
        // but checkDueNow and scheduleNext share a runCatching, so a throw in the first skips the
        // second.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { CrashLog.dumpLast(app) }
            runCatching { Rescue.importOldDbs(app) }
            runCatching {
                val all = NoteDb.get(app).noteDao().getAllSorted()
                UnlockNotify.checkDueNow(app, all)
                UnlockAlarm.scheduleNext(app, all)
            }
        }
        lifecycleScope.launch {
            var last: List<NoteEntity>? = null
            // 第一份是开屏时的空列表，跳过
            vm.notes.drop(1).collectLatest { notes ->
                UnlockAlarm.scheduleNext(app, notes)
                // The first collected list only sets last, so it never triggers a backup;
                // scheduleNext still runs on every emission.
                val changed = last != null && last != notes
                last = notes
                // 选过备份文件夹就跟着同步（选的时候说了“以后改了会自动同步”），连着改只写最后一次
                if (changed && BackupManager.getTreeUri(app) != null) {
                    // collectLatest cancels this block when a newer list arrives during the delay,
                    // so for quick successive edits only the last list is written.
                    delay(2000)
                    withContext(Dispatchers.IO) { BackupManager.backupAll(app, notes) }
                }
            }
        }
    }
}
