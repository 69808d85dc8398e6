package com.example.typepractice

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun learnScreenCourse(course: MutableIntState): Int = course.intValue
private fun setCourse(course: MutableIntState, value: Int) { course.intValue = value }

private fun setFieldValue(field: MutableState<TextFieldValue>, value: TextFieldValue) { field.value = value }

private fun setTipText(tip: MutableState<String>, value: String) { tip.value = value }

private fun isLocked(locked: MutableState<Boolean>): Boolean = locked.value
private fun setLocked(locked: MutableState<Boolean>, value: Boolean) { locked.value = value }

private fun announce(ctx: Context, text: String) = A11y.announce(ctx, text)

/* ---------- 跳到某一题 ---------- */
private fun goTo(
    idxBy: SnapshotStateList<Int>,
    lessons: List<Lesson>,
    course: MutableIntState,
    field: MutableState<TextFieldValue>,
    tip: MutableState<String>,
    locked: MutableState<Boolean>,
    ctx: Context,
    n: Int,
) {
    // Out-of-range targets are clamped, e.g. -1 becomes 0. The lessons list must not be empty,
    // because coerceIn(0, -1) throws.
    idxBy[learnScreenCourse(course)] = n.coerceIn(0, lessons.lastIndex)
    setFieldValue(field, TextFieldValue(""))
    setTipText(tip, "")
    setLocked(locked, false)
    val now = idxBy[learnScreenCourse(course)]
    // The index is zero-based, so index 0 is announced as "第 1 题".
    announce(ctx, "第 ${now + 1} 题，共 ${lessons.size} 题。${lessons[now].spot()}")
}

/* ---------- 判题（对的话先报「对了」再自动跳下一个） ---------- */
private fun pass(
    idxBy: SnapshotStateList<Int>,
    lessons: List<Lesson>,
    rightBy: SnapshotStateList<Int>,
    scope: CoroutineScope,
    locked: MutableState<Boolean>,
    course: MutableIntState,
    tip: MutableState<String>,
    ctx: Context,
    field: MutableState<TextFieldValue>,
) {
    // The lock makes repeated submits during the 700 ms pause count only once. It is released only
    // by goTo, so after the last lesson it stays set.
    if (isLocked(locked)) return
    setLocked(locked, true)
    val c0 = learnScreenCourse(course)
    val cur = idxBy[c0]
    val total = lessons.size
    rightBy[c0] = rightBy[c0] + 1
    setTipText(tip, "对了")
    announce(ctx, "对了")
    scope.launch {
        delay(700)
        // Course and index are captured before the delay, so switching course or jumping to
        // another lesson in the meantime cancels the auto-advance.
        if (learnScreenCourse(course) == c0 && idxBy[c0] == cur) {  // 这期间用户没乱跳走
            if (cur < total - 1) {
                goTo(idxBy, lessons, course, field, tip, locked, ctx, cur + 1)
            } else {
                announce(ctx, "这套打完了，对了 ${rightBy[c0]} 题。点从第一题开始还能再来一遍。")
            }
        }
    }
}

private fun judge(
    fm: FocusManager, kb: SoftwareKeyboardController?,
    lesson: Lesson, field: MutableState<TextFieldValue>, ctx: Context,
    idxBy: SnapshotStateList<Int>, lessons: List<Lesson>, rightBy: SnapshotStateList<Int>,
    scope: CoroutineScope, locked: MutableState<Boolean>,
    course: MutableIntState, tip: MutableState<String>,
) {
    fm.clearFocus(); kb?.hide()
    val raw = field.value.text
    // Blank input is rejected before any lock or score change.
    if (raw.isBlank()) { announce(ctx, "还没打呢"); return }
    when (lesson.type) {
        0, 1, 3, 4 -> {
            // 整串比对（去空格、忽略大小写）
            val got = raw.replace(" ", "").lowercase()
            if (got == lesson.answer) pass(idxBy, lessons, rightBy, scope, locked, course, tip, ctx, field)
            else { setTipText(tip, "不对，${lesson.saySpoken()}"); announce(ctx, tip.value) }
        }
        else -> { // 去首尾空白后比对；全是英文字母时提示还要在候选里选字
            val got = raw.trim()
            if (got == lesson.answer) pass(idxBy, lessons, rightBy, scope, locked, course, tip, ctx, field)
            else if (got.all { it.isLetter() && it.code < 128 })
                { setTipText(tip, "拼音对了，还得在候选里选「${lesson.answer}」上屏"); announce(ctx, tip.value) }
            else { setTipText(tip, "不对，拼音是 ${lesson.saySpoken()}"); announce(ctx, tip.value) }
        }
    }
}

private fun String.stripMarks(): String =
    this.filter { it != ' ' && it != '\u3000' &&
        it !in "，。！？、；：“”‘’（）《》【】…—·,.!?;:()<>" }
