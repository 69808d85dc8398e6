package com.example.a11ynotes.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.a11ynotes.data.NoteDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 精确闹钟到点回调：补扫刚到期的推送，并排下一个。
 * 即使应用进程被杀，AlarmManager 也会唤起本 Receiver。
 */
class UnlockAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive until finish() runs in finally. Without it the process
        // may be killed during the query.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = NoteDb.get(context)
                val all = db.noteDao().getAllSorted()
                val now = System.currentTimeMillis()
                val due = all.filter {
                    val u = it.unlockAt ?: return@filter false
                    // The window is 604,800,000 ms. Older due notes are not pushed here; notes
                    // already pushed are skipped by notifyNotes through their done_ marks.
                    u <= now && u > now - 7 * 24 * 60 * 60 * 1000L  // 7天内到期的都推一次
                }
                if (due.isNotEmpty()) UnlockNotify.notifyNotes(context, due)
                // 排下一个
                UnlockAlarm.scheduleNext(context, all)
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }
}
