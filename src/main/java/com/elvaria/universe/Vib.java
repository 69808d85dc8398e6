/*
 * Holds one shared vibration pattern and applies it three ways: at once on the device through the
 * system vibrator, as a notification channel's default, and on a single notification builder. Each
 * method ignores null input and swallows any Throwable, so callers never see a vibration failure.
 */
package com.elvaria.universe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 震动图案共用源。
 * shake() 让设备立刻震动；tune(channel) 给通知渠道预调震动；
 * on(builder) 给单条通知编震动。
 * 图案：{0,200,200,200}——0ms 起震，亮 200ms、灭 200ms、再亮 200ms。
 * 任何震动失败都静默跳过，不影响其它功能。
 */
public final class Vib {

    /** 唯一震动图案 */
    public static final long[] PATTERN = new long[]{0, 200, 200, 200};

    /**
     * 给渠道预调震动。channel=null 安全跳过。
     */
    public static void tune(NotificationChannel channel) {
        if (channel == null) return;
        try {
            channel.enableVibration(true);
            channel.setVibrationPattern(PATTERN);
        } catch (Throwable ignore) {
            // 震动降级，不抛出
        }
    }

    /**
     * 让 context 所在设备立刻震一下。缺权限/缺 vibrator 静默跳过，绝不抛出。
     */
    public static void shake(Context context) {
        if (context == null) return;
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Repeat index -1 plays the pattern once instead of looping.
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, -1));
        } catch (Throwable ignore) {
            // 缺权限 / 无硬件 / 系统异常：降级无震动
        }
    }

    /**
     * 给单条通知编震动图案，返回 builder 便于链式。builder=null 安全返回 null。
     */
    public static Notification.Builder on(Notification.Builder builder) {
        // The same builder comes back even when setting the pattern fails, so a chained call goes
        // on unaffected.
        if (builder == null) return builder;
        try {
            builder.setVibrate(PATTERN);
        } catch (Throwable ignore) {
            // 震动降级
        }
        return builder;
    }
}
