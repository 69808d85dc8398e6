/*
 * Runs a countdown timer and a stopwatch from one singleton whose public fields are Compose state.
 * A main-thread coroutine ticks once a second and reads elapsed time as accumulated plus the time
 * since startAt. Pausing folds the current span into accumulated, and resuming only moves startAt
 * forward. Every tick saves the whole state to shared preferences, so restore can pick up after
 * the process dies. stop, togglePause and flipMode change only memory and speech; the AndRefresh
 * wrappers add the wake-up alarm, the foreground service and a forced save.
 */
package com.example.a11ynotes.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elvaria.universe.TimerDoneReceiver
import com.elvaria.universe.TimerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 计时的全部状态与动作，住在这个单例里。状态整组落盘，进程被掐后由 restore 接上；
 * 倒计时到点自动停，另设系统闹钟，停了就撤。
 */
object TimerController {
    /**
     * It is parsed only when start runs; in countdown mode an unreadable value aborts start with a
     * spoken hint.
     */
    var input by mutableStateOf("")          // 倒计时时长的输入
    var countDown by mutableStateOf(true)    // 倒计时 / 秒表
    var running by mutableStateOf(false)
    var paused by mutableStateOf(false)      // 暂停中：shownMs / accumulated 定死不动
    var shownMs by mutableStateOf(0L)
    /**
     * Each entry is the total stopwatch time when lap was called, not the length of that lap.
     */
    var laps by mutableStateOf<List<Long>>(emptyList())

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate keeps the
     * Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    /**
     * Countdown length in ms; start, flipMode and reset leave it at zero in stopwatch mode.
     */
    private var totalMs = 0L
    /**
     * Wall-clock ms at which the current running span began.
     */
    private var startAt = 0L
    // 已走过的时长。读时间一律「accumulated + 当前这段走过的」。
    // 暂停时把走过的那段并进去；继续就只推起点。
    private var accumulated = 0L
    private var rung = false                 // 秒表：「到 X 了」喊过没，只喊一次
    // 上次刷新条子的时间；非强制刷新时走着最多每 3 秒一次。
    private var lastBar = 0L

    /** 到点让系统叫醒我 —— app 死透、后台砍掉、屏幕关了都得鸣。每次重设覆盖，停了就撤。 */
    private fun setAlarm(ctx: Context, ms: Long) {
        if (ms <= 0) return
        runCatching {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            val i = android.content.Intent(ctx, TimerDoneReceiver::class.java)
            // The same request code and intent are used in cancelAlarm, so FLAG_UPDATE_CURRENT
            // reuses one PendingIntent and each new alarm replaces the last.
            val pi = PendingIntent.getBroadcast(
                ctx, 9301, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val at = System.currentTimeMillis() + ms
            // Below API 31 exact alarms need no permission check; otherwise a failed check falls
            // back to an inexact while-idle alarm.
            val exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    private fun cancelAlarm(ctx: Context) {
        runCatching {
            val i = android.content.Intent(ctx, TimerDoneReceiver::class.java)
            // FLAG_NO_CREATE returns null when no alarm intent exists, so nothing is created just
            // to be cancelled, and the elvis return skips AlarmManager.
            val pi = PendingIntent.getBroadcast(
                ctx, 9301, i,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            pi?.cancel()
            ctx.getSystemService(AlarmManager::class.java)?.cancel(pi ?: return)
        }
    }

    /** 挂 / 撤前台服务 —— 计时期间让它活着，停了就撤。 */
    private fun svc(ctx: Context, on: Boolean) {
        runCatching {
            val i = android.content.Intent(ctx, TimerService::class.java)
            if (on) ctx.startForegroundService(i) else ctx.stopService(i)
        }
    }

    /** 把计时状态落盘。force 为真立刻刷新条子；否则暂停时不刷，走着时最多每 3 秒刷一次。 */
    private fun publish(ctx: Context, force: Boolean = false) {
        runCatching {
            val now = System.currentTimeMillis()
            // && binds tighter than ||, so a running, unpaused timer whose last bar was 2500 ms
            // ago gets false: tm_ms and the bar keep their old value while the other keys update.
            val tick = force || !paused && (!running || now - lastBar >= 3000)
            val e = ctx.getSharedPreferences("universe", Context.MODE_PRIVATE).edit()
                .putBoolean("tm_run", running).putBoolean("tm_pause", paused)
                .putBoolean("tm_down", countDown).putLong("tm_total", totalMs)
                .putLong("tm_acc", accumulated).putLong("tm_start", startAt).putLong("tm_at", now)
            // tm_ms is written only on a tick, so restore can read a value about three seconds old
            // until the loop recomputes it.
            if (tick) e.putLong("tm_ms", shownMs)
            e.apply()
            if (tick) { lastBar = now; com.elvaria.universe.DakaBar.refresh(ctx, if (running) shownMs else -1) }
        }
    }

    /** 设时间 / 开始。 */
    fun start(ctx: Context, announce: (String) -> Unit) {
        // In stopwatch mode the parsed value is ignored.
        val ms = parseTimerInput(input)
        if (countDown && ms == null) return announce("时长没看懂，写 1分15秒 或者 75 都行")
        totalMs = if (countDown) ms ?: 0L else 0L
        rung = false
        shownMs = if (countDown) totalMs else 0L
        accumulated = 0L; paused = false
        running = true
        startAt = System.currentTimeMillis()
        if (!countDown) laps = emptyList()
        announce(if (countDown) "开始倒计时，${formatClock(totalMs)}" else "开始秒表")
        publish(ctx, force = true); svc(ctx, true)
        if (countDown) setAlarm(ctx, totalMs)
        // The countdown alarm is set for totalMs from now, the same end point the loop works out
        // from startAt.
        loop(ctx, announce)
    }

    private fun loop(ctx: Context, announce: (String) -> Unit) {
        // Cancels any earlier loop so only one coroutine writes the state.
        job?.cancel()
        job = scope.launch {
            while (running) {
                if (!paused) {
                    // Example: accumulated 20000 and startAt 5000 ms ago give 25000; with a 60000
                    // countdown, shownMs becomes 35000.
                    val elapsed = accumulated + (System.currentTimeMillis() - startAt)
                    if (countDown) {
                        shownMs = (totalMs - elapsed).coerceAtLeast(0)
                        // After clearing, running is false and paused is false, so the unforced
                        // publish still ticks and refreshes the bar with -1.
                        if (elapsed >= totalMs) { running = false; paused = false; accumulated = 0L; shownMs = 0; announce("时间到了，计时自动停止"); TimerNotify.ring(ctx); cancelAlarm(ctx); publish(ctx); svc(ctx, false); break }
                    } else {
                        shownMs = elapsed
                        // rung makes this announcement fire once per start.
                        if (!rung && totalMs > 0 && elapsed >= totalMs) { rung = true; announce("到 ${formatClock(totalMs)} 了"); TimerNotify.ring(ctx) }
                    }
                }
                // It also runs while paused, saving the state each second without refreshing the
                // bar.
                publish(ctx)
                delay(1000)
            }
        }
    }

    /** app 重开后接着走 —— 屏幕灭了、被系统掐了都不掉，回来就续上。 */
    fun restore(ctx: Context, announce: (String) -> Unit) {
        runCatching {
            // If the timer is already running in this process, the saved state does not overwrite
            // the live one.
            if (running) return
            val sp = ctx.getSharedPreferences("universe", Context.MODE_PRIVATE)
            if (!sp.getBoolean("tm_run", false)) return
            totalMs = sp.getLong("tm_total", 0L)
            accumulated = sp.getLong("tm_acc", 0L)
            countDown = sp.getBoolean("tm_down", true)
            paused = sp.getBoolean("tm_pause", false)
            shownMs = sp.getLong("tm_ms", 0L)
            // startAt keeps its saved wall-clock value, so time passed while the process was dead
            // still counts. A 5-minute countdown saved 10 minutes ago finishes on the first tick.
            startAt = sp.getLong("tm_start", System.currentTimeMillis())
            running = true
            // 暂停着就只恢复数字，不续钟 —— 继续时 startAt 推到当时，走过的不算。
            if (!paused) loop(ctx, announce)
        }
    }

    fun stop(announce: (String) -> Unit) {
        if (!running) return
        // The text is built before the state is cleared; shownMs and laps stay in place
        // afterwards.
        val text = if (countDown) "还剩 ${formatClock(shownMs)}" else formatClock(shownMs)
        running = false; paused = false; accumulated = 0L; job?.cancel()
        announce("已停止，$text")
    }

    fun togglePause(announce: (String) -> Unit) {
        if (!running) return
        if (paused) {
            // 继续：起点推到当下，读时间从 accumulated 处接着走
            startAt = System.currentTimeMillis(); paused = false
            announce("继续计时")
        } else {
            // Example: accumulated 1000 and startAt 4000 ms ago give 5000; a 60000 countdown then
            // announces 55000 ms remaining.
            accumulated += System.currentTimeMillis() - startAt; paused = true
            announce(if (countDown) "已暂停，还剩 ${formatClock(totalMs - accumulated)}" else "已暂停，${formatClock(accumulated)}")
        }
    }

    fun flipMode(announce: (String) -> Unit) {
        // A running timer is halted silently; only the mode change is announced.
        if (running) { running = false; paused = false; accumulated = 0L; job?.cancel() }
        countDown = !countDown
        shownMs = 0; totalMs = 0L; accumulated = 0L; paused = false; laps = emptyList()
        announce(if (countDown) "已切成倒计时" else "已切成秒表")
    }

    fun lap(announce: (String) -> Unit) {
        if (countDown) return announce("倒计时不记段")
        if (!running) return announce("秒表没在走，先开始")
        // A new list is assigned so the mutableStateOf delegate registers the change.
        laps = laps + shownMs
        announce("第 ${laps.size} 段，${formatClock(shownMs)}")
    }

    // —— 带副作用的壳：闹钟、前台服务、立刻落盘 ——
    fun stopAndRefresh(ctx: Context, announce: (String) -> Unit) { stop(announce); cancelAlarm(ctx); publish(ctx, force = true); svc(ctx, false) }
    fun togglePauseAndRefresh(ctx: Context, announce: (String) -> Unit) {
        // Pausing removes the alarm, and resuming a countdown re-arms it for shownMs, the
        // remaining time shown at pause.
        togglePause(announce); if (paused) cancelAlarm(ctx) else if (countDown) setAlarm(ctx, shownMs); publish(ctx, force = true)
        // 暂停着恢复出来的表没有走着的循环，继续时补上
        if (running && !paused && job?.isActive != true) loop(ctx, announce)
    }
    /**
     * Switching modes also drops the alarm and the service, since flipMode stops a running timer.
     */
    fun flipModeAndRefresh(ctx: Context, announce: (String) -> Unit) { flipMode(announce); cancelAlarm(ctx); publish(ctx, force = true); svc(ctx, false) }
    fun resetAndRefresh(ctx: Context, announce: (String) -> Unit) {
        // Unlike stop, this also zeroes shownMs, totalMs and laps, so currentText reads as not yet
        // started.
        running = false; paused = false; accumulated = 0L; shownMs = 0; totalMs = 0L; job?.cancel(); laps = emptyList()
        cancelAlarm(ctx); publish(ctx, force = true); svc(ctx, false)
        announce("已归零")
    }

    /** 口播要念的当前状态。 */
    fun currentText(): String =
        // 倒计时走完停在 0 时念「还剩 00:00」，不算没开始
        if (!running && shownMs == 0L && totalMs == 0L) "还没开始"
        else if (countDown) "还剩 ${formatClock(shownMs)}" else formatClock(shownMs)
}
