/*
 * Lets the user write a message sealed until a future day, lists the capsules, and shows a
 * capsule's text only once its day has arrived. All capsules live as one JSON array string in the
 * capsule preferences; load and save read and write the whole array. Every change in the activity
 * is followed by save, rescheduleAll and render, in that order. rescheduleAll posts a notification
 * for each due capsule not yet marked told, marks it, and sets one alarm for the earliest future
 * 9:00 opening. That alarm fires Ring, which just calls rescheduleAll again, so the chain goes on
 * until no capsule is pending.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时光胶囊：写给将来的自己，封存到某一天，到日子才能打开，那天早上 9 点发通知。
 * 存在 prefs "capsule" 的 "items"：JSON 数组，每个 {open:yyyy-MM-dd, made:yyyy-MM-dd, text, told}。
 */
public class CapsuleActivity extends Activity {
    static final String SP = "capsule";
    static final String KEY = "items";
    static final String CH = "capsule_open";
    /**
     * One fixed request code means every rescheduleAll builds the same PendingIntent, so setting
     * or cancelling always acts on the single pending alarm.
     */
    private static final int REQ = 8701;

    private EditText textIn, dateIn;
    private LinearLayout list;
    /**
     * In-memory copy of the stored array. load replaces it in onCreate, and save writes it back
     * whole after each change.
     */
    private JSONArray items = new JSONArray();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When SafeLock.enter returns false, onCreate stops before any view is built.
        if (!SafeLock.enter(this, SP)) return;

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "时光胶囊", this::finish));
        TextView tip = Ui.label(this, "写给将来的自己，到日子才能打开", 15, Ui.SUB, false);
        root.addView(tip);

        textIn = new EditText(this);
        textIn.setHint("想对将来的自己说的话");
        textIn.setTextSize(18);
        textIn.setMinLines(3);
        textIn.setTextColor(Ui.TEXT);
        textIn.setHintTextColor(Ui.SUB);
        textIn.setContentDescription("想对将来的自己说的话");
        root.addView(textIn, new LinearLayout.LayoutParams(-1, -2));

        dateIn = new EditText(this);
        dateIn.setHint("哪天打开，比如 2027-1-1");
        dateIn.setTextSize(18);
        dateIn.setSingleLine(true);
        dateIn.setInputType(InputType.TYPE_CLASS_DATETIME);
        dateIn.setTextColor(Ui.TEXT);
        dateIn.setHintTextColor(Ui.SUB);
        dateIn.setContentDescription("哪天打开，比如 2027-1-1");
        root.addView(dateIn, new LinearLayout.LayoutParams(-1, -2));

        Button seal = new Button(this);
        seal.setText("封存");
        seal.setTextSize(20);
        seal.setAllCaps(false);
        seal.setTextColor(Ui.TEXT);
        seal.setBackground(Ui.round(this, Ui.CARD, 12));
        seal.setContentDescription("封存");
        seal.setOnClickListener(v -> seal());
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
        slp.topMargin = Ui.dp(this, 10);
        root.addView(seal, slp);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        setContentView(root);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        items = load(this);
        render();
        Ui.focus(textIn);
    }

    static JSONArray load(Context c) {
        // A missing key gives [], and unparseable text also yields an empty array rather than an
        // error.
        try { return new JSONArray(c.getSharedPreferences(SP, MODE_PRIVATE).getString(KEY, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void save(Context c, JSONArray a) {
        // apply writes in the background, and the whole array is rewritten each time.
        c.getSharedPreferences(SP, MODE_PRIVATE).edit().putString(KEY, a.toString()).apply();
    }

    private static String today() {
        // Uses the same yyyy-MM-dd form as the stored open day. It fills the made field shown on
        // rows and in notifications.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    private void seal() {
        String text = textIn.getText() == null ? "" : textIn.getText().toString().trim();
        String date = dateIn.getText() == null ? "" : dateIn.getText().toString().trim();
        if (text.isEmpty()) { toast("先写几句话"); return; }
        // Long.MIN_VALUE from daysLeft is treated as an unreadable date. Zero or negative values
        // are refused, so a new capsule opens at least one day later.
        long left = ExpireActivity.daysLeft(date);
        if (left == Long.MIN_VALUE) { toast("日子写成 2027-1-1 这样"); return; }
        if (left <= 0) { toast("要选今天以后的日子"); return; }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, (int) left);
        // The stored open day is today plus left days, written as yyyy-MM-dd, so a month or day
        // typed without a leading zero is stored padded.
        String open = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
        try {
            JSONObject o = new JSONObject();
            o.put("open", open);
            o.put("made", today());
            o.put("text", text);
            o.put("told", false);
            items.put(o);
        } catch (Exception ignore) {}
        save(this, items);
        // rescheduleAll reads the capsules back through load, so it must run after save to see the
        // new capsule.
        rescheduleAll(this);
        textIn.setText("");
        dateIn.setText("");
        render();
        toast("封存好了，" + left + " 天后打开");
    }

    private void render() {
        list.removeAllViews();
        if (items.length() == 0) {
            TextView empty = Ui.label(this, "还没有胶囊", 16, Ui.SUB, false);
            empty.setFocusable(true);
            empty.setPadding(0, Ui.dp(this, 14), 0, 0);
            list.addView(empty);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final int idx = i;
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String open = o.optString("open");
            long left = ExpireActivity.daysLeft(open);
            // ready is true on the open day itself, when left is zero, and on any later day, when
            // left is negative. An unreadable date counts as not ready.
            boolean ready = left != Long.MIN_VALUE && left <= 0;
            String line = ready ? o.optString("made") + " 写的胶囊，可以打开了"
                    : "封存到 " + open + "，还有 " + left + " 天";
            Button row = new Button(this);
            row.setText(line);
            row.setTextSize(18);
            row.setAllCaps(false);
            row.setTextColor(Ui.TEXT);
            row.setBackground(Ui.round(this, Ui.CARD, 12));
            row.setContentDescription(line);
            row.setOnClickListener(v -> {
                // 没到日子不给看
                if (!ready) { toast("还没到日子，" + left + " 天后才能打开"); return; }
                new AlertDialog.Builder(this).setTitle(o.optString("made") + " 写给你的话")
                        .setMessage(o.optString("text")).setPositiveButton("好", null).show();
            });
            row.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle("时光胶囊").setMessage("这个胶囊要删掉吗")
                        .setPositiveButton("删掉", (d, w) -> {
                            // The index is checked against the current length before removing.
                            // Then save, rescheduleAll and render keep storage, alarm and screen
                            // in step.
                            if (idx < items.length()) {
                                items.remove(idx);
                                save(this, items);
                                rescheduleAll(this);
                                render();
                                toast("删了");
                            }
                        })
                        .setNegativeButton("留下", null).show();
                // Returning true consumes the long press so the click handler does not also run.
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 58));
            lp.topMargin = Ui.dp(this, 10);
            list.addView(row, lp);
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /** 到日子没通知过的先发通知，再把闹钟排到最近一个还没到的胶囊那天早上 9 点。 */
    public static void rescheduleAll(Context c) {
        JSONArray a = load(c);
        // next starts at Long.MAX_VALUE, meaning nothing is pending. Capsules already told and
        // capsules with unreadable dates are skipped.
        long next = Long.MAX_VALUE;
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || o.optBoolean("told")) continue;
            String open = o.optString("open");
            long left = ExpireActivity.daysLeft(open);
            if (left == Long.MIN_VALUE) continue;
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DATE, (int) left);
            // The fire time is 9:00 local on today plus left days. For example, left 0 at 10:00 is
            // already past and notifies now; left 0 at 8:00 schedules 9:00 today; left 3 schedules
            // 9:00 three days on.
            at.set(Calendar.HOUR_OF_DAY, 9);
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            if (at.getTimeInMillis() <= now) {
                notifyOpen(c, o.optString("made"), open);
                // Marking told makes each capsule notify only once, and changed means the array is
                // saved only when something was marked.
                try { o.put("told", true); } catch (Exception ignore) {}
                changed = true;
            } else if (at.getTimeInMillis() < next) {
                next = at.getTimeInMillis();
            }
        }
        if (changed) save(c, a);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(c, REQ, new Intent(c, Ring.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // With nothing pending, any alarm already set is cancelled.
            if (next == Long.MAX_VALUE) { am.cancel(pi); return; }
            // 没有精确闹钟权限就用不精确的，晚一点也会响
            if (android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
        } catch (Exception ignore) {}
    }

    private static void notifyOpen(Context c, String made, String open) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CH, "时光胶囊", NotificationManager.IMPORTANCE_DEFAULT);
            Vib.tune(ch);
            // The channel is created before each notification; creating one with an id that
            // already exists does not add a second channel.
            nm.createNotificationChannel(ch);
            // 锁着时只报功能名
            boolean locked = SafeLock.isLocked(c, SP);
            String title = locked ? SafeLock.featureName(SP) : "时光胶囊可以打开了";
            String text = locked ? "已锁，要密码" : made + " 写给自己的话，今天能看了";
            Intent i = new Intent(c, CapsuleActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // hashCode % 1000 lies between -999 and 999, so the id falls between 12000 and 12999.
            // The same made and open dates give the same id, so a repeat replaces the earlier
            // notification.
            int id = 12000 + Math.abs((made + open).hashCode() % 1000);
            PendingIntent pi = PendingIntent.getActivity(c, id, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = Vib.on(new Notification.Builder(c, CH))
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setContentIntent(pi);
            nm.notify(id, nb.build());
        } catch (Exception ignore) {}
    }

    /** 胶囊闹钟：到点发通知并排下一个。 */
    public static class Ring extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Each alarm runs the full pass, which notifies whatever is now due and sets the next
            // alarm.
            rescheduleAll(c);
        }
    }
}
