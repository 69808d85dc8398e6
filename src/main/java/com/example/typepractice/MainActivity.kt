/*
 * Starts the typing-practice activity and draws a learning screen where four course tabs share one
 * set of controls. LearnScreen keeps a current index and a correct count for each course in two
 * four-slot state lists, and it picks the lesson list from the course number. Done on the keyboard
 * calls judge, which normalises the input by lesson type and, on a match, calls pass. pass locks
 * judging, counts the answer and after 700 ms calls goTo unless the learner has moved. goTo resets
 * input, hint and lock, then speaks the new question. The screen's own state holders are passed
 * in, so these functions write what the screen reads.
 */
package com.example.typepractice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elvaria.universe.SafeLock
import com.elvaria.universe.Skin
import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When SafeLock.enter returns false, onCreate returns before setContent runs, so nothing
        // from this file is drawn.
        if (!SafeLock.enter(this, "type")) return
        // 给窗口上皮肤，失败也继续启动
        runCatching { Skin.paintWindow(this) }
        setContent { StableApp() }
    }
}

@Composable
private fun GameRoot(){
    // mode starts at 1, so LearnScreen shows first; GameScreen's back callback sets it to 1 again.
    var mode by remember { mutableIntStateOf(1) }
    when(mode){
        1 -> LearnScreen()
        else -> GameScreen(back={mode=1})
    }
}

@Composable
fun LearnScreen(){

    // Reads the text aloud through the screen reader when touch exploration is on
    fun announceIfTouchExploring(ctx:Context,text:String){

        // Nothing is sent unless accessibility is enabled and touch exploration is on, so without
        // a touch-exploring service this call does nothing.
        val manager=ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as?AccessibilityManager
        val enabled=manager?.isEnabled==true
        val touch=manager?.isTouchExplorationEnabled==true
        if(!enabled||!touch)return
        @Suppress("DEPRECATION")
        val event=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        }else{
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        }
        event.text.add(text)
        manager?.sendAccessibilityEvent(event)
    }

    val ctx=LocalContext.current
    val scope= rememberCoroutineScope()
    val fm= LocalFocusManager.current
    val kb= LocalSoftwareKeyboardController.current
    // The state holders themselves are handed to the top-level judge and goTo.
    val courseState = remember { mutableIntStateOf(0) }
    var course by courseState
    // There is one slot per course tab 0–3. Switching tabs changes only course, so each course
    // keeps its own position and score.
    val idxBy=remember { mutableStateListOf(0,0,0,0) }
    val rightBy=remember { mutableStateListOf(0,0,0,0) }
    val fieldState = remember {
        mutableStateOf<TextFieldValue>(
            TextFieldValue(
                ""
                          )
                                      )
    }
    var field by fieldState
    val tipState = remember { mutableStateOf("") }
    var tip by tipState
    val lockedState = remember { mutableStateOf(false) }
    var locked by lockedState
    val idx=idxBy[course]
    val rightCount=rightBy[course]
    // The tab number maps to a list: 0 is the basic Lessons, 1 FullPinyin, 2 DoublePin and 3
    // NineKey, and any other value falls back to the basic list.
    val lessons=when(course){
        1->FullPinyin.list
        2->DoublePin.list
        3->NineKey.list
        else->Lessons.getList()
    }
    // The index is clamped only for display. For example, a stored 12 on a 10-item list shows item
    // 9, and the stored value is left as it is.
    val lesson=lessons[idx.coerceIn(0,lessons.lastIndex)]
    fun safeGoTo(next:Int){

        // The max keeps the upper bound at least 0, because coerceIn throws when the upper bound
        // is below the lower. On a 10-item list, safeGoTo(-1) gives 0 and safeGoTo(10) gives 9.
        val safe=next.coerceIn(0,max(lessons.lastIndex,0))
        // Resets field, hint and lock together with the move, so the new lesson starts unjudged.
        // Its announcement names the question number but not the total, unlike the top-level goTo.
        idxBy[course]=safe
        field= TextFieldValue(
            ""
                             )
        tip=""
        locked=false
        announceIfTouchExploring(
            ctx,
            "第${safe+1}题${lessons[safe].title}"
                )
    }
    fun judgePinyin(){

        // While locked, a second Done on the same lesson neither changes the hint nor counts it
        // twice.
        if(locked)return
        val u=field.text
        // Matches either ignoring case or with one trailing tone digit, so "HAO" and "hao3" both
        // pass for hao.
        val hit=u.equals(lesson.answer,true)||pinyinHit(u,lesson.answer)
        tip=if(hit)"读对了"else"再按一下"
        locked=hit
        if(hit){

            rightBy[course]=rightBy[course]+1
            fm.clearFocus()
            kb?.hide()
            scope.launch{

                // The index is read again inside the coroutine. At the last lesson it stays put
                // and locked stays true, so further Done presses are ignored until the learner
                // moves.
                val nx=idxBy[course]+1
                if(nx<lessons.size){

                    idxBy[course]=nx
                    field= TextFieldValue(
                        ""
                                         )
                    tip=""
                    locked=false
                    announceIfTouchExploring(
                        ctx,
                        "第${nx+1}题${lessons[nx].title}"
                            )
                }else{

                    tip="今天这课学完啦，找工作人员领小奖励"
                    announceIfTouchExploring(
                        ctx,
                        "今天这课学完啦，找工作人员领小奖励"
                            )
                }
            }
        }else{

            // On a miss the lock stays false, so the learner can edit the field and press Done
            // again.
            fm.clearFocus()
            kb?.hide()
            scope.launch{

                announceIfTouchExploring(
                    ctx,
                    "再按一下,练到对了吧"
                        )
            }
        }
    }
    Column(verticalArrangement=Arrangement.spacedBy(12.dp)){

        Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){

            // A label's position in this list is its course number, so the order must match the
            // when that picks lessons.
            listOf("基础","全拼","双拼","九键").forEachIndexed{i,title->

                if(course==i){

                    // The selected tab is a filled button with an empty handler, so pressing it
                    // again changes nothing.
                    Button(
                        onClick={}, modifier = Modifier
                            .weight(1f)
                            .heightIn(52.dp),contentPadding=PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                          ){

                        Text(title,fontSize=15.sp)
                    }
                }else{

                    OutlinedButton(
                        onClick={
                    fm.clearFocus()
                    kb?.hide()
                    course=i
                    field= TextFieldValue(
                        ""
                                   )
                    tip=""
                    locked=false
                    val n=when(i){
                        // In this click, lessons still holds the old course's list, so the new
                        // tab's size is looked up by i instead.
                        1->FullPinyin.list.size
                        2->DoublePin.list.size
                        3->NineKey.list.size
                        else->Lessons.getList().size
                            }
                    announceIfTouchExploring(ctx,"切到$title"+"课，第 ${idxBy[i]+1} 题"+"，共 ${n} 题"+"，对了 ${rightBy[i]} 题")
                                },modifier=Modifier.weight(1f).heightIn(52.dp),contentPadding=PaddingValues(horizontal = 4.dp, vertical = 8.dp)){

                        Text(title,fontSize=15.sp)
                    }
                }
            }
        }
        Text(
            "第 ${idx+1} 题，共 ${lessons.size} 题，对了 ${rightCount} 题",Modifier.semantics{contentDescription="第 ${idx+1} 题，共 ${lessons.size} 题，对了 ${rightCount} 题"},style=MaterialTheme.typography.bodyMedium
            )
        Surface(Modifier.fillMaxWidth(),color=MaterialTheme.colorScheme.surfaceVariant){

            // clearAndSetSemantics makes the screen reader speak only the example string for this
            // box.
            Text(
                lesson.example,Modifier.padding(18.dp).clearAndSetSemantics{contentDescription=lesson.example},fontSize=30.sp,fontWeight=FontWeight.Medium
                )
        }
        // Type 2 lessons need an input method to produce characters, so they get a text keyboard;
        // type 4 gets digits, and every other type gets ASCII.
        val kbType=when(lesson.type){

            2->KeyboardType.Text
            4->KeyboardType.Number
            else->KeyboardType.Ascii
        }
        OutlinedTextField(
            value=field,
            onValueChange={field=it},
            modifier=Modifier.fillMaxWidth().heightIn(72.dp),
            placeholder={Text("在这里打字")},
            keyboardOptions=KeyboardOptions(
                keyboardType=kbType,imeAction=ImeAction.Done
                                           ),
            keyboardActions=KeyboardActions(
                onDone={judge(fm, kb, lesson, fieldState, ctx, idxBy, lessons, rightBy, scope, lockedState, courseState, tipState)}
                                           ),
            singleLine=true
                         )
        // The hint appears only while tip is non-blank; every move through goTo sets it back to
        // empty.
        if(tip.isNotBlank()){

            Text(
                tip,Modifier.semantics{contentDescription=tip},style=MaterialTheme.typography.bodyLarge
                )
        }
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){

            OutlinedButton(
                onClick={
                    goTo(idxBy, lessons, courseState, fieldState, tipState, lockedState, ctx, idx-1)
                        },modifier=Modifier.weight(1f).heightIn(56.dp)
                          ){

                Text("上一",fontSize=18.sp,modifier=Modifier.semantics{contentDescription="上一"})
            }
            OutlinedButton(
                onClick={
                    goTo(idxBy, lessons, courseState, fieldState, tipState, lockedState, ctx, idx+1)
                        },modifier=Modifier.weight(1f).heightIn(56.dp)
                          ){

                Text("下一",fontSize=18.sp,modifier=Modifier.semantics{contentDescription="下一"})
            }
        }
        Button(
            onClick={
                fm.clearFocus()
                kb?.hide()
                goTo(idxBy, lessons, courseState, fieldState, tipState, lockedState, ctx, 0)
                    },modifier=Modifier.fillMaxWidth().heightIn(56.dp)
                      ){

            Text("从第一题开始",fontSize=18.sp,modifier=Modifier.semantics{contentDescription="从第一题开始"})
        }
    }
}

@Composable
private fun GameScreen(back:()->Unit){

    val cells=NineKeyGame.groups
    Column(verticalArrangement=Arrangement.spacedBy(18.dp)){

        Text(
            "宝宝打字成长乐园",Modifier.semantics{contentDescription="宝宝打字成长乐园"},style=MaterialTheme.typography.titleMedium
            )
        Row(horizontalArrangement= Arrangement.spacedBy(8.dp)){

            Column(verticalArrangement=Arrangement.spacedBy(8.dp),modifier=Modifier.weight(1f)){

                // Only the first four groups are drawn, as two rows of two.
                cells.take(4).chunked(2).forEach{row->
                    Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){
                        row.forEach{
                            OutlinedButton(
                                onClick={}, modifier = Modifier
                                    .weight(1f)
                                    .heightIn(56.dp),enabled=true
                                          ){
                                Text(it,fontSize=18.sp)
                            }
                        }
                    }
                }
            }
            Column(verticalArrangement=Arrangement.spacedBy(8.dp),modifier=Modifier.weight(1f)){

                OutlinedButton(
                    onClick={}, modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(56.dp)
                              ){

                    Text("撤销",fontSize=18.sp)
                }
                OutlinedButton(onClick={
                    back()
                                       }, modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(56.dp)
                              ){

                    Text("设置",fontSize=18.sp)
                }
            }
        }
        Surface(
            modifier=Modifier
                .fillMaxWidth()
                .semantics{contentDescription="草稿框"},tonalElevation=1.dp
                ){
            Text(
                "草稿框",Modifier.padding(16.dp),style=MaterialTheme.typography.bodyLarge
                )
        }
    }
}

private fun pinyinHit(input:String,answer:String):Boolean{

    // An empty answer never matches, even for empty input.
    if(answer.isEmpty())return false
    val u=input.lowercase()
    if(u==answer.lowercase())return true
    // Accept the answer followed by a single tone digit
    if(u.matches(("^"+Regex.escape(answer.lowercase())+"\\d?$").toRegex()))return true
    return false
}

/**
 * These small accessors let the top-level functions read and write the screen's state holders
 * without delegated properties.
 */
private fun learnScreenCourse(course: MutableIntState): Int = course.intValue
private fun setCourse(course: MutableIntState, value: Int) { course.intValue = value }

private fun setFieldValue(field: MutableState<TextFieldValue>, value: TextFieldValue) { field.value = value }

private fun setTipText(tip: MutableState<String>, value: String) { tip.value = value }

private fun isLocked(locked: MutableState<Boolean>): Boolean = locked.value
private fun setLocked(locked: MutableState<Boolean>, value: Boolean) { locked.value = value }

/**
 * goTo, pass and judge all speak through this single call.
 */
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
    // The index is written into the current course's slot, and n is clamped first, so goTo(...,
    // -1) gives 0.
    idxBy[learnScreenCourse(course)] = n.coerceIn(0, lessons.lastIndex)
    setFieldValue(field, TextFieldValue(""))
    setTipText(tip, "")
    setLocked(locked, false)
    // Reads back the clamped index so the spoken text names the lesson actually shown, for example
    // "第 1 题，共 61 题。" followed by that lesson's spot prompt.
    val now = idxBy[learnScreenCourse(course)]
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
    if (isLocked(locked)) return
    // The lock is set before anything else, so a second Done during the pause neither counts again
    // nor starts another advance.
    setLocked(locked, true)
    // Course and index are recorded now so the delayed step can tell whether the learner switched
    // tab or moved.
    val c0 = learnScreenCourse(course)
    val cur = idxBy[c0]
    val total = lessons.size
    rightBy[c0] = rightBy[c0] + 1
    setTipText(tip, "对了")
    announce(ctx, "对了")
    scope.launch {
        // The 700 ms pause gives "对了" time to be spoken before the next question is announced.
        delay(700)
        if (learnScreenCourse(course) == c0 && idxBy[c0] == cur) {  // 这期间用户没乱跳走
            // At the last lesson nothing moves and locked stays true, so Done is ignored until
            // goTo runs, for example from 从第一题开始.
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
    // The keyboard closes on every Done, including blank input.
    fm.clearFocus(); kb?.hide()
    val raw = field.value.text
    // Blank input is not judged, so the count and the lock stay as they were.
    if (raw.isBlank()) { announce(ctx, "还没打呢"); return }
    when (lesson.type) {
        0, 1, 3, 4 -> {
            // 整串比对（去空格、忽略大小写）
            val got = raw.replace(" ", "").lowercase()
            if (got == lesson.answer) pass(idxBy, lessons, rightBy, scope, locked, course, tip, ctx, field)
            else { setTipText(tip, "不对，${lesson.saySpoken()}"); announce(ctx, tip.value) }
        }
        else -> { // 去首尾空白后比对；全是英文字母时提示还要在候选里选字
            // Because raw is not blank, got is never empty, so the letter check below cannot pass
            // on an empty string. For 八, "ba" gets the candidate hint, while "爸" gets the
            // wrong-answer hint spelling b、a.
            val got = raw.trim()
            if (got == lesson.answer) pass(idxBy, lessons, rightBy, scope, locked, course, tip, ctx, field)
            else if (got.all { it.isLetter() && it.code < 128 })
                { setTipText(tip, "拼音对了，还得在候选里选「${lesson.answer}」上屏"); announce(ctx, tip.value) }
            else { setTipText(tip, "不对，拼音是 ${lesson.saySpoken()}"); announce(ctx, tip.value) }
        }
    }
}

/**
 * Removes ASCII and full-width spaces and the listed Chinese and ASCII punctuation and keeps
 * everything else, so "你好，世界。" becomes "你好世界".
 */
fun String.stripMarks(): String =
    this.filter { it != ' ' && it != '\u3000' &&
        it !in "，。！？、；：“”‘’（）《》【】…—·,.!?;:()<>" }
