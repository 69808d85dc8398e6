package com.elvaria.universe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** 测试里像用户那样点首页：启动、找字、点、对话框、等后台线程。 */
final class HubRobot {
    private HubRobot() {}

    static Context app() { return ApplicationProvider.getApplicationContext(); }

    /** 首页的设置先备好：更新服务器指向关着的端口，启动备份今天已做过，除非测试另说。 */
    static void quietSettings() {
        app().getSharedPreferences("universe", 0).edit()
                .putString(Updater.K_URL, "http://127.0.0.1:9/")
                .putLong("auto_backup_at", System.currentTimeMillis()).commit();
    }

    static ActivityController<MainActivity> hub(Intent extra) {
        Intent it = extra == null ? new Intent(app(), MainActivity.class) : extra.setClass(app(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    static View content(Activity a) { return a.findViewById(android.R.id.content); }

    /** 所有看得见的字，按树的先后。 */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof EditText)) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** 带这行字的控件；字在行里的就给整行（能点的那层）。 */
    static View find(View root, String text) {
        View v = findText(root, text);
        assertNotNull("没找到「" + text + "」", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T r = first(g.getChildAt(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("没有对话框", d);
        return (AlertDialog) d;
    }

    static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    /** 最新对话框里点第 i 项。 */
    static void item(int i) {
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    /** 最新对话框：输入框填字（有的话），再点按钮。 */
    static void answer(String typed, int button) {
        AlertDialog d = dialog();
        if (typed != null) first(d.getWindow().getDecorView(), EditText.class).setText(typed);
        d.getButton(button).performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** 等后台线程做完：主线程只跑到期的消息，不往前拨钟。 */
    static void waitFor(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
        }
        fail("等不到：" + what);
    }
}
