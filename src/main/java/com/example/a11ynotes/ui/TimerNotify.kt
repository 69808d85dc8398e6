/*
 * Signals a finished countdown by playing the default alarm tone (or the notification tone when no
 * alarm tone is set), vibrating through Vib, and posting a high-priority notification whose tap
 * reopens MainActivity with the extra shortcut=timer. Sound and notification each sit in their own
 * catch-all block, so a failure in one does not stop the vibration or the other.
 */
package com.example.a11ynotes.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.elvaria.universe.R
import com.elvaria.universe.Vib

/** 倒计时到点：响一声、震一下、弹一条通知，点通知回到计时页。 */
object TimerNotify {
    private const val CHANNEL = "timer_done_v1"
    const val ID = 9302

    fun ring(ctx: Context) {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(ctx, uri)?.play()
        } catch (_: Throwable) {}
        Vib.shake(ctx)
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // The same channel id is created again on every ring, which Android allows; Vib.tune
            // runs before registration because an app cannot change a channel's vibration settings
            // once it is registered.
            val ch = NotificationChannel(CHANNEL, "计时到点", NotificationManager.IMPORTANCE_HIGH)
            Vib.tune(ch)
            nm.createNotificationChannel(ch)
            val open = PendingIntent.getActivity(ctx, 9303,
                Intent().setClassName(ctx, "com.elvaria.universe.MainActivity").putExtra("shortcut", "timer")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentTitle("时光计时")
                .setContentText("时间到了")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVibrate(Vib.PATTERN)
                .setContentIntent(open)
                .build()
            // ID is fixed, so a second ring replaces the earlier notification instead of adding
            // another.
            nm.notify(ID, n)
        } catch (_: Throwable) {}
    }
}
