package com.example.a11ynotes

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.util.TstCrypto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 笔记页（N2–N6）：从时光笔记的列表新建、打开，走一遍用户的操作 */
@RunWith(RobolectricTestRunner::class)
class NoteDetailTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val act get() = rule.activity
    private fun notes(): List<NoteEntity> = runBlocking { NoteDb.get(act).noteDao().getAllSorted() }
    private fun note(title: String) = notes().first { it.title == title }
    // 库在后台线程写，主线程的收尾要让主循环跑起来
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun replace(old: String, new: String) = rule.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
    private fun menu(item: String) { click("更多"); click(item) }

    /** 在列表点“新建”，写好后“保存并返回”，再点开它 */
    private fun newNoteOpened(title: String, body: String) {
        click("新建")
        type("标题", title)
        type("正文", body)
        click("保存并返回")
        until { notes().any { it.title == title } && shown(title) }
        rule.onNodeWithText(title, substring = true).performClick()
        until { shown("编辑") }
    }

    @Test fun createEditBrowseCopyDelete() {
        newNoteOpened("买菜", "土豆。\n白菜！")
        assertEquals("土豆。\n白菜！", note("买菜").content)
        // 按句浏览，点一句改它，改完就存
        click("按句")
        click("白菜！")
        replace("白菜！", "萝卜！")
        click("保存")
        until { note("买菜").content == "土豆。\n萝卜！" }
        // 整篇编辑后“保存”
        click("编辑")
        replace("买菜", "周末")
        click("保存")
        until { notes().any { it.title == "周末" } }
        menu("复制全文")
        val clip = act.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("土豆。\n萝卜！", clip.getItemAt(0).text.toString())
        menu("删除笔记")
        click("删除")
        until { notes().isEmpty() && shown("新建") }
    }
}
