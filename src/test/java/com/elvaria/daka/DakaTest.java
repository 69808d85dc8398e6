/*
 * Robolectric tests for the daily check-in feature. The first drives the list screen through the
 * Tk helpers over a prefs file "daka" seeded with JSON tasks and per-day done lists. The second
 * schedules and fires the weekly and monthly summary notifications after moving "today" by
 * swapping the default time zone. The saved zone is put back after each test, so later tests see
 * the real clock.
 */
package com.elvaria.daka;

import static com.elvaria.universe.Tk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** 每日打卡：加项目、打卡、删、连续天数；每周/每月统计通知。 */
@RunWith(RobolectricTestRunner.class)
public class DakaTest {
    private final TimeZone tz = TimeZone.getDefault();

    @After public void back() { TimeZone.setDefault(tz); }

    /**
     * The date is formatted in the current default zone, so after moveTo, day(0) is the moved
     * "today" and day(-1) is the day before it.
     */
    static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** D1：加一项、点它打卡再取消、长按删掉；以前连着打过的天数算进连续。 */
    @Test public void checkInList() throws Exception {
        // 老项目「跑步」前天、昨天都打了，今天还没打：连续 2 天
        sp("daka").edit()
                .putString("tasks", new JSONArray().put(new JSONObject().put("id", "r").put("title", "跑步").put("created", day(-5))).toString())
                .putString("done", new JSONObject().put(day(-2), new JSONArray().put("r")).put(day(-1), new JSONArray().put("r")).toString())
                .commit();
        MainActivity a = open(MainActivity.class, "daka");
        // The two earlier consecutive days already give a streak of 2 while today is still
        // unchecked.
        find(a, "今天打了 0/1 项，连续 2 天");
        type(a, "新的打卡项目", "喝水");
        click(a, "添加");
        find(a, "喝水，今天还没打");
        click(a, "跑步，今天还没打");
        find(a, "今天打了 1/2 项，连续 2 天");
        click(a, "喝水，今天还没打");
        // The streak grows from 2 to 3 only once both items are checked; with 1 of 2 done it
        // stayed at 2.
        find(a, "今天打了 2/2 项，连续 3 天");
        assertEquals(2, new JSONObject(sp("daka").getString("done", "")).getJSONArray(day(0)).length());
        click(a, "✓ 喝水，今天打过了");
        find(a, "今天打了 1/2 项");

        longClick(a, "✓ 跑步");
        yes();
        assertEquals(1, new JSONArray(sp("daka").getString("tasks", "")).length());
        // Deleting the task also drops its id "r" from the stored done lists, so the streak falls
        // to 0.
        assertFalse(sp("daka").getString("done", "").contains("\"r\""));
        find(a, "今天打了 0/1 项，连续 0 天");
    }

    /** 把「今天」挪到离现在最近的、合 want 的那天（改默认时区，Calendar 跟着走）。 */
    static void moveTo(java.util.function.Predicate<Calendar> want) {
        // d runs 0, 1, -1, 2, -2 and so on, so the nearest fitting day is found first; each
        // candidate is a fixed offset of d whole days from UTC.
        for (int d = 0; ; d = d > 0 ? -d : 1 - d) {
            TimeZone z = new SimpleTimeZone(d * 86_400_000, "T");
            if (want.test(Calendar.getInstance(z))) { TimeZone.setDefault(z); return; }
        }
    }

    /** D2：早上 8 点的闹钟；周一发上周总结，1 号发上月总结；开关关掉就撤闹钟。 */
    @Test public void weeklyAndMonthlySummary() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A Monday that is not the 1st, so firing the alarm should post only the weekly summary.
        moveTo(c -> c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && c.get(Calendar.DAY_OF_MONTH) != 1);
        Store s = new Store(app());
        s.add("读书", day(-80));
        String id = s.tasksFor(day(0)).get(0).id;
        s.toggle(day(-3), id);
        s.toggle(day(-1), id);
        StatNotify.schedule(app());
        ScheduledAlarm al = alarmFor(StatReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(al.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        fire(al.operation);
        assertEquals(1, notes().size());
        assertEquals("上周打卡总结", title(notes().get(0)));
        // One task checked on two of last week's seven days: days -3 and -1 from Monday fall on
        // Friday and Sunday, giving 2 done and 5 missed.
        assertEquals("上周已打卡 2 项，未打卡 5 项", text(notes().get(0)));
        assertEquals(MainActivity.class.getName(), shadowOf(notes().get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        moveTo(c -> c.get(Calendar.DAY_OF_MONTH) == 1 && c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        StatNotify.tick(app());
        assertEquals(2, notes().size());
        String month = text(notes().get(0)).startsWith("上月") ? text(notes().get(0)) : text(notes().get(1));
        assertTrue(month, month.matches("上月已打卡 \\d+ 项，未打卡 \\d+ 项"));
        String[] p = month.replaceAll("[^0-9 ]", "").trim().split(" +");
        // Done plus missed must equal the number of days in last month, which is yesterday's day
        // of month; on a 1 March, yesterday is the 28th, so the two counts sum to 28.
        assertEquals(day(-1).substring(8), String.valueOf(Integer.parseInt(p[0]) + Integer.parseInt(p[1])));

        // 打卡页的开关关掉：标记关、闹钟撤
        MainActivity a = open(MainActivity.class, "daka");
        Switch sw = (Switch) find(a, "每周、每月打卡统计通知");
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(StatNotify.isEnabled(app()));
        // Turning the switch off must clear the enabled flag and also cancel the pending summary
        // alarm.
        assertNull(alarmFor(StatReceiver.class));
    }
}
