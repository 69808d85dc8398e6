/*
 * Helpers shared by the home-screen tests. They start MainActivity under Robolectric, search the
 * visible view tree for text, click views or dialog items, and pump the main looper so posted work
 * runs. Every lookup goes through visit, which skips invisible subtrees and stops at the first
 * match, so texts, findText and first all see views in tree order. The dialog helpers act on
 * whichever dialog was shown last, so a test must call them right after the step that opened that
 * dialog.
 */
package com.elvaria.universe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

/** 测试里像用户那样用首页：启动、找字、点、对话框、等后台线程。 */
public final class HubRobot {
    static Context app() { return ApplicationProvider.getApplicationContext(); }

    /** 更新服务器指向关着的端口，启动备份算今天做过了。 */
    public static void quietSettings() {
        // commit rather than apply writes the values before returning, so the activity built next
        // reads them.
        app().getSharedPreferences("universe", 0).edit().putString(Updater.K_URL, "http://127.0.0.1:9/")
                .putLong("auto_backup_at", System.currentTimeMillis()).commit();
    }

    /** FileProvider 把各授权名的根目录缓存在静态表里，Robolectric 每个测试换一个数据目录：用前先清掉。 */
    public static void freshFileProvider() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    static ActivityController<MainActivity> hub(Intent extra) {
        // A null argument gets a fresh intent; a given intent is reused and its component
        // overwritten, so the caller's own object is changed.
        Intent it = (extra == null ? new Intent() : extra).setClass(app(), MainActivity.class);
        // setup drives create, start, postCreate, resume and visible, so the controller holds a
        // fully shown activity.
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    /** 刚拉起的页面类名。 */
    static String next(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    /**
     * The content frame holds only the activity's own layout, so searches from here leave out the
     * decor around it.
     */
    static View content(Activity a) { return a.findViewById(android.R.id.content); }

    /** 看得见的字，按树的先后。 */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        visit(v, x -> {
            // Input boxes and empty labels are left out, so text typed into a search box never
            // shows up among the results.
            if (x instanceof TextView && !(x instanceof EditText) && ((TextView) x).length() > 0)
                out.add(((TextView) x).getText().toString());
            // Never reporting a hit makes visit walk the whole visible tree, and only the
            // collecting side effect matters.
            return false;
        });
        return out;
    }

    /**
     * Predicate for visit; a plain one-method interface so lambdas and method references such as
     * type::isInstance fit it.
     */
    interface Hit { boolean is(View v); }

    static View visit(View v, Hit h) {
        // A view that is not VISIBLE hides its whole subtree, even children that are themselves
        // marked visible.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The parent is tested before its children, so the first hit in pre-order wins.
        if (h.is(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = visit(((ViewGroup) v).getChildAt(i), h);
            if (r != null) return r;
        }
        return null;
    }

    static View findText(View root, String text) {
        // contentEquals needs the whole text to match, so a label that only contains the words is
        // not found.
        View v = visit(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        assertNotNull("没找到「" + text + "」", v);
        return v;
    }

    /** 带这行字的、能点的那层。 */
    static View find(View root, String text) {
        // From the matched label, the search climbs parents up to the nearest clickable one; the
        // label itself is returned if it is clickable.
        View v = findText(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /**
     * Casting null yields null, so no match returns null instead of throwing.
     */
    static <T extends View> T first(View v, Class<T> type) { return type.cast(visit(v, type::isInstance)); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    /**
     * idle after the click so anything the item listener posted, such as a new dialog or a started
     * activity, is in place before the next check.
     */
    static void item(int i) { shadowOf(dialog()).clickOnItem(i); idle(); }

    /** 最新对话框：输入框填字（给了的话），再点按钮。 */
    static void answer(String typed, int button) {
        AlertDialog d = dialog();
        // Only the first EditText in the dialog's window receives the text.
        if (typed != null) first(d.getWindow().getDecorView(), EditText.class).setText(typed);
        d.getButton(button).performClick();
        idle();
    }

    /**
     * idle runs only messages already due; idleFor also moves the fake clock forward, which
     * delayed posts need.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** 等后台线程：主线程只跑到期的消息，不拨钟。 */
    static void waitFor(String what, BooleanSupplier ok) {
        // The deadline is measured in real time because background threads run on wall time, not
        // on the paused looper clock.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            idle();
            // The condition is checked after each idle, so main-thread callbacks posted by the
            // worker have already run.
            if (ok.getAsBoolean()) return;
            // An interrupt ends the wait early and falls through to the failure.
            try { Thread.sleep(30); } catch (InterruptedException e) { break; }
        }
        fail("等不到：" + what);
    }
}
