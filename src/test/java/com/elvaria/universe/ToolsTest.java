/*
 * Robolectric tests that open each tool activity, fill fields found by their hint text and check
 * three things: what the screen shows, what is stored in SharedPreferences, and what intent or
 * MediaStore insert results. The helpers used here (open, type, click, find, toast, sp and others)
 * are statically imported, and day builds date strings relative to today. The tests cover a
 * countdown list, links, unit conversion, an encrypted vault, QR saving, a sleep log and a
 * compass. Each test works on its own activity and its own preferences file.
 */
package com.elvaria.universe;

import static com.elvaria.universe.RemindersTest.day;
import static com.elvaria.universe.Tk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaria.zdcheck.Secret;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** 不带闹钟的小工具：倒数、网址、换算、密码箱、二维码、睡眠、指南针。 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /** U1：日子存成统一格式，显示还有几天 / 过了几天，置顶的排前面。 */
    @Test public void countdownDays() {
        CountdownActivity a = open(CountdownActivity.class, "countdown");
        type(a, "名字", "考试");
        type(a, "日期", day(10, "yyyy/M/d"));
        click(a, "添加");
        type(a, "名字", "开学");
        type(a, "日期", day(-3, "yyyy.M.d"));
        click(a, "添加");
        // February 30 does not exist, so this date is refused with a toast and no third item is
        // stored. The name field still holds the previous name.
        type(a, "日期", "2026-02-30");
        click(a, "添加");
        assertEquals("日期不对，写 2026-12-25 这样", toast());
        // Items are stored as name|date lines joined by newlines, in the order they were added.
        assertEquals("考试|" + day(10, "yyyy-MM-dd") + "\n开学|" + day(-3, "yyyy-MM-dd"),
                sp("countdown").getString("items", ""));
        find(a, "考试，还有 10 天");
        longClick(a, "开学，过了 3 天");
        // Menu item 1 of the long-press menu pins the entry. Pinning adds a leading "!" to its
        // stored line but leaves the line in second place, so the stored order does not change.
        item(1);
        assertTrue(sp("countdown").getString("items", "").endsWith("\n!开学|" + day(-3, "yyyy-MM-dd")));
        // Only the displayed list is reordered: the pinned entry is shown above the unpinned one.
        assertTrue(texts(a).indexOf("开学，过了 3 天") < texts(a).indexOf("考试，还有 10 天"));
        // 中间隔着夏令时那天（只有 23 小时）也按整天数
        TimeZone tz = TimeZone.getDefault();
        ZoneId ny = ZoneId.of("America/New_York");
        TimeZone.setDefault(TimeZone.getTimeZone(ny));
        try {
            // Transitions are walked forward from now until a gap is found, which is a
            // spring-forward day that lasts 23 hours. Overlaps are skipped.
            ZoneOffsetTransition t = ny.getRules().nextTransition(Instant.now());
            while (!t.isGap()) t = ny.getRules().nextTransition(t.getInstant());
            // The target date is the day after the gap, so the span from today crosses the short
            // day.
            LocalDate after = t.getDateTimeAfter().toLocalDate().plusDays(1);
            type(a, "名字", "立夏");
            type(a, "日期", after.toString());
            click(a, "添加");
            // The expected count comes from LocalDate arithmetic, which counts calendar days.
            // Elapsed hours divided by 24 would fall one hour short of a whole day.
            find(a, "立夏，还有 " + ChronoUnit.DAYS.between(LocalDate.now(ny), after) + " 天");
        } finally { TimeZone.setDefault(tz); }
    }

    /** U4：存网址补上 https://，点一下交给浏览器。 */
    @Test public void linkOpensInBrowser() {
        LinksActivity a = open(LinksActivity.class, "links");
        type(a, "名字", "争渡");
        type(a, "网址", "www.zd.hk");
        click(a, "添加");
        assertEquals("争渡|https://www.zd.hk", sp("links").getString("items", ""));
        click(a, "争渡");
        // getNextStartedActivity also takes the intent off the queue of started activities.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.zd.hk", i.getDataString());
    }

    /** U5：米换尺，斤换公斤，不是数就说。 */
    @Test public void unitsConvert() {
        UnitsActivity a = open(UnitsActivity.class, "units");
        type(a, "输入数字", "3");
        // One metre is three chi, so 3 gives 9. Whole results are shown with no decimal part.
        find(a, "3 米 = 9 尺");
        find(a, "3 米 = 300 厘米");
        click(a, "重量");
        click(a, "斤");
        type(a, "输入数字", "2.5");
        // One jin is 0.5 kg and ten liang, so 2.5 jin becomes 1.25 kg and 25 liang.
        find(a, "2.5 斤 = 1.25 公斤");
        find(a, "2.5 斤 = 25 两");
        type(a, "输入数字", "abc");
        find(a, "这不是数字");
    }

    /** U6：账号密码加密存，点开能看，复制密码进剪贴板，30 秒后抹掉。 */
    @Test public void vaultStoresEncryptedAndCopies() throws Exception {
        VaultActivity a = open(VaultActivity.class, "vault");
        type(a, "叫什么", "银行");
        type(a, "账号", "zhang");
        type(a, "密码", "pw123");
        click(a, "存进去");
        JSONObject o = new JSONArray(sp("vault").getString("items", "")).getJSONObject(0);
        // The stored value must differ from the plain password, yet Secret.dec must turn it back
        // into the original.
        assertNotEquals("pw123", o.getString("p"));
        assertEquals("pw123", Secret.dec(o.getString("p")));
        assertEquals("zhang", Secret.dec(o.getString("u")));
        click(a, "银行");
        assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().contains("密码 pw123"));
        yes();
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw123", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The main looper is advanced 31 seconds, just past the 30-second clearing delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Any of three outcomes counts as cleared: no clip at all, an empty clip, or a clip with
        // different text.
        assertTrue(!cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0
                || !"pw123".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
        type(a, "搜名字", "邮箱");
        // A search with no match shows a not-found line quoting the query.
        find(a, "没找着“邮箱”");
    }

    /** U7：生成 720 像素的码，存进相册（MediaStore 里一张 PNG）。 */
    @Test public void qrMakesAndSaves() {
        QrActivity a = open(QrActivity.class, "qr");
        // Saving before anything has been generated only shows a toast.
        click(a, "存到相册");
        assertEquals("先生成一张", toast());
        type(a, "网址或一段字", "https://www.zd.hk");
        click(a, "生成");
        ImageView img = null;
        // The last ImageView in the view list is taken as the code image.
        for (View v : views(a)) if (v instanceof ImageView) img = (ImageView) v;
        assertEquals(720, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        // 首页开机时也往 MediaStore 插过东西，这一张的编号接在后面
        List<InsertStatement> ins = shadowOf(a.getContentResolver()).getInsertStatements();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The insert is expected to receive the next id after the ones already recorded. Its
        // output stream is captured in png so the written bytes can be checked.
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ins.size() + 1), () -> png);
        click(a, "存到相册");
        assertEquals("存到相册了，在 Pictures/量子魔方 里", toast());
        // ins is read again after the click, and the newest insert is expected at its end.
        ContentValues cv = ins.get(ins.size() - 1).getContentValues();
        assertEquals("image/png", cv.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(png.size() > 0);
    }

    /** U9：记睡觉、记起床；这个月的平均时长和不到七小时的天数。 */
    @Test public void sleepLogAndAverage() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String ym = day(0, "yyyy-MM-");
        // Today's date is never one of the seeded days, so recording today cannot overwrite them.
        // For example, on the 1st the days used are 03 and 02, and on the 2nd they are 01 and 03.
        String d1 = ym + (today == 1 ? "03" : "01"), d2 = ym + (today == 2 ? "03" : "02");
        // Nights are stored as one JSON object that maps a date to its bed and wake times.
        sp("sleep").edit().putString("days", new JSONObject()
                .put(d1, new JSONObject().put("bed", "23:00").put("wake", "07:00"))
                .put(d2, new JSONObject().put("bed", "00:30").put("wake", "06:00")).toString()).commit();
        SleepActivity a = open(SleepActivity.class, "sleep");
        // 23:00 to 07:00 is 480 minutes and 00:30 to 06:00 is 330 minutes. The average is
        // (480+330)/2 = 405 minutes, which is 6 h 45 min. Only the 330-minute night is under seven
        // hours.
        find(a, "这个月记了 2 天，平均睡 6 小时 45 分，其中 1 天不到七小时");
        // substring(5) removes the "yyyy-" part, leaving MM-dd.
        find(a, d1.substring(5) + "，23:00 到 07:00，睡了 8 小时");
        click(a, "记睡觉");
        find(a, "今天 ");
        click(a, "记起床");
        JSONObject t = new JSONObject(sp("sleep").getString("days", "")).getJSONObject(day(0, "yyyy-MM-dd"));
        assertTrue(t.has("bed") && t.has("wake"));
        // 今天这一夜已经起来了，再记睡觉就算明天那一夜的
        click(a, "记睡觉");
        // Today's night already has both bed and wake times, so this bed time is stored under
        // tomorrow's date.
        assertTrue(new JSONObject(sp("sleep").getString("days", "")).getJSONObject(day(1, "yyyy-MM-dd")).has("bed"));
    }

    /** U12：有方向传感器就报方向和度数，没有就说读不出。 */
    @Test public void compassHeading() {
        // No orientation sensor is registered yet, so the activity reports that it cannot read a
        // direction.
        CompassActivity none = open(CompassActivity.class, "compass");
        find(none, "读不出方向");
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(s);
        CompassActivity a = open(CompassActivity.class, "compass");
        // A second activity opened after the sensor is added must register itself as a listener.
        assertTrue(shadowOf(sm).hasListener(a, s));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{92f, 0, 0}).build());
        // A heading of 92 degrees is labelled east.
        find(a, "东 92 度");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{-20f, 0, 0}).build());
        // -20 is wrapped to 340 (-20+360), which is labelled north.
        find(a, "北 340 度");
    }
}
