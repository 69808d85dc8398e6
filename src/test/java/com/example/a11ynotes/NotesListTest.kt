package com.example.a11ynotes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.a11ynotes.data.NoteDb
import com.example.a11ynotes.data.NoteEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** N1：笔记列表——搜索、多选分享/导出/删除、导入文件 */
@RunWith(RobolectricTestRunner::class)
class NotesListTest {
    // 先给通知权限，免得权限面板占了小屏
    @get:Rule(order = 0) val perms = object : ExternalResource() {
        override fun before() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = NoteDb.get(rule.activity).noteDao()

    private fun seed(vararg titles: String) = runBlocking {
        titles.forEach { dao.upsert(NoteEntity(title = it, content = "内容$it")) }
    }

    private fun waitShown(text: String, shown: Boolean = true) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test fun searchFindsOneOfTwo() {
        seed("买菜清单", "读书笔记")
        waitShown("读书笔记")
        rule.onNodeWithText("搜索笔记").performTextInput("买菜")
        waitShown("读书笔记", false)
        rule.onNodeWithText("买菜清单").assertExists()
    }

    @Test fun multiSelectShareExportDeleteAndImport() {
        val media = FakeMediaStore.install()
        seed("甲", "乙", "丙")
        waitShown("丙")
        rule.onNodeWithText("更多").performClick()
        rule.onNodeWithText("多选").performClick()
        rule.onNodeWithText("甲").performClick()
        rule.onNodeWithText("乙").performClick()
        rule.onNodeWithText("已选 2 条").assertExists()

        rule.onNodeWithText("分享").performClick()
        rule.waitUntil(5000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        rule.onNodeWithText("导出").performClick()
        rule.waitUntil(5000) { media.names().size == 2 }
        assertEquals(setOf("甲.txt", "乙.txt"), media.names().toSet())

        rule.onNodeWithText("删除").performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(5000) { runBlocking { dao.getAllSorted() }.map { it.title } == listOf("丙") }

        // 导入：选一个 txt，第一行做标题
        rule.onNodeWithText("更多").performClick()
        rule.onNodeWithText("导入文件").performClick()
        val req = shadowOf(rule.activity).nextStartedActivityForResult
        val f = File(rule.activity.cacheDir, "旅行.txt").apply { writeText("去杭州\n西湖边走走") }
        shadowOf(rule.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitShown("去杭州")
        assertEquals("西湖边走走", runBlocking { dao.getAllSorted() }.first { it.title == "去杭州" }.content)
    }
}
