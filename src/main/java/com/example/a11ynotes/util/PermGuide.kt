/*
 * Checks and opens the system settings pages the app relies on for background work and
 * permissions, and records which guide screens were already shown. Every opener goes through
 * start, which swallows launch failures and returns false. This lets callers try candidate intents
 * in order and fall back to the app details page. Guide flags live in their own SharedPreferences
 * file.
 */
package com.example.a11ynotes.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * 权限与系统设置的检测/跳转工具类，统一应用的权限检测和跳转逻辑。
 *
 * 主要功能：
 * - 电池优化白名单的检测、请求与设置页跳转
 * - 应用详情页的跳转（用于手动开启权限）
 * - 自动启动白名单与后台运行设置
 * - 通知权限和媒体权限的检测
 * - 权限引导页的显示管理
 */
object PermGuide {
    private const val PREFS = "shiguang_perm"

    /**
     * Returns true when the power service is unavailable, so callers treat that case as already
     * exempt.
     */
    fun isIgnoringBattery(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** 弹系统「忽略电池优化」授权框（需要 REQUEST_IGNORE_BATTERY_OPTIMIZATIONS） */
    fun requestIgnoreBattery(ctx: Context): Boolean {
        // NEW_TASK lets this launch work from a context that is not an activity.
        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${ctx.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If the direct request dialog cannot start, the general battery optimization list is
        // tried; the result is false only when both launches fail.
        if (start(ctx, i)) return true
        // 兜底：打开电池优化列表页自己点
        return start(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** 打开自启动管理页：逐家试，全不行就开应用详情兜底 */
    fun openAutoStart(ctx: Context): Boolean {
        // Device-maker settings screens, tried in list order; the first one that launches ends the
        // search.
        val candidates = listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        )
        for (cn in candidates) {
            val i = Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (start(ctx, i)) return true
        }
        // Reached only when no candidate could be launched.
        return openAppDetail(ctx)   // 兜底：应用详情页，点「权限」里找
    }

    /** 打开后台冻结/后台活动管理页（华为 vivo 等） */
    fun openBackgroundStart(ctx: Context): Boolean {
        val candidates = listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
            ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
        )
        for (cn in candidates) {
            val i = Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (start(ctx, i)) return true
        }
        return openAppDetail(ctx)
    }

    /**
     * Also the last fallback of both candidate lists; returns false if even this page cannot open.
     */
    fun openAppDetail(ctx: Context): Boolean {
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${ctx.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return start(ctx, i)
    }

    /**
     * Before Android 13 notifications need no runtime permission, so older versions always report
     * true.
     */
    fun notifOn(ctx: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    fun missingMedia(ctx: Context): List<String> {
        return emptyList()
    }

    fun mediaOn(ctx: Context): Boolean = missingMedia(ctx).isEmpty()

    /**
     * Unset keys read as false; nothing in this object resets a key to false.
     */
    fun markedGuide(ctx: Context, key: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)

    fun markGuide(ctx: Context, key: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
    }

    /**
     * startActivity failures such as a missing activity become false instead of an exception,
     * which drives the fallback chains above.
     */
    private fun start(ctx: Context, intent: Intent): Boolean = runCatching {
        ctx.startActivity(intent); true
    }.getOrDefault(false)
}
