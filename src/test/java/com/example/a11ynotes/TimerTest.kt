/*
 * Drives the timer page opened through the hub shortcut. Compose nodes are clicked while idle()
 * moves the main looper's fake clock. Results are read from shadowed alarms, started and stopped
 * services, notifications and on-screen text. TimerController keeps its state in a singleton
 * across tests, so clear() resets it after each test. storeRunning() seeds the shared preferences
 * the page restores from, and must run before openTimer(). assertAhead() measures alarms against
 * SystemClock.uptimeMillis().
 */
package com.example.a11ynotes

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvaria.universe.TimerDoneReceiver
import com.elvaria.universe.TimerService
import com.example.a11ynotes.ui.TimerController
import com.example.a11ynotes.util.TimedReminderReceiver
import com.example.a11ynotes.util.TimedReminders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

/**
 * 计时（T1）：从首页的「timer」进计时页，倒计时、秒表、暂停、预设、定时提醒。
 * app 的包要插桩，它读的 System.currentTimeMillis 才跟着 Robolectric 的假钟走（= SystemClock.uptimeMillis）。
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.a11ynotes", "com.elvaria.universe"])
class TimerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each read asks the current shadow.
     */
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Stays null when a test never opens the page, so clear() closes only what was opened.
     */
    private var screen: ActivityScenario<MainActivity>? = null

    // 计时状态在单例里，跨测试留着：先清零，再关掉页面（旧的组合不再盯着它）
    @After fun clear() {
        TimerController.resetAndRefresh(app) {}
        TimerController.countDown = true; TimerController.input = ""
        rule.waitForIdle(); screen?.close()
    }

    /** 首页带 shortcut=timer 启动，它拉起的计时页再开出来。 */
    private fun openTimer(): ActivityScenario<MainActivity> {
        com.elvaria.universe.HubRobot.quietSettings()
        val hub = Robolectric.buildActivity(com.elvaria.universe.MainActivity::class.java,
            Intent().putExtra("shortcut", "timer")).setup().get()
        // Drains started activities until one carries start=timer; first() throws if none does.
        val next = generateSequence { shadowOf(hub).nextStartedActivity }
            .first { it.getStringExtra("start") == "timer" }
        return ActivityScenario.launch<MainActivity>(next).also { screen = it }
    }

    private fun idle(sec: Long) {
        // Moves the main looper clock forward by sec seconds and runs the tasks that fall due,
        // then lets Compose settle. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec)); rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** 闹钟定在 app 的「现在」之后 ms（点按会推假钟，续上时按上一跳的剩余算，差不到 1 秒）。 */
    private fun assertAhead(ms: Long, alarm: ShadowAlarmManager.ScheduledAlarm) =
        assertEquals(ms.toDouble(), (alarm.triggerAtTime - SystemClock.uptimeMillis()).toDouble(), 1000.0)

    /**
     * single() throws unless exactly one alarm has request code 9301.
     */
    private fun timerAlarm() = am.scheduledAlarms.single { shadowOf(it.operation).requestCode == 9301 }

    @Test fun countdownOf5sRingsAndReadsZero() {
        openTimer()
        rule.onNodeWithText("时长，如 1分15秒 或 75").performTextInput("5")
        click("开始")
        val alarm = timerAlarm()
        assertEquals(TimerDoneReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // An input of 5 gives a trigger 5,000 ms ahead, give or take 1,000 ms.
        assertAhead(5000, alarm)
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("还剩 00:05", nm.getNotification(9201).extras.getString(Notification.EXTRA_TITLE))
        idle(4)
        // The alarm is fired by hand at second 4.
        am.fireAlarm(alarm); idle(0)
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("时间到了", nm.getNotification(9302).extras.getString(Notification.EXTRA_TEXT))
        // Two more seconds let the display reach zero.
        idle(2)
        rule.onNodeWithText("还剩 00:00").assertExists()
        rule.onNodeWithText("开始").assertExists()
        assertTrue(am.scheduledAlarms.none { shadowOf(it.operation).requestCode == 9301 })
    }

    @Test fun stopwatchTwoLapsThenReset() {
        openTimer()
        click("切换倒计时／秒表"); click("开始")
        // Laps are taken at 2 s and then 3 s later.
        idle(2); click("计次")
        idle(3); click("计次")
        rule.onNodeWithText("第 1 段　00:02").assertExists()
        // The second lap shows the running total 00:05 (2 + 3), not its own 3 s.
        rule.onNodeWithText("第 2 段　00:05").assertExists()
        click("清零")
        rule.onNodeWithText("还没开始").assertExists()
        rule.onNodeWithText("第 1 段", substring = true).assertDoesNotExist()
        // 走着切成倒计时，前台服务跟着撤
        click("开始"); generateSequence { shadowOf(app).nextStoppedService }.count()
        rule.onNode(hasText("切换倒计时／秒表") and hasClickAction()).performScrollTo().performClick()
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun pauseHoldsAndDropsAlarmResumeRearms() {
        openTimer()
        rule.onNodeWithText("时长，如 1分15秒 或 75").performTextInput("60")
        // 60 s run for 10 s leaves 50 s.
        click("开始"); idle(10)
        click("暂停")
        assertTrue(am.scheduledAlarms.none { shadowOf(it.operation).requestCode == 9301 })
        idle(5)
        // Five paused seconds are not counted: the display still reads 00:50.
        rule.onNodeWithText("还剩 00:50").assertExists()
        click("暂停")
        // The same button resumes, and the new alarm is 50,000 ms ahead.
        assertAhead(50_000, timerAlarm())
        idle(5)
        rule.onNodeWithText("还剩 00:45").assertExists()
        // 自己走到 0，前台服务也撤
        idle(46)
        rule.onNodeWithText("还剩 00:00").assertExists()
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun namedPresetAddStartDelete() {
        openTimer()
        click("＋ 新建计时器")
        rule.onNodeWithText("计时器名字").performTextInput("泡茶")
        rule.onNodeWithText("时长（分钟）").performTextInput("3")
        click("保存")
        rule.onNode(hasText("泡茶") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("还剩 03:00").assertExists()
        // 3 minutes is 180,000 ms.
        assertAhead(180_000, timerAlarm())
        // A long press on the preset deletes it.
        rule.onNodeWithText("泡茶").performTouchInput { longClick() }
        rule.onNodeWithText("泡茶").assertDoesNotExist()
    }

    @Test fun reminderIn2MinutesAlarmsAndNotifies() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openTimer()
        click("定时提醒"); click("添加提醒")
        rule.onNodeWithText("分钟后提醒").performTextInput("2")
        rule.onNodeWithText("提醒内容").performTextInput("喝水")
        click("保存")
        // 提醒按墙上时钟（Calendar）排到整分：离现在 1～2 分钟
        val alarm = am.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == TimedReminderReceiver::class.java.name }
        // Measured against wall-clock time, unlike assertAhead.
        val ahead = alarm.triggerAtTime - System.currentTimeMillis()
        // The message argument prints the actual gap if the check fails.
        assertTrue("$ahead", ahead in 55_000..120_000)
        am.fireAlarm(alarm); idle(0)
        assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "喝水" })
        // Firing uses up the one-off reminder.
        assertTrue(TimedReminders.load(app).isEmpty())
    }

    @Test fun reminderTapInListDeletesIt() {
        // add() returns the trigger time, which is used below to check the alarm is gone.
        val at = TimedReminders.add(app, 23, 59, "关灯")
        openTimer()
        click("定时提醒")
        // The row's text is the reminder's speak() string, and clicking the row deletes the
        // reminder.
        click(TimedReminders.load(app).single().speak())
        assertTrue(TimedReminders.load(app).isEmpty())
        assertTrue(am.scheduledAlarms.none { it.triggerAtTime == at })
    }

    @Test fun timerIntentArrivingAgainShowsTimer() {
        // Built without a start extra; the empty rule still sees its Compose content.
        val notes = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        rule.onNodeWithText("时光计时").assertDoesNotExist()
        // Delivers a second intent to the same activity through onNewIntent.
        notes.newIntent(Intent().putExtra("start", "timer"))
        rule.onNodeWithText("时光计时").assertExists()
        // Built by hand, so it is torn down by hand while screen stays null.
        notes.pause().stop().destroy()
    }

    /**
     * commit() writes at once, so the page reads these values when it opens. The numbers agree:
     * 60,000 − 20,000 = 40,000 ms, and tm_start is the current uptime.
     */
    private fun storeRunning(paused: Boolean) = app.getSharedPreferences("universe", Context.MODE_PRIVATE).edit()
        .putBoolean("tm_run", true).putBoolean("tm_pause", paused).putBoolean("tm_down", true)
        .putLong("tm_total", 60_000).putLong("tm_acc", 20_000).putLong("tm_ms", 40_000)
        .putLong("tm_start", SystemClock.uptimeMillis()).commit()

    @Test fun runningTimerIsRestoredOnReopen() {
        storeRunning(paused = false)
        openTimer()
        rule.onNodeWithText("停止").assertExists()
        idle(1)
        // After about 1 s the display reads 00:39 or close to it, so only the prefix is matched.
        rule.onNodeWithText("还剩 00:3", substring = true).assertExists()
    }

    @Test fun pausedTimerRestoredTicksOnResume() {
        storeRunning(paused = true)
        openTimer()
        idle(3)
        // A paused restore does not tick: still 00:40 after 3 s.
        rule.onNodeWithText("还剩 00:40").assertExists()
        click("暂停"); idle(3)
        // 暂停 resumes here, and 3 s later 40 − 3 = 37.
        rule.onNodeWithText("还剩 00:37").assertExists()
    }
}
