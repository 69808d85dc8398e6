/*
 * Robolectric tests for the reminder tools. Each tool is opened through the home screen's shortcut
 * path with Tk.open and filled in through hinted input boxes. The tests then check three things:
 * the stored preference text, the alarm on the shadow AlarmManager, and the notifications posted
 * when that alarm's PendingIntent is fired by hand. Dates are built relative to the current day
 * with day, so the tests pass on any calendar date.
 */
package com.elvaria.universe;

import static com.elvaria.universe.Tk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 到点提醒、生日、到期备忘、时光胶囊：存下、排闹钟、到点发通知。 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Today moved by plus days and formatted in a Chinese locale; plus=-1 with yyyy-MM-dd gives
     * yesterday in that form.
     */
    static String day(int plus, String fmt) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat(fmt, Locale.CHINA).format(c.getTime());
    }

    /** U2：加一条提醒，闹钟在 13:30；响了发通知，点「今天做过了」记上今天、收掉通知。 */
    @Test public void medRemindsAndMarksDone() throws Exception {
        MedActivity a = open(MedActivity.class, "med");
        type(a, "要提醒的事", "喝水");
        // Free-form time is turned into 24-hour form; this afternoon phrase must become 13:30.
        type(a, "时间", "下午1点30");
        click(a, "添加");
        // Stored as name|time|doneDate|repeat, with the date empty until the reminder is marked
        // done.
        assertEquals("喝水|13:30||daily", sp("med").getString("items", ""));
        ScheduledAlarm al = alarmFor(MedAlarmReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(al.triggerAtTime);
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Robolectric never delivers alarms, so the receiver is run directly.
        fire(al.operation);
        Notification n = notes().get(0);
        assertEquals("喝水", title(n));
        assertEquals("今天做过了", n.actions[0].title.toString());
        fire(n.actions[0].actionIntent);
        // The done date is written into the third field; trim drops any whitespace around the
        // stored line.
        assertEquals("喝水|13:30|" + day(0, "yyyy-MM-dd") + "|daily", sp("med").getString("items", "").trim());
        assertTrue(notes().isEmpty());

        // 再点一下这一行就撤销今天的记号
        a = open(MedActivity.class, "med");
        // The row's text ends with a done mark while today is recorded; clicking it clears the
        // date again.
        click(a, "喝水，13:30，每天，今天做过了");
        assertEquals("喝水|13:30||daily", sp("med").getString("items", ""));
        // 坏时间不收
        type(a, "要提醒的事", "吃药");
        type(a, "时间", "二十五点");
        click(a, "添加");
        // The unparseable hour is refused with a toast, and nothing new is stored.
        assertEquals("时间写成 8:30 或 下午1点30 这样", toast());
    }

    /** U3：今天生日的人显示「今天」和岁数，早上 9 点的闹钟响了发通知。 */
    @Test public void birthdayTodayNotifies() throws Exception {
        BirthdayActivity a = open(BirthdayActivity.class, "birthday");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        type(a, "是谁", "老妈");
        type(a, "生日", day(0, "M月d日"));
        // Born fifty years before the current year, so the row shows age 50.
        type(a, "出生年份", String.valueOf(year - 50));
        click(a, "添加");
        // The date is stored in zero-padded MM-dd form, whatever form was typed.
        assertEquals("老妈|" + day(0, "MM-dd") + "|" + (year - 50), sp("birthday").getString("items", ""));
        find(a, "老妈，" + day(0, "MM-dd") + "，今天，今年 50 岁");

        ScheduledAlarm al = alarmFor(BirthdayReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(al.triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        fire(al.operation);
        assertEquals("老妈 今天生日", title(notes().get(0)));
    }

    /** U8：到期前 7 天内的东西，扫描时发通知；远的不发。 */
    @Test public void expireNotifiesWithinAdvance() throws Exception {
        ExpireActivity a = open(ExpireActivity.class, "expire");
        type(a, "是什么", "驾照");
        // Dash and slash dates are both accepted and stored exactly as typed.
        type(a, "哪天到期", day(3, "yyyy-M-d"));
        click(a, "添加");
        type(a, "是什么", "护照");
        type(a, "哪天到期", day(30, "yyyy/M/d"));
        type(a, "提前几天", "5");
        click(a, "添加");
        // Entries are joined by newlines; leaving advance days blank stores the default 7.
        assertEquals("驾照|" + day(3, "yyyy-M-d") + "|7\n护照|" + day(30, "yyyy/M/d") + "|5",
                sp("expire").getString("items", ""));
        find(a, "驾照，" + day(3, "yyyy-M-d") + "，还有 3 天");
        // A non-default advance is added to the row text.
        find(a, "护照，" + day(30, "yyyy/M/d") + "，还有 30 天，提前 5 天");

        fire(alarmFor(ExpireReceiver.class).operation);
        // Only the item inside its window notifies: 3 days left is within 7, while 30 days left is
        // outside 5.
        assertEquals(1, notes().size());
        assertEquals("驾照 还有 3 天到期", title(notes().get(0)));
    }

    /** U11：封存到将来的日子，没到不给看；到了日子 rescheduleAll 发一次通知，能打开读。 */
    @Test public void capsuleSealedUntilItsDay() throws Exception {
        CapsuleActivity a = open(CapsuleActivity.class, "capsule");
        type(a, "想对将来", "明年见");
        type(a, "哪天打开", day(0, "yyyy-M-d"));
        click(a, "封存");
        // Today is refused; the opening day must be later than today.
        assertEquals("要选今天以后的日子", toast());
        // Yet another date style; it is stored normalised to yyyy-MM-dd.
        type(a, "哪天打开", day(2, "yyyy年M月d日"));
        click(a, "封存");
        JSONObject o = new JSONArray(sp("capsule").getString("items", "")).getJSONObject(0);
        assertEquals(day(2, "yyyy-MM-dd"), o.getString("open"));
        assertEquals("明年见", o.getString("text"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmFor(CapsuleActivity.Ring.class).triggerAtTime);
        // The alarm must fall on the opening day at hour 09; minutes are not compared.
        assertEquals(day(2, "yyyy-MM-dd 09"), new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA).format(at.getTime()));
        click(a, "封存到 " + day(2, "yyyy-MM-dd") + "，还有 2 天");
        // A sealed capsule only gives a toast with the days left, and no notification appears.
        assertEquals("还没到日子，2 天后才能打开", toast());
        assertTrue(notes().isEmpty());

        // 另一个胶囊的日子已经到了：闹钟响，发通知，只发一次
        JSONArray all = new JSONArray(sp("capsule").getString("items", ""));
        // Injected straight into preferences: opening day yesterday and told false, so it is due
        // and not yet announced.
        all.put(new JSONObject().put("open", day(-1, "yyyy-MM-dd")).put("made", "2020-01-01").put("text", "你好").put("told", false));
        sp("capsule").edit().putString("items", all.toString()).commit();
        fire(alarmFor(CapsuleActivity.Ring.class).operation);
        assertEquals(1, notes().size());
        assertEquals("时光胶囊可以打开了", title(notes().get(0)));
        CapsuleActivity.rescheduleAll(app());
        // A second scheduling pass must not post another notice for the same capsule.
        assertEquals(1, notes().size());

        a = open(CapsuleActivity.class, "capsule");
        // Opened capsules are listed by their written date; clicking shows the text in a dialog.
        click(a, "2020-01-01 写的胶囊");
        assertEquals("你好", String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // 长按删掉
        longClick(a, "2020-01-01 写的胶囊");
        yes();
        // Only the capsule still sealed remains.
        assertEquals(1, new JSONArray(sp("capsule").getString("items", "")).length());
        assertFalse(texts(a).toString().contains("2020-01-01"));
    }
}
