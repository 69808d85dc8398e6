/*
 * Builds a scrolling screen of six cards, each showing whether a permission or system setting is
 * on and opening the matching system page when tapped. onCreate sets up the fixed title and an
 * empty container, and refresh fills that container; onResume calls refresh again so every state
 * is re-read after returning from a settings page. Each status query catches its own exceptions
 * and returns a fixed default. Each opener falls back, in the end, to the app details page, and
 * shows a toast if even that fails. Auto-start cannot be queried, so its state is a preference
 * flag set when its card is tapped.
 */
package com.elvaria.zdcheck;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaria.universe.Skin;

/**
 * 权限管理。
 *
 * 每一行是一项权限或系统设置，显示当前状态，点一下跳到对应的系统页：
 *
 *   1. 通知
 *   2. 闹钟和提醒（精确闹钟）
 *   3. 耗电不限制（电池优化白名单）
 *   4. 自启动
 *   5. 后台运行
 *   6. 安装应用
 *
 * 系统页打不开就甩去应用详情，不崩就行。
 */
public class PermActivity extends Activity {

    /**
     * Holds only the permission cards. refresh empties and refills it, so it must exist before the
     * first refresh call in onCreate.
     */
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 状态栏跟背景同色，图标用深色
        try {
            // Both calls sit in one try, so a failure here only loses the status bar styling and
            // the screen still builds.
            getWindow().setStatusBarColor(Ui.BG);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Exception ignored) {}

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui.applySkin(this);
        Skin.paint(this, root);
        root.setPadding(Ui.dp(this,16), Ui.dp(this,14),
                        Ui.dp(this,16), Ui.dp(this,14));
        sv.addView(root);

        root.addView(Ui.text(this, "权限管理", 24, Ui.TEXT, true));

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box);

        // The view tree is complete before setContentView, and from here on refresh only ever
        // touches box.
        setContentView(sv);
        // onResume also runs right after onCreate, so on first show the rows are built twice;
        // removeAllViews in refresh keeps them from doubling.
        refresh();
    }

    /** 重画整页。关系到按钮状态，每次 onResume 都得刷。 */
    private void refresh() {
        // Clearing first is what lets refresh run any number of times and still show exactly one
        // set of six rows.
        box.removeAllViews();
        addRow("通知", notificationsOn(), v -> openNotification());
        addRow("闹钟和提醒", exactAlarmOn(), v -> openExactAlarm());
        addRow("耗电不限制", batteryIgnored(), v -> openBattery());
        // The flag is written before the page opens, so after returning the row shows as on
        // whether or not the user changed anything there; this class never clears it.
        addRow("自启动", autoStartMarked(), v -> {
            getSharedPreferences("cube_perm", MODE_PRIVATE)
                .edit().putBoolean("auto_start", true).apply();
            openAutoStart();
        });
        // Background running has no dedicated page here, so this row opens the app details page.
        addRow("后台运行", bgNotRestricted(), v -> openDetail());
        addRow("安装应用", canInstall(), v -> openInstall());
    }

    /** 一行：标题 + 状态 + 点击操作。 */
    private void addRow(String name, boolean ok, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(Ui.shape(Ui.CARD, 12, this));
        row.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        row.setFocusable(true);
        row.setClickable(true);
        // For name 通知 with ok false this reads 通知，去打开, the same words as the visible status, so a
        // screen reader announces the whole card at once.
        row.setContentDescription(name + "，" + (ok ? "已打开" : "去打开"));
        // Any exception thrown by an opener, including the auto-start flag write, ends on the
        // details page instead of crashing.
        row.setOnClickListener(v -> {
            try { click.onClick(v); }
            catch (Exception e) { openDetail(); }
        });

        TextView nameView = Ui.text(this, name, 17, Ui.TEXT, true);
        silent(nameView);
        row.addView(nameView);
        // Both the status text and its color follow ok: one color for 已打开 and another for 去打开.
        TextView st = Ui.text(this, ok ? "已打开" : "去打开",
                              14, ok ? 0xFF00A88F : 0xFFE08A00, false);
        st.setPadding(0, Ui.dp(this,4), 0, 0);
        silent(st);
        row.addView(st);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces the cards apart; the card's own padding only spaces its text.
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(row, lp);
    }

    /** 父卡已经有完整的读屏描述，子控件不再单独获取焦点和朗读。 */
    private void silent(View v) {
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
        v.setClickable(false);
        // With focus and clicks removed from the children, taps and focus land on the parent row,
        // whose listener does the work.
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    // ---------- 状态判断 ----------
    //
    // 每个都包了 try-catch：查询抛异常时返回默认值，别因为查不到直接崩掉。

    private boolean notificationsOn() {
        try {
            NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
            // A missing service counts as off, but an exception counts as on, so a failed query
            // hides the prompt.
            return nm != null && nm.areNotificationsEnabled();
        } catch (Exception e) { return true; }
    }

    private boolean exactAlarmOn() {
        try {
            // Below API 31 there is no exact-alarm grant to check, so the row always shows as on
            // there.
            if (Build.VERSION.SDK_INT >= 31) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                return am != null && am.canScheduleExactAlarms();
            }
            return true;
        } catch (Exception e) { return true; }
    }

    private boolean batteryIgnored() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Checks this package against the battery optimization whitelist; a null service or an
            // exception both give false.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) { return false; }
    }

    // ---------- 打开各设置页 ----------

    private void openNotification() {
        try {
            // The package extra makes the system open this app's notification page rather than the
            // global list.
            Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Exception e) { openDetail(); }
    }

    private void openExactAlarm() {
        try {
            // Below API 31 there is no exact-alarm request page, so the details page is used
            // instead.
            if (Build.VERSION.SDK_INT >= 31) {
                startActivity(new Intent(
                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    android.net.Uri.parse("package:" + getPackageName())));
            } else {
                openDetail();
            }
        } catch (Exception e) { openDetail(); }
    }

    private void openBattery() {
        try {
            Intent i = new Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            // 直接请求的页面打不开，就丢到电池优化列表，自己挑
            try {
                startActivity(new Intent(
                    android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ex) { openDetail(); }
        }
    }

    /**
     * 自启动页。按品牌逐个试，命中一个就完。
     * 都没命中就跳应用详情，别闷着。
     */
    private void openAutoStart() {
        // Each pair is a package name and an activity class for one vendor's auto-start manager;
        // the array order decides which is tried first.
        String[][] pages = {
            {"com.vivo.permissionmanager",
             "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure",
             "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.miui.securitycenter",
             "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter",
             "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.huawei.systemmanager",
             "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}
        };
        // startActivity throws when a component is not installed, so the first entry that starts
        // ends the method through return.
        for (String[] p : pages) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new android.content.ComponentName(p[0], p[1]));
                startActivity(intent);
                return;
            } catch (Exception e) { /* 试下一个 */ }
        }
        // 都不行
        openDetail();
        // The toast is shown on top of the details page to tell the user where to look.
        Toast.makeText(this, "这台手机没找着自启动页，应用详情里看「权限」", Toast.LENGTH_LONG).show();
    }

    /** 兜底：应用详情页，什么毛病都能到这里。 */
    private void openDetail() {
        try {
            startActivity(new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            // This is the last fallback: if the details page itself cannot open, only a toast is
            // shown.
            Toast.makeText(this, "打不开设置页", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean canInstall() {
        try {
            // An exception counts as not allowed, so the row invites the user to the install page.
            return getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) { return false; }
    }

    private void openInstall() {
        try {
            // The package URI makes the page open straight on this app's install-unknown-apps
            // switch.
            startActivity(new Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                android.net.Uri.parse("package:" + getPackageName())));
        } catch (Exception e) { openDetail(); }
    }

    /**
     * 自启动没法探测，没有统一接口能查。
     * 所以用个标记：用户点过这一行就记为已打开，
     * 同时帮着把对应管家页弹出来。
     */
    private boolean autoStartMarked() {
        try {
            // The file name and key must match the ones written by the auto-start click handler in
            // refresh, or the row never turns on.
            return getSharedPreferences("cube_perm", MODE_PRIVATE)
                .getBoolean("auto_start", false);
        } catch (Exception e) { return false; }
    }

    /**
     * 后台运行限制。P（android 9，API 28）起才能查；更早的系统一律当作受限。
     */
    private boolean bgNotRestricted() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                android.app.ActivityManager am =
                    getSystemService(android.app.ActivityManager.class);
                // isBackgroundRestricted is true when restricted, so it is negated; a null service
                // counts as restricted.
                return am != null && !am.isBackgroundRestricted();
            }
        } catch (Exception ignored) {}
        // Reached below API 28 or after an exception, so both cases show the row as not yet on.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 用户从系统页回来，状态可能变了，一律刷
        refresh();
    }
}
