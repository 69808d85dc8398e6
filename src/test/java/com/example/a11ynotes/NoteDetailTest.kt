/*
 * Drives the note screens of MainActivity end to end under Robolectric. Each test creates a note
 * through the list UI, then acts on it through the detail page and its overflow menu. It checks
 * the result in the Room database, in shadowed system services (clipboard, alarms, notifications,
 * started activities) or on screen. The helpers find Compose nodes by their visible text, and
 * until() runs the main looper on every poll. newNoteOpened() comes first in every test, because
 * it leaves the detail page open for the steps that follow.
 */
package com.example.a11ynotes

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.core.content.FileProvider
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.TstCrypto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import com.elvaria.universe.HubRobot
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 笔记页（N2–N6）：从时光笔记的列表新建、打开，走一遍用户的操作 */
@RunWith(RobolectricTestRunner::class)
class NoteDetailTest {
    /**
     * The rule launches MainActivity before each test, so the list is the first screen.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val act get() = rule.activity

    // FileProvider 按 authority 把目录缓存在静态表里；同一 JVM 前面的测试留下的是别的临时目录
    @Before fun freshFileProviderRoots() = HubRobot.freshFileProvider()
    /**
     * Blocking read from the database, so the tests check stored rows and not only the screen.
     */
    private fun notes(): List<NoteEntity> = runBlocking { NoteDb.get(act).noteDao().getAllSorted() }
    /**
     * Throws if no note has that title, so call it only after the note has been saved.
     */
    private fun note(title: String) = notes().first { it.title == title }
    // 库在后台线程写，主线程的收尾要让主循环跑起来
    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * True when at least one node carries the text. Unlike onNodeWithText, it does not fail when
     * the text is on several nodes or on none.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Picks the editable node by the text it holds, not by its label.
     */
    private fun replace(old: String, new: String) = rule.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
    // 列表上方可能有权限提示，先把那一行滚进屏幕
    private fun openRow(title: String) {
        // A failed scroll is ignored. The click that follows still fails if the row is absent.
        runCatching { rule.onNodeWithText(title).performScrollTo() }
        click(title)
    }
    /**
     * Opens the 更多 overflow menu, then picks the item.
     */
    private fun menu(item: String) { click("更多"); click(item) }

    /** 在列表点“新建”，写好后“保存并返回”，再点开它 */
    private fun newNoteOpened(title: String, body: String) {
        click("新建")
        type("标题", title)
        type("正文", body)
        click("保存并返回")
        // 先等回到列表（详情页的标题框里也有这几个字）
        until { notes().any { it.title == title } && shown("新建") && shown(title) }
        openRow(title)
        // The 编辑 button appears only on the detail page, so its presence marks that the note is
        // open.
        until { shown("编辑") }
    }

    @Test fun createEditBrowseCopyDelete() {
        newNoteOpened("买菜", "土豆。\n白菜！")
        // The body is stored with its newline as typed.
        assertEquals("土豆。\n白菜！", note("买菜").content)
        // 按句浏览，点一句改它，改完就存
        click("按句")
        // Tapping a sentence opens it for editing, and replace() then finds that field by its
        // text.
        click("白菜！")
        replace("白菜！", "萝卜！")
        click("保存")
        // Only the tapped sentence changes; the first sentence and the newline are kept.
        until { note("买菜").content == "土豆。\n萝卜！" }
        // 整篇编辑后“保存”
        click("编辑")
        // In full edit the title field holds 买菜, so replacing it renames the note.
        replace("买菜", "周末")
        click("保存")
        until { notes().any { it.title == "周末" } }
        menu("复制全文")
        val clip = act.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard gets the body only, not the renamed title.
        assertEquals("土豆。\n萝卜！", clip.getItemAt(0).text.toString())
        menu("删除笔记")
        // This 删除 confirms the deletion asked for from the menu.
        click("删除")
        until { notes().isEmpty() && shown("新建") }
    }

    @Test fun sealRefusedUntilDueThenNotified() {
        shadowOf(act.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        newNoteOpened("信", "给明天")
        menu("封存到以后")
        type("多久后开封，如 2小时30分钟、3天", "1天")
        click("封存")
        click("返回")
        until { note("信").unlockAt != null && shown("新建") }
        val at = note("信").unlockAt!!
        // One day is 86,400,000 ms. The lower bound of 86,000,000 allows up to 400 s between
        // sealing and this check.
        assertTrue(at - System.currentTimeMillis() in 86_000_000L..86_400_000L)
        // 到期前点开：不让看
        openRow("信")
        rule.waitForIdle()
        // While the note is sealed, tapping its row leaves the list in place: 编辑 is absent and 新建
        // still shows.
        assertFalse(shown("编辑"))
        assertTrue(shown("新建"))
        // 排了开封闹钟；时间一过闹钟响，就推通知
        val am = shadowOf(act.getSystemService(AlarmManager::class.java))
        // The unlock alarm is set 2,000 ms after unlockAt, so an unlockAt of 1,000,000 gives a
        // trigger at 1,002,000.
        until { am.peekNextScheduledAlarm()?.triggerAtMs == at + 2_000L }
        // Moves unlockAt into the past in the database so the note is due when the alarm's intent
        // arrives.
        runBlocking { NoteDb.get(act).noteDao().upsert(note("信").copy(unlockAt = System.currentTimeMillis() - 1_000L)) }
        // Sending the stored PendingIntent delivers what the alarm would deliver at its time.
        @Suppress("DEPRECATION") am.peekNextScheduledAlarm()!!.operation!!.send()
        val nm = shadowOf(act.getSystemService(NotificationManager::class.java))
        until { nm.allNotifications.isNotEmpty() }
        assertEquals("《信》到日子了", nm.allNotifications[0].extras.getString(android.app.Notification.EXTRA_TITLE))
        // 到点了就能打开
        openRow("信")
        // Once due, the row opens to the body.
        until { shown("给明天") }
    }

    @Test fun encryptReadBackWithPasswordOnlyThenDecrypt() {
        newNoteOpened("日记", "秘密内容")
        menu("加密")
        type("密码", "abc")
        type("再输一遍密码", "abc")
        click("加密")
        until { note("日记").encrypted }
        val stored = note("日记").content
        assertNotEquals("秘密内容", stored)
        // The stored content is NO_WRAP Base64 of the ciphertext. TstCrypto.decrypt with the same
        // password must recover the text, which checks the format apart from the UI.
        assertEquals("秘密内容", TstCrypto.decrypt(Base64.decode(stored, Base64.NO_WRAP), "abc"))
        click("返回")
        until { shown("新建") }
        openRow("日记")
        until { shown("这条笔记加密了，输入密码才能看") }
        // 密码不对：还是打不开
        type("密码", "xyz")
        click("解锁")
        // Waiting for 解锁 lets the failed attempt settle before the checks.
        until { shown("解锁") }
        assertTrue(shown("这条笔记加密了，输入密码才能看"))
        assertFalse(shown("秘密内容"))
        // The field is still labelled 密码, so the wrong password is replaced in place.
        rule.onNodeWithText("密码").performTextReplacement("abc")
        click("解锁")
        until { shown("秘密内容") }
        // 解除加密：改回明文保存
        menu("解除加密")
        type("密码", "abc")
        click("解除")
        // Removing encryption clears the flag and writes the plain text back.
        until { note("日记").let { !it.encrypted && it.content == "秘密内容" } }
    }

    @Test fun attachmentAddedListedOpenedDeleted() {
        newNoteOpened("附件", "第一行")
        val src = File(act.cacheDir, "歌.m4a").apply { writeBytes(ByteArray(16)) }
        menu("添加附件")
        // The menu starts a document picker for a result. The test checks its action, then answers
        // it.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Replies RESULT_OK with a file Uri, as a picker would.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        until { shown("给附件起个名字") }
        click("添加")
        until { shown("附件挂在第几行下面") }
        type("行号，留空放在最后", "1")
        click("确定")
        // The stored attachments are tab-separated. The name 歌 comes from the picked file, since
        // nothing was typed in the naming dialog, and the line typed as 1 is stored as 0.
        until { note("附件").attachments.endsWith("\t歌\t0") }
        val stored = note("附件").attachments.substringBefore('\t')
        // The part before the first tab is "local:" plus a file name under filesDir/attachments,
        // and the copied file must exist there.
        val copy = File(File(act.filesDir, "attachments"), stored.removePrefix("local:"))
        assertTrue(copy.exists())
        // 列在那一行下面；点开是播放页
        click("音频：歌")
        val play = shadowOf(act).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The player gets the same stored reference in its "uri" extra.
        assertEquals(stored, play.getStringExtra("uri"))
        rule.onNodeWithText("音频：歌").performTouchInput { longClick() }
        click("删除附件")
        until { note("附件").attachments.isEmpty() }
        // Deleting the attachment also deletes its copied file.
        assertFalse(copy.exists())
    }

    @Test fun shareAsFileThroughFileProvider() {
        // 标题里的「/」进不了文件名
        newNoteOpened("周报/第1周", "正文")
        menu("分享为文件")
        var chooser: Intent? = null
        // Polls until an activity is started; the assignment inside the lambda keeps the first one
        // that is not null.
        until { chooser = shadowOf(act).nextStartedActivity; chooser != null }
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The slash becomes an underscore, and .tst is added.
        assertEquals("周报_第1周.tst", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // A content Uri shows the file goes out through FileProvider, not as a file Uri.
        assertEquals("content", uri.scheme)
        // The shared file holds the title, a blank line, the body and a final newline.
        assertEquals("周报/第1周\n\n正文\n", act.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
