/*
 * Helpers for the tool tests. open launches the home screen with a shortcut extra and builds the
 * activity it started, and the view helpers walk the whole decor tree to find text views by prefix
 * or input boxes by hint. Alarms and notifications are read from Robolectric's shadow services.
 * fire stands in for an alarm going off: it creates the receiver named in the PendingIntent and
 * calls onReceive directly. The click helpers and fire end with idle, so posted main-thread work
 * runs before the next check.
 */
package com.elvaria.universe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 测试小工具：像用户那样打开工具、填框、点键，看闹钟和通知。 */
public final class Tk {
    private Tk() {}

    public static Application app() { return ApplicationProvider.getApplicationContext(); }

    public static SharedPreferences sp(String name) { return app().getSharedPreferences(name, Context.MODE_PRIVATE); }

    /** 像桌面快捷方式那样从首页打开工具 id，应当落到 cls 上。更新地址指到本机空端口，不出网。 */
    public static <A extends Activity> A open(Class<A> cls, String id) {
        // Settings are reset on every open, because the tool tests have no setUp of their own.
        HubRobot.quietSettings();
        MainActivity hub = HubRobot.hub(new Intent().putExtra("shortcut", id)).get();
        Intent it = shadowOf(hub).getNextStartedActivity();
        // Fails at once, showing the intent, when nothing started or a different class did, as
        // when a lock prompt appears instead.
        if (it == null || !cls.getName().equals(it.getComponent().getClassName()))
            throw new AssertionError("首页没打开 " + cls.getName() + "：" + it);
        A a = Robolectric.buildActivity(cls, it).setup().get();
        idle();
        return a;
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static List<View> views(Activity a) {
        List<View> out = new ArrayList<>();
        walk(a.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Unlike HubRobot.visit, this walk also collects invisible views, adding each parent before
     * its children.
     */
    private static void walk(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }

    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        // Empty labels are included as empty strings.
        for (View v : views(a)) if (v instanceof TextView && !(v instanceof EditText)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** 文字以 s 开头的第一个视图（不算输入框）。 */
    public static TextView find(Activity a, String s) {
        // A prefix match, so a caller may pass only the start of a long row text; the first match
        // in tree order wins.
        for (View v : views(a)) if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(s)) return (TextView) v;
        throw new AssertionError("屏上没有 " + s + "：" + texts(a));
    }

    public static void type(Activity a, String hint, String text) {
        for (View v : views(a)) {
            // String.valueOf keeps a box with no hint from throwing.
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hint)) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new AssertionError("没有输入框 " + hint);
    }

    public static void click(Activity a, String text) { find(a, text).performClick(); idle(); }

    public static void longClick(Activity a, String text) { find(a, text).performLongClick(); idle(); }

    public static void item(int i) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); idle(); }

    public static void yes() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    public static String toast() { return ShadowToast.getTextOfLatestToast(); }

    public static ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first alarm in the shadow's list that targets the receiver, or null if there
        // is none.
        for (ScheduledAlarm s : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(s.operation).getSavedIntent();
            // Alarms whose intent names no component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) return s;
        }
        return null;
    }

    /** 闹钟到点：把它的广播交给意图里写的接收器。 */
    public static void fire(PendingIntent pi) throws Exception {
        Intent i = shadowOf(pi).getSavedIntent();
        // The receiver needs a public no-argument constructor; nested receivers load through the
        // binary class name the component holds.
        BroadcastReceiver r = (BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance();
        // The receiver gets the application context, not an activity.
        r.onReceive(app(), i);
        idle();
    }

    public static List<Notification> notes() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing title into the text null rather than throwing.
     */
    public static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    public static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }
}
