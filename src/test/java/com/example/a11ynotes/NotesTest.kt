/*
 * Exercises the notes list reached through the hub shortcut. open() starts the hub with
 * shortcut=notes, takes the MainActivity intent it fires and launches that through
 * ActivityScenario, so each test begins on the list with notification and audio permissions
 * already granted. Tests seed rows straight into the DAO and watch the Compose tree react. They
 * then check what left the app: alarms, notifications, chooser intents, MediaStore rows and
 * restored files. close() ends the scenario after each test.
 */
package com.example.a11ynotes

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvaria.universe.VoiceActivity
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 时光笔记，从首页的「notes」打开：列表（N1）、封存的行与到点通知、备份恢复与捞回（N7）、语音笔记（N8） */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    /**
     * An empty rule, because open() launches the activity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the DAO is fetched again on each use.
     */
    private val dao get() = NoteDb.get(app).noteDao()
    private lateinit var act: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    // 通知权限先给上，权限面板就不占小屏
    @Before fun open() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        com.elvaria.universe.HubRobot.quietSettings()
        com.elvaria.universe.HubRobot.freshFileProvider()
        val hub = Robolectric.buildActivity(com.elvaria.universe.MainActivity::class.java,
            Intent().putExtra("shortcut", "notes")).setup().get()
        // Drains the hub's started activities until it finds the one aimed at this package's
        // MainActivity. first() throws if the sequence reaches null without one.
        val next = generateSequence { shadowOf(hub).nextStartedActivity }
            .first { it.component?.className == MainActivity::class.java.name }
        // onActivity runs on the main thread before launch returns, so act is set before any test
        // body runs.
        scenario = ActivityScenario.launch<MainActivity>(next).onActivity { act = it }
    }

    @After fun close() = scenario.close()

    private fun seed(vararg notes: NoteEntity) = runBlocking { notes.forEach { dao.upsert(it) } }
    private fun titles() = runBlocking { dao.getAllSorted() }.map { it.title }
    /**
     * Requiring a click action skips nodes that show the same text but cannot be clicked.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Waits up to 5,000 ms until the text's presence equals shown, so shown = false waits for the
     * text to disappear.
     */
    private fun waitShown(text: String, shown: Boolean = true, substring: Boolean = false) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test fun searchFindsOneOfTwo() {
        seed(NoteEntity(title = "买菜清单"), NoteEntity(title = "读书笔记"))
        waitShown("读书笔记")
        rule.onNodeWithText("搜索笔记").performTextInput("买菜")
        // The other note vanishing shows the filter took effect; the matching note must remain.
        waitShown("读书笔记", false)
        rule.onNodeWithText("买菜清单").assertExists()
    }

    @Test fun sealedRowTellsTimeLeftArmsTheAlarmAndTheDueOneIsNotified() {
        val at = System.currentTimeMillis() + 3_600_000
        seed(NoteEntity(title = "写给明年", content = "秘密", unlockAt = at))
        // A sealed row shows a time-left label. The match is on a substring because the remaining
        // time varies.
        waitShown("已封存，还剩", substring = true)
        click("写给明年")
        // Tapping a sealed row keeps the list on screen.
        rule.onNodeWithText("搜索笔记").assertExists()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm is set 2,000 ms after the sealed note's unlockAt.
        rule.waitUntil(5000) { am.scheduledAlarms.any { it.triggerAtTime == at + 2000 } }
        // 闹钟响：给刚到期的推通知
        seed(NoteEntity(title = "到期了", unlockAt = System.currentTimeMillis() - 1000))
        am.fireAlarm(am.scheduledAlarms.single { it.triggerAtTime == at + 2000 })
        shadowOf(Looper.getMainLooper()).idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly one notification is expected, for the due note; the still-sealed note gets none.
        rule.waitUntil(5000) { nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) } == listOf("《到期了》到日子了") }
    }

    @Test fun multiSelectShareExportDeleteAndImport() {
        val media = FakeMediaStore.install()
        seed(*listOf("甲", "乙", "丙").map { NoteEntity(title = it, content = "内容$it") }.toTypedArray())
        waitShown("丙")
        click("更多"); click("多选"); click("甲"); click("乙")
        rule.onNodeWithText("已选 2 条").assertExists()

        click("分享")
        rule.waitUntil(5000) { shadowOf(act).peekNextStartedActivity() != null }
        // The chooser carries a SEND_MULTIPLE intent with one stream per selected note, two here.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        click("导出")
        rule.waitUntil(5000) { media.names().size == 2 }
        // Export writes one .txt file per selected note, named by title; the unselected 丙 gets
        // none.
        assertEquals(setOf("甲.txt", "乙.txt"), media.names().toSet())
        // Each file holds the title, a blank line, the content and a newline.
        assertEquals("甲\n\n内容甲\n", media.text("甲.txt"))

        click("删除")
        // The second 删除 is inside the confirm dialog; hasAnyAncestor(isDialog()) tells it apart
        // from the toolbar button.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // Only the unselected note is left.
        rule.waitUntil(5000) { titles() == listOf("丙") }

        // 导入：选一个 txt，第一行做标题
        click("更多"); click("导入文件")
        val req = shadowOf(act).nextStartedActivityForResult
        // The file's first line becomes the title and the rest becomes the body.
        val f = File(act.cacheDir, "旅行.txt").apply { writeText("去杭州\n西湖边走走") }
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitShown("去杭州")
        assertEquals("西湖边走走", runBlocking { dao.getAllSorted() }.first { it.title == "去杭州" }.content)
    }

    @Test fun backupClearRestoreBringsNotesAndAttachmentsBack() {
        val media = FakeMediaStore.install()
        // 64 bytes, each of value 7, so the file's length after restore shows it came back.
        val att = File(act.filesDir, "attachments").apply { mkdirs() }.resolve("a1.m4a").apply { writeBytes(ByteArray(64) { 7 }) }
        seed(NoteEntity(title = "家书", content = "见字如面", attachments = "local:a1.m4a\t录音\t-1"))
        waitShown("家书")
        click("更多"); click("备份与恢复"); click("现在备份")
        // Waits until two MediaStore rows have is_pending at 0, one per backed-up file.
        rule.waitUntil(5000) { media.rows.values.count { it.getAsInteger("is_pending") == 0 } == 2 }
        assertEquals(setOf("notes.json", "a1.m4a"), media.names().toSet())

        // The table is emptied and the attachment file deleted, so the restore has to rebuild
        // both.
        runBlocking { dao.deleteByIds(dao.getAllSorted().map { it.id }) }
        att.delete()
        waitShown("家书", false)

        click("更多"); click("备份与恢复"); click("从自动备份恢复")
        waitShown("家书")
        // The tab-separated attachment entry comes back unchanged.
        assertEquals("local:a1.m4a\t录音\t-1", runBlocking { dao.getAllSorted() }.single().attachments)
        assertEquals(64L, att.length())
    }

    @Test fun rescueReadsRowsOutOfABrokenDb() {
        seed(NoteEntity(title = "现有"))
        waitShown("现有")
        // The rescue source is notes.broken.db, placed beside the app's notes.db.
        val broken = File(act.getDatabasePath("notes.db").parentFile, "notes.broken.db")
        SQLiteDatabase.openOrCreateDatabase(broken, null).use {
            // The table has only id, title, content and updatedAt.
            it.execSQL("CREATE TABLE notes(id INTEGER PRIMARY KEY, title TEXT, content TEXT, updatedAt INTEGER)")
            it.execSQL("INSERT INTO notes(title, content, updatedAt) VALUES('旧笔记', '从坏库里捞出来', 1)")
        }
        click("更多"); click("从坏库捞回")
        waitShown("旧笔记")
        // The rescued row sorts above the existing one.
        assertEquals(listOf("旧笔记", "现有"), titles())
    }

    /**
     * Depth-first search of a View tree for a Button with the exact text; returns null if there is
     * none.
     */
    private fun button(v: View, text: String): Button? = when {
        v is Button && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), text) }
        else -> null
    }

    @Test fun voiceNoteRecordedFromTheListShowsUpInIt() {
        click("录音")
        // VoiceActivity is built from the intent the list started, so it sees the same extras.
        val voice = Robolectric.buildActivity(VoiceActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val root = voice.window.decorView
        fun tap(text: String) = assertTrue(button(root, text)!!.performClick())
        (root.findViewById<View>(android.R.id.content) as ViewGroup).let { c ->
            generateSequence(listOf<View>(c)) { l -> l.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<EditText>().first().setText("给妈妈的话")
        }
        tap("开始录音")
        // 录音机在 Robolectric 里不写文件：替它写一段
        val take = VoiceActivity::class.java.getDeclaredField("file").apply { isAccessible = true }.get(voice) as File
        take.writeBytes(ByteArray(4096))
        tap("停止录音"); tap("保存")
        waitShown("给妈妈的话")
        // The saved note's first attachment field is "local:" plus the recording's file name.
        assertEquals("local:${take.name}", runBlocking { dao.getAllSorted() }.single().attachments.substringBefore('\t'))
    }
}
