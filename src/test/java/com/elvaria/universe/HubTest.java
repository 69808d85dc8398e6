/*
 * Robolectric tests for the home screen. Each test launches MainActivity through HubRobot, acts on
 * its views and dialogs the way a user would, then checks shared preferences, SafeLock, started
 * intents or scheduled alarms. setUp runs quietSettings before every test, so a launch neither
 * reaches the update server nor starts the automatic backup, unless the test removes that mark
 * itself. Long-press and More menu actions are picked by item position, so reordering those menus
 * changes which action each test hits.
 */
package com.elvaria.universe;

import static com.elvaria.universe.HubRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** 首页自己的活：列表、搜索、收藏、排序、上锁、快捷方式、安全锁、背景、关于、权限引导、启动收拾。 */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    @Before public void setUp() { quietSettings(); }

    private static List<String> list(MainActivity a) {
        // Only text inside the first visible ScrollView is counted, so anything outside that
        // scroll view does not reach the list.
        return texts(first(content(a), ScrollView.class));
    }

    /** H1：搜索按名称和作用过滤，收藏页、置顶、上锁。 */
    @Test public void homeSearchFavouritesOrderLock() {
        MainActivity a = hub(null).get();
        // Seventeen visible text lines before any search is typed.
        assertEquals(17, list(a).size());
        // Each row holds a query and the expected list text, whose first entry is the result
        // count; the empty query with null only resets the box and is not checked.
        String[][] q = {{"提醒", "[找到 2 个, 到点提醒, 生日提醒]"}, {"签到", "[找到 1 个, 争渡打卡]"}, {"", null}};
        for (String[] x : q) {
            first(content(a), EditText.class).setText(x[0]);
            // Advances the looper clock by 300 ms, so work the search box posts with a delay has
            // run before the list is read.
            idleFor(300);
            if (x[1] != null) assertEquals(x[1], list(a).toString());
        }

        find(content(a), "单位换算").performLongClick();
        item(1); // 加到收藏
        // Switches to the favourites tab, where only the newly favourited tool should be listed.
        find(content(a), "收藏").performClick();
        assertEquals("[单位换算]", list(a).toString());
        // Back to the tools tab so the later lookups see every tool.
        find(content(a), "工具").performClick();

        find(content(a), "指南针").performLongClick();
        item(4); // 置顶
        assertEquals("指南针", list(a).get(0));
        // The saved order is checked as JSON text, and only its first two ids are compared, so the
        // rest of the order is unconstrained.
        assertTrue(app().getSharedPreferences("universe", 0).getString("order", "").startsWith("[\"compass\",\"timer\""));

        // A PIN has to exist before any tool can be locked.
        SafeLock.set(app(), "1234");
        find(content(a), "密码箱").performLongClick();
        item(0); // 上锁
        assertTrue(SafeLock.isLocked(app(), "vault"));
        // The locked state is carried in the row's content description, which is what a screen
        // reader announces.
        assertEquals("密码箱，已锁", find(content(a), "密码箱").getContentDescription());
    }

    /** H2：快捷方式直达工具；锁着先问 PIN，对了才开。 */
    @Test public void shortcutOpensToolThroughLock() {
        // Without a lock, the shortcut extra makes the hub start the tool straight away.
        MainActivity a = hub(new Intent().putExtra("shortcut", "units")).get();
        assertEquals(UnitsActivity.class.getName(), next(a));

        SafeLock.set(app(), "1234");
        SafeLock.lock(app(), "units");
        // A new hub instance, since the first one has already used up its started intent.
        a = hub(new Intent().putExtra("shortcut", "units")).get();
        // Nothing starts yet; a PIN dialog titled with the tool's name is shown instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("单位换算", title());
        answer("1111", AlertDialog.BUTTON_POSITIVE);
        // A wrong PIN starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Lets anything the wrong answer posts with a delay run, so the next answer goes to the
        // dialog that is current.
        idleFor(300);
        answer("1234", AlertDialog.BUTTON_POSITIVE);
        Intent it = shadowOf(a).getNextStartedActivity();
        // The tool is built from this very intent, so whatever pass the hub put in it reaches the
        // tool's own check.
        assertEquals(UnitsActivity.class.getName(), it.getComponent().getClassName());
        // 放行过一次，工具页自己的门不再拦。
        assertFalse(Robolectric.buildActivity(UnitsActivity.class, it).setup().get().isFinishing());
    }

    /** H3：更多 → 安全锁：设 PIN 和密保；忘了 PIN 答对密保重设。 */
    @Test public void safeLockSetAndForgot() {
        MainActivity a = hub(null).get();
        find(content(a), "更多").performClick();
        // The first More item leads through four prompts: PIN, PIN again, security question,
        // answer.
        item(0);
        answer("2468", AlertDialog.BUTTON_POSITIVE);
        answer("2468", AlertDialog.BUTTON_POSITIVE);
        answer("小名叫啥", AlertDialog.BUTTON_POSITIVE);
        answer("阿福", AlertDialog.BUTTON_POSITIVE);
        assertTrue(SafeLock.verify(app(), "2468"));
        // The raw PIN must not appear anywhere in the stored preferences.
        assertFalse(app().getSharedPreferences("safe_lock", 0).getAll().toString().contains("2468"));

        SafeLock.lock(app(), "sleep");
        find(content(a), "睡眠记录").performClick();
        answer(null, AlertDialog.BUTTON_NEUTRAL); // 忘记密码
        // The security question the user chose becomes the next dialog's title.
        assertEquals("小名叫啥", title());
        answer("阿福", AlertDialog.BUTTON_POSITIVE);
        // The new PIN is entered twice; after the reset, the pending open of the locked tool goes
        // ahead.
        answer("1357", AlertDialog.BUTTON_POSITIVE);
        answer("1357", AlertDialog.BUTTON_POSITIVE);
        assertTrue(SafeLock.verify(app(), "1357"));
        assertEquals(SleepActivity.class.getName(), next(a));
    }

    /** H5：更多 → 背景切换，换个浅色皮肤，回首页就按新配色重建。 */
    @Test public void skinSwitchRepaintsHome() {
        ActivityController<MainActivity> c = hub(null);
        find(content(c.get()), "更多").performClick();
        item(2);
        Intent it = shadowOf(c.get()).getNextStartedActivity();
        // Robolectric records the started intent but does not launch it, so the test builds
        // SkinActivity from it.
        SkinActivity s = Robolectric.buildActivity(SkinActivity.class, it).setup().get();
        find(content(s), "浅樱粉").performClick();
        assertEquals(Skin.LIGHT_PINK, app().getSharedPreferences("skin", 0).getInt("mode", -1));
        // Pausing and resuming stands in for returning to the home page, which is when it must
        // rebuild with the new colours.
        c.pause().resume();
        TextView title = (TextView) findText(content(c.get()), "量子魔方");
        assertEquals(Ui.TEXT, title.getCurrentTextColor());
        assertTrue(Ui.TEXT != 0xFFFFFFFF);
        // Puts the default skin back so the colour change does not carry into later tests.
        Skin.set(app(), Skin.SPACE);
    }

    /** H7：更多 → 关于我们：网站、QQ 都是 VIEW。 */
    @Test public void aboutOpensSiteAndQq() {
        MainActivity a = hub(null).get();
        // Expected URI prefixes in About item order: index 0 is the chat link, index 1 the
        // website.
        String[] want = {"mqqwpa://im/chat?chat_type=wpa&uin=123456789", "https://author.example/"};
        for (int i = 0; i < 2; i++) {
            find(content(a), "更多").performClick();
            // Each pass reopens More and then About (item 4) before picking link i.
            item(4);
            item(i);
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            // A prefix check, so extra query parameters after the expected start are allowed.
            assertTrue(it.getDataString().startsWith(want[i]));
        }
    }

    /** H8：缺权限写一行；启动后逐项带去开：通知、所有文件、电池、精确闹钟。 */
    @Test public void permissionGuideInOrder() {
        // Exact alarms are denied, so the warning line mentions them and the guide ends on that
        // settings page.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<MainActivity> c = hub(null);
        MainActivity a = c.get();
        // All missing permissions are joined into one hint sentence shown on the home page.
        assertTrue(texts(content(a)).contains("通知没开，打卡和提醒都发不出来；精确闹钟没开，到点提醒可能迟。去打开"));
        ShadowActivity sa = shadowOf(a);
        // Moves the clock 700 ms so the delayed guide shows its first dialog.
        idleFor(700);
        assertEquals("通知", title());
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.permission.POST_NOTIFICATIONS", sa.getLastRequestedPermission().requestedPermissions[0]);
        // Hands back an empty result for request code 6001, as if the system prompt closed, which
        // moves the guide to its next step.
        a.onRequestPermissionsResult(6001, new String[0], new int[0]);
        String[] pages = {Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM};
        // For each remaining page: positive opens a settings intent for this package, pause and
        // resume stand in for coming back, and 400 ms more brings up the next prompt.
        for (String page : pages) {
            idle();
            answer(null, AlertDialog.BUTTON_POSITIVE);
            Intent it = sa.getNextStartedActivity();
            assertEquals(page, it.getAction());
            assertEquals("package:com.elvaria.universe", it.getDataString());
            c.pause().resume();
            idleFor(400);
        }
    }

    /** H9：启动时装崩溃记录、清孤儿附件、补排闹钟、启动备份。 */
    @Test public void startHousekeeping() throws Exception {
        // Three files: orphan is old and unreferenced, used is old but referenced by a note, fresh
        // is unreferenced but new; only orphan should be deleted.
        File att = new File(app().getFilesDir(), "attachments");
        att.mkdirs();
        // Eight days back in milliseconds; fresh keeps its creation time.
        long old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        File orphan = new File(att, "gone.m4a"), used = new File(att, "kept.m4a"), fresh = new File(att, "new.m4a");
        for (File f : new File[]{orphan, used, fresh}) assertTrue(f.createNewFile());
        orphan.setLastModified(old);
        used.setLastModified(old);
        // A bare notes database whose single row lists kept.m4a in its attachments field.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("notes_v2.db"), null);
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, attachments TEXT)");
        db.execSQL("INSERT INTO notes (attachments) VALUES (?)", new Object[]{"local:kept.m4a|录音"});
        db.close();
        // A saved medicine reminder gives startup an alarm to arm again.
        app().getSharedPreferences("med", 0).edit().putString("items", "吃药|08:30|0|daily").commit();
        // Removing the mark that setUp wrote makes the launch-time backup due.
        app().getSharedPreferences("universe", 0).edit().remove("auto_backup_at").commit();

        ShadowEnvironment.addExternalDir("sd"); // 有「所有文件访问」
        // 同一个 JVM 里前面的测试已经装过一回，CrashBox 只装一次：当它是新进程。
        org.robolectric.util.ReflectionHelpers.setStaticField(CrashBox.class, "installed", false);
        hub(null);
        // A name-prefix check, so a nested or anonymous class inside CrashBox also passes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashBox.class.getName()));
        // The cleanup runs off the main thread, so waitFor polls in real time.
        waitFor("孤儿附件删掉", () -> !orphan.exists());
        assertTrue(used.exists() && fresh.exists());
        waitFor("启动备份", () -> app().getSharedPreferences("universe", 0).getLong("auto_backup_at", 0) > 0);
        AlarmManager am = app().getSystemService(AlarmManager.class);
        List<String> armed = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
            armed.add(shadowOf(s.operation).getSavedIntent().getComponent().getShortClassName());
        // containsAll lets other alarms exist too; the last receiver lives in another package, so
        // its short name is the full one.
        assertTrue(armed.toString(), armed.containsAll(Arrays.asList(".MedAlarmReceiver", ".AutoBackup", "com.elvaria.daka.StatReceiver")));
    }
}
