/*
 * Robolectric tests of the forum check-in feature against a local ForumServer that knows one user,
 * alice with password pw1. setUp stores the server's address in AccountStore's preferences, grants
 * notification permission and keeps the AlarmManager shadow. The tests add, edit, toggle and
 * delete accounts. They also cover check-in through Runner, check-in from an alarm through
 * CheckReceiver and ZdCheckService, the retry alarm, and the permissions page. Each test waits for
 * background work with waitFor, which runs the main looper while it polls.
 */
package com.elvaria.zdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import com.elvaria.stubs.ForumServer;

/** 争渡打卡：账号增改删开关、立即打卡、闹钟打卡和重试、权限页，都对着论坛替身跑 */
@RunWith(RobolectricTestRunner.class)
public class ZdCheckTest {

    /**
     * The application context is shared by AccountStore, Runner, AlarmHelper and the shadows.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private ForumServer forum;
    private ShadowAlarmManager alarms;

    @Before public void setUp() throws Exception {
        // A new server is started for each test, so check-in counts start at zero.
        forum = ForumServer.start().addUser("alice", "pw1");
        AccountStore.sp(app).edit().putString("server", forum.url()).commit();
        // The permission is granted so that result notifications are posted and title() can read
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After public void tearDown() { forum.stop(); }

    @Test public void addToggleEditDeleteAccount() {
        // 从首页的快捷方式 zd 进来
        Intent sc = new Intent(app, com.elvaria.universe.MainActivity.class).putExtra("shortcut", "zd");
        // The hub and the check-in screen are both called MainActivity, in different packages, so
        // the hub's class is fully qualified.
        com.elvaria.universe.MainActivity hub = Robolectric.buildActivity(com.elvaria.universe.MainActivity.class, sc).setup().get();
        Intent zd = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), zd.getComponent().getClassName());
        // The controller is kept so the list can be refreshed later with pause and resume.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, zd).setup();
        MainActivity m = mc.get();
        click(m, "添加账号");
        Intent add = shadowOf(m).getNextStartedActivity();
        EditActivity e = Robolectric.buildActivity(EditActivity.class, add).setup().get();
        ((EditText) find(e, "手机号、邮箱或者用户名")).setText("alice");
        ((EditText) find(e, "登录密码")).setText("pw1");
        ((EditText) find(e, "打卡时间，输入几点几分")).setText("早上7点半");
        click(e, "自动打卡已关");
        click(e, "保存");
        assertTrue(e.isFinishing());
        // Pausing and resuming makes the list reload after the edit screen saves.
        mc.pause().resume();
        assertNotNull(find(m, "alice　每天 07:30　已开"));
        Account a = AccountStore.list(app).get(0);
        assertEquals("pw1", a.pass);
        // Enabling the account schedules its alarm at AlarmHelper.nextMillis for that account.
        assertEquals(AlarmHelper.nextMillis(a), zdAlarm().getTriggerAtMs());

        click(m, "关掉自动打卡");
        assertNull(zdAlarm());
        assertNotNull(find(m, "alice　每天 07:30　已关"));
        click(m, "打开自动打卡");
        assertNotNull(zdAlarm());

        // 点账号进修改页，带着它的编号
        click(m, "alice　每天 07:30　已开");
        // The edit screen receives the account through an int extra named "id".
        assertEquals(a.id, shadowOf(m).getNextStartedActivity().getIntExtra("id", 0));
        // 长按 → 删掉 → 再确认一次
        find(m, "alice　每天 07:30　已开").performLongClick();
        // Menu item 1 is delete. The confirmation dialog's positive button then carries it out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting removes the stored account, cancels its alarm and shows the empty-list hint.
        assertTrue(AccountStore.list(app).isEmpty());
        assertNull(zdAlarm());
        assertNotNull(find(m, "还没有账号，点「添加账号」加一个"));
    }

    @Test public void checkInNowShowsResultLogAndNotification() {
        save("alice", "pw1", false);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m, "立即打卡");
        // Check-in runs in the background, so the test waits for the result toast.
        waitFor(() -> "成了：打卡成功，连续 1 天".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, forum.checkIns("alice"));
        assertTrue(find(m, "alice").getText().toString().contains("今天已打卡"));
        // The log entry for a check-in holds the user name, a mark with the forum's message, and
        // the streak.
        assertTrue(AccountStore.log(app).contains("alice\n✔ 打卡成功\n连续 1 天"));
        // Notification ids are 100 plus the account id. 101 is the first account saved in this
        // test.
        assertEquals("争渡打卡成功", title(101));

        // 同一天再打：论坛说打过了，也算成，不多记一次
        click(m, "立即打卡");
        // A second check-in on the same day still counts as success, and the forum does not record
        // another check-in.
        waitFor(() -> "成了：今天已经打过卡了，连续 1 天".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, forum.checkIns("alice"));
    }

    @Test public void forumRefusalsExpiredSessionAndNoServer() {
        Account bad = save("alice", "wrong", false);
        // This is a new account with a wrong password, and Runner's callback reports the failure
        // with the forum's reason.
        String[] got = run(bad.id);
        assertEquals("false|密码不对", got[0] + "|" + got[1]);
        assertEquals("争渡打卡没成", title(100 + bad.id));
        assertTrue(AccountStore.log(app).contains("✘ 密码不对"));

        // 记着的会话论坛那边已经过期：重新登录一次再打，新 cookie 存回去
        Account a = save("alice", "pw1", false);
        a.cookie = "sid=stale";
        AccountStore.save(app, a);
        got = run(a.id);
        // got[1] is the failure message, so the forum's answer is shown if the check fails.
        assertEquals(got[1], "true", got[0]);
        assertEquals(1, forum.checkIns("alice"));
        String fresh = AccountStore.get(app, a.id).cookie;
        // The new session cookie must be saved back to the stored account.
        assertTrue(fresh.startsWith("sid=") && !fresh.equals("sid=stale"));

        // With the server stopped, the run reports that it cannot connect.
        forum.stop();
        got = run(a.id);
        assertEquals("false", got[0]);
        assertTrue(got[1], got[1].startsWith("连不上论坛"));
    }

    @Test public void alarmChecksInThroughServiceWithRetry() {
        // The account is enabled with a wrong password, so the first alarm's check-in fails.
        Account a = save("alice", "wrong", true);
        AlarmHelper.scheduleAll(app);
        fire(zdAlarm());
        // 没成：2 分钟后的重试闹钟，带 retry=1
        ShadowAlarmManager.ScheduledAlarm retry = zdAlarm();
        long left = retry.getTriggerAtMs() - System.currentTimeMillis();
        // The retry is about two minutes out. The lower bound of 100 s leaves room for time that
        // passed since the alarm was scheduled.
        assertTrue(left > 100_000 && left <= 120_000);
        assertEquals(1, shadowOf(retry.operation).getSavedIntent().getIntExtra("retry", 0));

        // After the password is fixed, firing the retry alarm succeeds.
        a.pass = "pw1";
        AccountStore.save(app, a);
        fire(zdAlarm());
        assertEquals(1, forum.checkIns("alice"));
        // 成了：重新排上明天的每日闹钟
        assertEquals(AlarmHelper.nextMillis(a), zdAlarm().getTriggerAtMs());
        // The daily alarm carries no retry extra, so the default of 0 is read.
        assertEquals(0, shadowOf(zdAlarm().operation).getSavedIntent().getIntExtra("retry", 0));
    }

    @Test public void permissionPageOpensSettings() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m, "权限管理");
        Intent i = shadowOf(m).getNextStartedActivity();
        PermActivity p = Robolectric.buildActivity(PermActivity.class, i).setup().get();
        // Each row pairs the label of a permission row with the Settings action its click must
        // start.
        String[][] rows = {{"通知", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"闹钟和提醒", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
                {"耗电不限制", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"后台运行", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"安装应用", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES}};
        for (String[] r : rows) {
            ((View) find(p, r[0]).getParent()).performClick();
            assertEquals(r[0], r[1], shadowOf(p).getNextStartedActivity().getAction());
        }
        // 自启动查不到，点过就记成已打开
        ((View) find(p, "自启动").getParent()).performClick();
        assertNotNull(shadowOf(p).getNextStartedActivity());
        // Opening the page again shows that the earlier click was remembered.
        p = Robolectric.buildActivity(PermActivity.class, i).setup().get();
        assertEquals("自启动，已打开", ((View) find(p, "自启动").getParent()).getContentDescription());
    }

    // ── 小工具 ──

    private Account save(String user, String pass, boolean auto) {
        // Later code reads a.id after this call, relying on AccountStore.save to fill it.
        Account a = new Account();
        a.user = user; a.pass = pass; a.enabled = auto;
        AccountStore.save(app, a);
        return a;
    }

    /** Runner 跑一个账号，等到回调，给回 {成没成, 说了什么} */
    private String[] run(int id) {
        String[] got = new String[2];
        // The callback stores ok as a string in got[0] and the message in got[1]. got[0] turning
        // non-null signals completion.
        Runner.run(app, id, (msg, ok) -> { got[0] = String.valueOf(ok); got[1] = msg; });
        waitFor(() -> got[0] != null);
        return got;
    }

    /** 闹钟响：广播到 CheckReceiver，它拉起的服务跑完打卡 */
    private void fire(ShadowAlarmManager.ScheduledAlarm al) {
        alarms.fireAlarm(al);  // 从排着的闹钟里拿掉并发出去
        // Running the main looper delivers the broadcast, and the receiver then starts the
        // service.
        ShadowLooper.idleMainLooper();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ZdCheckService.class.getName(), svc.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and started
        // here from the intent the receiver sent.
        ZdCheckService s = Robolectric.buildService(ZdCheckService.class, svc).create().startCommand(0, 1).get();
        // The service stopping itself marks the end of its check-in and of any rescheduling.
        waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    /** 排着的争渡打卡闹钟（首页自己还排别的闹钟） */
    private ShadowAlarmManager.ScheduledAlarm zdAlarm() {
        // Other alarms are also scheduled, so only the one whose saved intent has
        // AlarmHelper.ACTION is returned. null means none is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm al : alarms.getScheduledAlarms())
            if (AlarmHelper.ACTION.equals(shadowOf(al.operation).getSavedIntent().getAction())) return al;
        return null;
    }

    private String title(int id) {
        // If no notification has this id, n is null and the next line throws.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static void waitFor(BooleanSupplier ok) {
        // Polls for up to 15 seconds. Each round runs pending main-looper work, so callbacks
        // posted from background threads can arrive, then sleeps for 20 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (!ok.getAsBoolean()) {
            // The timeout message includes the latest toast, which usually explains why the check
            // did not finish.
            assertTrue("等超时了 " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    private static void click(android.app.Activity a, String text) {
        // The looper is run before the click so pending UI updates are drawn, and after it so the
        // handlers' posted work finishes.
        ShadowLooper.idleMainLooper();
        find(a, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** 按文字、提示或读屏描述（开头）找控件 */
    private static TextView find(android.app.Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        assertNotNull("找不到：" + text, t);
        return t;
    }

    /**
     * A depth-first search that returns the first TextView whose text starts with the string, or
     * whose hint or content description equals it. A null hint or description becomes the string
     * "null" through String.valueOf and does not match.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().startsWith(text) || String.valueOf(t.getHint()).equals(text)
                    || String.valueOf(t.getContentDescription()).equals(text)) return t;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
