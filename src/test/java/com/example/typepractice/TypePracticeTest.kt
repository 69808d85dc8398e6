/*
 * Tests the typing-practice activity with a screen reader turned on in the AccessibilityManager
 * shadow. Input goes through the single text field and the buttons. Each result is checked on
 * screen and in the TYPE_ANNOUNCEMENT events, where the latest announcement counts as what was
 * heard. Lesson counts come from Lessons, DoublePin and NineKey, so the expected progress strings
 * follow the lesson data.
 */
package com.example.typepractice

import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TypePracticeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var am: AccessibilityManager

    // 打开读屏（含触摸浏览），才能听到播报
    @Before fun screenReaderOn() {
        am = rule.activity.getSystemService(AccessibilityManager::class.java)!!
        shadowOf(am).setEnabled(true)
        shadowOf(am).setTouchExplorationEnabled(true)
    }

    /**
     * Joins each announcement's text parts into one string, in the order they were sent.
     */
    private fun heard(): List<String> = shadowOf(am).sentAccessibilityEvents
        .filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.map { it.text.joinToString("") }

    private fun type(s: String) {
        val f = rule.onNode(hasSetTextAction())
        // Clears the field first so earlier input does not add up, then submits with the IME
        // action.
        f.performTextClearance(); f.performTextInput(s); f.performImeAction()
        rule.waitForIdle()
    }

    // 答对后停 700 毫秒才跳题
    private fun afterPause() { rule.mainClock.advanceTimeBy(700); rule.waitForIdle() }

    private fun tap(s: String) { rule.onNodeWithText(s).performClick(); rule.waitForIdle() }

    /**
     * Matches a substring; assertExists fails if no node has it.
     */
    private fun shows(s: String) = rule.onNodeWithText(s, substring = true).assertExists()

    /** P1：首页的快捷方式 type 打开本页；学习页空着、打错、打对各听到结果，对了停一下再到下一题；换课、下一照旧 */
    @Test fun learnBasics() {
        com.elvaria.universe.HubRobot.quietSettings()
        val it = Intent(rule.activity, com.elvaria.universe.MainActivity::class.java).putExtra("shortcut", "type")
        val hub = Robolectric.buildActivity(com.elvaria.universe.MainActivity::class.java, it).setup().get()
        // The hub, started with shortcut=type, must forward to this package's MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
        val n = Lessons.getList().size
        // Submits the empty field.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
        assertEquals("还没打呢", heard().last())
        type("p")
        shows("不对，声母 b，读作波")
        assertEquals("不对，声母 b，读作波", heard().last())
        type("b")
        rule.onNodeWithText("对了").assertExists()
        assertEquals("对了", heard().last())
        // Before the pause ends, the progress line still shows question 1 with 1 correct.
        shows("第 1 题，共 $n 题，对了 1 题")
        afterPause()
        shows("第 2 题，共 $n 题，对了 1 题")
        // After 700 ms the next question is announced with its prompt.
        assertEquals("第 2 题，共 $n 题。声母 p，读作泼，请打这个字母", heard().last())
        val m = DoublePin.list.size
        tap("双拼")
        // Switching course resets to question 1 with 0 correct.
        assertEquals("切到双拼课，第 1 题，共 $m 题，对了 0 题", heard().last())
        tap("下一")
        shows("第 2 题，共 $m 题，对了 0 题")
        assertTrue(heard().last().startsWith("第 2 题，共 $m 题。"))
    }

    private fun target(): String {
        val all = WordBank.words + WordBank.sentences + WordBank.longSentences
        // Matches the node whose content description is one of the bank's words or sentences.
        // fetchSemanticsNode fails if no node or more than one node matches.
        val node = rule.onNode(SemanticsMatcher("target") {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d in all } == true
        }).fetchSemanticsNode()
        return node.config[SemanticsProperties.ContentDescription].first()
    }

    /** P2：练习页打一句，看到速度、错的位置，全对时存下新纪录 */
    @Test fun practiseSentence() {
        tap("练习")
        val t = target()
        // Only the first character is replaced, so exactly one error at position 1.
        type("X" + t.drop(1))
        shows("错了 1 个字。第 1 个字应该是「${t[0]}」")
        tap("重新开始")
        type(t.stripMarks())   // 不打标点也算全对
        shows("这局全对")
        shows("破纪录了。")
        // Pulls the number between "一分钟 " and "个字" out of the last announcement.
        val speed = Regex("一分钟 (\\d+) 个字").find(heard().last())!!.groupValues[1].toInt()
        assertTrue(speed > 0)
        assertEquals(speed, Stats.bestSpeed(rule.activity))
    }

    /** 少打算错到最后一个字；多打的不算全对，也不存纪录 */
    @Test fun practiseMissingAndExtra() {
        tap("练习")
        val t = target().stripMarks()
        // A missing last character counts as wrong there, so a 10-character target gives 第 10 个字.
        type(t.dropLast(1))
        shows("错了 1 个字。第 ${t.length} 个字应该是「${t.last()}」")
        // One extra character gives 0 errors but not a full pass.
        type(t + "多")
        shows("错了 0 个字。")
        rule.onNodeWithText("这局全对", substring = true).assertDoesNotExist()
        // No record is stored, so the best speed stays 0.
        assertEquals(0, Stats.bestSpeed(rule.activity))
    }

    /** 九键每课的数字正是提示里拼音逐个字母所在的键 */
    @Test fun nineKeyAnswersAreTheLettersKeys() {
        // key[c - 'a'] is the key for letter c; for example 'p' is index 15 and gives 7.
        val key = "22233344455566677778889999"
        NineKey.list.drop(8).forEach { l ->
            val py = Regex("」([a-z]+)").find(l.say)!!.groupValues[1]
            assertEquals(l.say, py.map { key[it - 'a'] }.joinToString(""), l.answer)
        }
    }

    /** 九键：朋友的七个键算对；最后一题答对后这套打完，再按完成不重复计分 */
    @Test fun nineKeyLastLessons() {
        val n = NineKey.list.size
        tap("九键")
        // Starting at question 1, n − 2 taps reach question n − 1; for example n = 10 needs 8 taps
        // to reach question 9.
        repeat(n - 2) { tap("下一") }
        shows("第 ${n - 1} 题，共 $n 题，对了 0 题")
        type("7364968")
        afterPause()
        shows("第 $n 题，共 $n 题，对了 1 题")
        type("94664486")
        afterPause()
        assertEquals("这套打完了，对了 2 题。点从第一题开始还能再来一遍。", heard().last())
        // Submitting again after the set is finished must not add to the score, which stays at 2.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
        shows("对了 2 题")
    }

    /** 汉字课：只打了拼音，说还得在候选里选字；打出字才算对 */
    @Test fun hanziLessonWantsTheCharacter() {
        // indexOfFirst gives a zero-based index, which equals the number of 下一 taps from question
        // 1; a result of −1 taps nothing.
        repeat(Lessons.getList().indexOfFirst { it.answer == "八" }) { tap("下一") }
        type("ba")
        shows("拼音对了，还得在候选里选「八」上屏")
        type("八")
        assertEquals("对了", heard().last())
    }
}
