/*
 * Keeps a list of timed reminders in SharedPreferences, shows each as a button, and arms one
 * AlarmManager alarm per reminder. Each entry is one string name|HH:mm|lastdone|repeat, optionally
 * prefixed by "!" to pin it, and all entries are stored newline-joined under one key. Adding, the
 * row click, pin toggling and deleting change the in-memory list, then call save and render in
 * that order so storage and screen agree. schedule and cancel are static so the receivers can
 * reuse them, and they find each other's alarm through a request code hashed from name plus time.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 到点提醒：列表管理 + 定时通知 */
public class MedActivity extends Activity {

    /**
     * Preferences file name; MedDoneReceiver reads the same file and MedAlarmReceiver passes it to
     * SafeLock, so renaming it affects both.
     */
    static final String SP = "med";
    static final String KEY = "items";
    /**
     * Channel id shared with MedAlarmReceiver's notifications; a different id would register a
     * separate channel instead of changing this one.
     */
    static final String CHANNEL = "med_remind_v3";

    private EditText nameIn, timeIn;
    private Button repBtn, addBtn;
    private LinearLayout list;
    /**
     * Repeat choice for the next add or save: daily, workday or once; pickRepeat sets it and
     * resetForm restores daily.
     */
    private String repeat = "daily";
    /**
     * Index into items being edited, or -1 when the form adds a new entry; deletes shift it
     * through fixEditAfterDelete.
     */
    private int editIdx = -1;
    /**
     * Last-done date of the entry under edit, carried into the saved line so editing does not
     * clear today's mark.
     */
    private String editDone = "";

    /**
     * Raw stored lines in saved order; render only changes display order, so indices captured by
     * row listeners point into this list.
     */
    private final List<String> items = new ArrayList<>();
    // 第一次 onResume 紧跟 onCreate，已经 load 过，跳过
    private boolean resumedOnce = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes reload because MedDoneReceiver can rewrite the stored list while this
        // screen is in the background.
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }
        try { load(); } catch (Exception ignore) {}
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // When SafeLock.enter returns false, no view is built and nothing is loaded.
        if (!SafeLock.enter(this, SP)) return;
        // Ensures the channel exists before any alarm posts to it.
        makeChannel(this);

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "到点提醒", this::finish));

        nameIn = new EditText(this);
        nameIn.setHint("要提醒的事，比如 喝水");
        nameIn.setTextSize(18);
        nameIn.setSingleLine(true);
        nameIn.setContentDescription("要提醒的事，比如 喝水");
        root.addView(nameIn, new LinearLayout.LayoutParams(-1, -2));

        timeIn = new EditText(this);
        timeIn.setHint("时间，比如 8:30 或 下午1点30");
        timeIn.setTextSize(18);
        timeIn.setSingleLine(true);
        timeIn.setContentDescription("时间，比如 8:30 或 下午1点30");
        root.addView(timeIn, new LinearLayout.LayoutParams(-1, -2));

        repBtn = new Button(this);
        repBtn.setText("重复：每天");
        repBtn.setTextSize(18);
        repBtn.setAllCaps(false);
        repBtn.setContentDescription("重复：每天");
        repBtn.setOnClickListener(v -> pickRepeat());
        root.addView(repBtn, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));

        addBtn = new Button(this);
        addBtn.setText("添加");
        addBtn.setTextSize(20);
        addBtn.setAllCaps(false);
        addBtn.setContentDescription("添加");
        addBtn.setOnClickListener(v -> addItem());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 60));
        alp.topMargin = Ui.dp(this, 12);
        root.addView(addBtn, alp);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        setContentView(root);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // load fills items and calls render, which writes into list, so it must run after the
        // views exist.
        load();
        Ui.focus(nameIn);
    }

    /**
     * Registers the high-importance reminder channel after Vib.tune has adjusted it; both the
     * activity and the alarm receiver call this before notifications can be needed.
     */
    static void makeChannel(Context c) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "到点提醒", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("到点提醒");
        Vib.tune(ch);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    // ---- 数据 ----------------------------------------------------------
    private void load() {
        // Rebuilds items from storage, trimming each line and skipping blank ones, so the trailing
        // newline MedDoneReceiver writes yields no empty entry.
        items.clear();
        String raw = getSharedPreferences(SP, MODE_PRIVATE).getString(KEY, "");
        if (raw != null && !raw.isEmpty()) {
            for (String l : raw.split("\n")) if (!l.trim().isEmpty()) items.add(l.trim());
        }
        render();
    }

    private void save() {
        // Writes the whole list joined by newlines with no trailing one; apply stores it
        // asynchronously while items stays the screen's copy.
        getSharedPreferences(SP, MODE_PRIVATE).edit().putString(KEY, String.join("\n", items)).apply();
    }

    /**
     * Same yyyy-MM-dd format MedDoneReceiver writes, so a date stored there compares equal here.
     */
    private String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(java.util.Calendar.getInstance().getTime());
    }

    /**
     * Rebuilds the whole list view from items; every change calls it again, which refreshes the
     * indices and taken flags the row listeners capture.
     */
    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            // 空列表也给一个可获焦点的提示
            TextView empty = Ui.label(this, "还没添提醒", 16, Ui.SUB, false);
            empty.setFocusable(true);
            empty.setPadding(0, Ui.dp(this, 14), 0, 0);
            list.addView(empty);
            return;
        }
        // 置顶项排前面（! 前缀 = 置顶）
        java.util.List<Integer> order = new java.util.ArrayList<>();
        // Two passes build display order: pinned indices first, then the rest, each keeping stored
        // order. With items [A, !B, C] the order is 1, 0, 2.
        for (int i = 0; i < items.size(); i++) if (items.get(i).startsWith("!")) order.add(i);
        for (int i = 0; i < items.size(); i++) if (!items.get(i).startsWith("!")) order.add(i);
        for (int oi = 0; oi < order.size(); oi++) {
            final int i = order.get(oi);
            boolean pinned = items.get(i).startsWith("!");
            String line = pinned ? items.get(i).substring(1) : items.get(i);
            // Missing fields fall back: no time shows empty, no done date counts as not done, no
            // repeat shows as daily.
            String[] p = line.split("\\|");
            String name = p.length > 0 ? p[0] : line;
            String time = p.length > 1 ? p[1] : "";
            String done = p.length > 2 ? p[2] : "";
            String rep = p.length > 3 ? p[3] : "daily";
            // Done only counts for today's date; any earlier date reads as not done, so the mark
            // resets each day without a write.
            boolean taken = done.equals(today());
            // Any repeat value other than daily or workday displays as once.
            String repText = "daily".equals(rep) ? "每天" : "workday".equals(rep) ? "工作日" : "只一次";
            String text = name + "，" + time + "，" + repText + "，" + (taken ? "今天做过了" : "今天还没做");

            Button row = new Button(this);
            row.setText(text);
            row.setTextSize(18);
            row.setAllCaps(false);
            row.setOnClickListener(v -> {
                // 点一下：切换今天做过了
                String raw = items.get(i);
                boolean pin = raw.startsWith("!");
                String l = pin ? raw.substring(1) : raw;
                String[] q = l.split("\\|");
                String n = q.length > 0 ? q[0] : "";
                String t = q.length > 1 ? q[1] : "";
                String rp = q.length > 3 ? q[3] : "daily";
                // Rewrites the entry keeping pin, name, time and repeat; taken is the state at
                // render time, so a click clears the date if it was today and sets today
                // otherwise. The alarm is left as it is.
                items.set(i, (pin ? "!" : "") + n + "|" + t + "|" + (taken ? "" : today()) + "|" + rp);
                save(); render();
                Toast.makeText(this, taken ? "撤销了" : "记上了", Toast.LENGTH_SHORT).show();
            });
            row.setOnLongClickListener(v -> {
                // Long press offers edit, pin toggle and delete; the pin state passed in is read
                // from items at press time.
                RowMenu.askPin(this, name, "这条提醒要删掉吗，闹钟也一起撤",
                        items.get(i).startsWith("!"),
                        () -> startEdit(i),
                        () -> togglePin(i),
                        () -> {
                            // 删前再校一次下标
                            if (i < items.size()) {
                                String gone = items.get(i);
                                items.remove(i);
                                // The removal shifts later indices, so the edit index is corrected
                                // before anything else uses it.
                                fixEditAfterDelete(i);
                                save();
                                // Uses the removed raw line so the alarm keyed by its name and
                                // time is cancelled.
                                cancel(this, gone);
                                render();
                                Toast.makeText(this, "删了", Toast.LENGTH_SHORT).show();
                            }
                        });
                return true;
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
            lp.topMargin = Ui.dp(this, 8);
            list.addView(row, lp);
        }
    }

    private void addItem() {
        String name = nameIn.getText() == null ? "" : nameIn.getText().toString().trim();
        String time = timeIn.getText() == null ? "" : timeIn.getText().toString().trim();
        if (name.isEmpty()) { Toast.makeText(this, "写件事", Toast.LENGTH_SHORT).show(); return; }

        // 时间解析：8:30 / 8点30 / 下午1点30 / 下午3时
        int[] hm = parseTime(time);
        if (hm == null) { Toast.makeText(this, "时间写成 8:30 或 下午1点30 这样", Toast.LENGTH_SHORT).show(); return; }
        // Normalises to zero-padded HH:mm, e.g. 下午1点30 → {13,30} → 13:30, so stored times and
        // alarm request codes use one spelling.
        String t = String.format(java.util.Locale.CHINA, "%02d:%02d", hm[0], hm[1]);

        // Edit mode applies only while the index still points inside items; otherwise the form
        // adds a new entry.
        if (editIdx >= 0 && editIdx < items.size()) {
            // 改这条：先撤旧闹钟，再按新的排
            String[] old = items.get(editIdx).split("\\|");
            // The old alarm is keyed by the old name and time, which may differ from the new ones;
            // cancel strips a leading ! itself.
            cancel(this, old.length > 1 ? old[0] + "|" + old[1] : name + "|" + t);
            boolean wasPin = items.get(editIdx).startsWith("!");
            // Keeps the old pin prefix and done date; the repeat comes from the form.
            String full = name + "|" + t + "|" + editDone + "|" + repeat;
            items.set(editIdx, (wasPin ? "!" : "") + full);
            resetForm();
            save();
            schedule(this, full);
            render();
            Toast.makeText(this, "改好了", Toast.LENGTH_SHORT).show();
            return;
        }
        // A new entry has an empty done field, giving name|HH:mm||repeat.
        String full = name + "|" + t + "||" + repeat;
        items.add(full);
        save();
        nameIn.setText("");
        timeIn.setText("");
        // Arms the alarm right after saving; schedule reparses the normalised time from the line.
        schedule(this, full);
        render();
        Toast.makeText(this, "加上了", Toast.LENGTH_SHORT).show();
    }

    // 时间字串 → {时,分}；识别：12小时制带 上午/下午/早上/晚上/中午 等时段词 + 数字；
    // 冒号可全角；失败返回 null
    static int[] parseTime(String raw) {
        if (raw == null) return null;
        // A full-width colon becomes ASCII so both forms split the same way.
        String s = raw.trim().replace("：", ":");
        // 时段词决定上下午
        boolean pm = s.contains("下午") || s.contains("晚上") || s.contains("夜里") || s.contains("傍晚");
        boolean am = s.contains("上午") || s.contains("早上") || s.contains("早晨") || s.contains("凌晨");
        boolean noon = s.contains("中午");
        // Period words are removed once detected, leaving only digits and markers.
        s = s.replace("上午", "").replace("下午", "").replace("早上", "").replace("早晨", "")
             .replace("中午", "").replace("晚上", "").replace("夜里", "").replace("凌晨", "").replace("傍晚", "");
        // Hour and minute markers become colon form: 8点半 → 8:30, and 3时 → 3:, which split turns
        // into just hour 3 with minute 0.
        s = s.replace("点半", ":30").replace("点", ":").replace("时", ":").replace("分", "").replace("整", "");
        s = s.trim();
        int h, m = 0;
        try {
            String[] p = s.split(":");
            // A non-numeric or empty hour throws and the catch returns null.
            h = Integer.parseInt(p[0].trim());
            if (p.length > 1) m = Integer.parseInt(p[1].trim());
            if (pm && h < 12) h += 12;            // 下午1点 = 13
            if (noon && h >= 1 && h <= 6) h += 12; // 中午1点 = 13
            // Morning 12 means midnight, e.g. 凌晨12点 → 0:00; noon with 12 stays 12.
            if (am && h == 12) h = 0;
            // Out-of-range results such as 25:00 or 8:75 are rejected rather than wrapped.
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return new int[]{h, m};
        } catch (Exception e) { return null; }
    }

    // 为一条记录排定时闹钟；行格式 name|HH:mm|lastdone|repeat（可带 ! 置顶前缀，解析时剥掉）
    static void schedule(Context c, String line) {
        if (line == null) return;
        if (line.startsWith("!")) line = line.substring(1);
        String[] p = line.split("\\|");
        // Defaults let a partial line still schedule; a missing time becomes 08:00.
        String name = p.length > 0 ? p[0] : "事";
        String time = p.length > 1 ? p[1] : "08:00";
        int[] hm = parseTime(time);
        if (hm == null) return;
        String rep = p.length > 3 ? p[3] : "daily";

        // Targets today at the parsed hour and minute, with seconds and millis zeroed.
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.set(java.util.Calendar.HOUR_OF_DAY, hm[0]);
        when.set(java.util.Calendar.MINUTE, hm[1]);
        when.set(java.util.Calendar.SECOND, 0);
        when.set(java.util.Calendar.MILLISECOND, 0);
        // 已过时分 → 排明天（once 类不排）
        if (when.getTimeInMillis() <= System.currentTimeMillis() + 2000) {
            // The 2-second margin counts a time reached this instant as passed, so when the alarm
            // receiver reschedules at firing time the next alarm lands a day later instead of
            // repeating today. A once entry whose time has gone gets no alarm.
            if ("once".equals(rep)) return;
            when.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        // 工作日跳过周末
        if ("workday".equals(rep)) {
            // Moves forward a day at a time until a weekday; e.g. a Friday time already past rolls
            // to Saturday, then Sunday, then Monday.
            while (when.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY
                    || when.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
                when.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
        }
        android.content.Intent i = new android.content.Intent(c, MedAlarmReceiver.class);
        // The line, without pin prefix, travels as the extra that MedAlarmReceiver reads back.
        i.putExtra("line", line);
        // Request code from name plus stored time; cancel computes the same value, and
        // FLAG_UPDATE_CURRENT replaces the extra of an existing match so rescheduling does not
        // stack alarms.
        int code = Math.abs((name + time).hashCode());
        android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(c, code, i,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        try {
            // On API 31+ without exact-alarm permission it falls back to an inexact alarm; any
            // exception here is swallowed, leaving the entry without an alarm.
            if (android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Looks up the alarm intent by the same receiver and request code schedule used;
     * FLAG_NO_CREATE yields null when none exists, so nothing is created just to be cancelled.
     */
    static void cancel(Context c, String line) {
        if (line == null) return;
        if (line.startsWith("!")) line = line.substring(1);
        String[] p = line.split("\\|");
        String name = p.length > 0 ? p[0] : "";
        String time = p.length > 1 ? p[1] : "";
        android.content.Intent i = new android.content.Intent(c, MedAlarmReceiver.class);
        android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(c, Math.abs((name + time).hashCode()), i,
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE);
        // Cancels both the alarm and the PendingIntent itself, so a later getBroadcast builds a
        // fresh one.
        if (pi != null) {
            AlarmManager am = c.getSystemService(AlarmManager.class);
            if (am != null) am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Loads the entry into the form and switches the add button to save; the stored HH:mm time
     * passes parseTime again on save.
     */
    private void startEdit(int i) {
        if (i < 0 || i >= items.size()) return;
        String raw = items.get(i);
        String line = raw.startsWith("!") ? raw.substring(1) : raw;
        String[] p = line.split("\\|");
        String name = p.length > 0 ? p[0] : "";
        String time = p.length > 1 ? p[1] : "";
        // Kept so addItem can carry the done date into the edited entry.
        editDone = p.length > 2 ? p[2] : "";
        repeat = p.length > 3 ? p[3] : "daily";
        repBtn.setText("重复：" + repName(repeat));
        editIdx = i;
        nameIn.setText(name);
        timeIn.setText(time);
        // Puts the cursor after the last character of the name.
        nameIn.setSelection(nameIn.getText().length());
        addBtn.setText("保存这条");
        addBtn.setContentDescription("保存这条");
        Toast.makeText(this, "改吧，改完保存这条", Toast.LENGTH_SHORT).show();
        nameIn.requestFocus();
    }

    /**
     * Leaves edit mode and restores every form field to its add-mode default.
     */
    private void resetForm() {
        editIdx = -1;
        editDone = "";
        repeat = "daily";
        repBtn.setText("重复：每天");
        addBtn.setText("添加");
        addBtn.setContentDescription("添加");
        nameIn.setText("");
        timeIn.setText("");
    }

    /** 长按-删除后校正编辑态索引：若被删的正是编辑中的 → 撤编辑；否则 editIdx-- */
    private void fixEditAfterDelete(int gone) {
        // Example: editing index 3 and deleting index 1 makes the edited entry index 2; deleting
        // an index after it changes nothing.
        if (gone == editIdx) resetForm();
        else if (gone < editIdx) editIdx--;
    }

    private void pickRepeat() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("多久重复一次")
            .setItems(new String[]{"每天", "工作日", "只一次"}, (d, w) -> {
                // Dialog positions map 0 → daily, 1 → workday, 2 → once; only the form state
                // changes until add or save.
                repeat = w == 1 ? "workday" : w == 2 ? "once" : "daily";
                repBtn.setText("重复：" + repName(repeat));
                repBtn.setContentDescription("重复：" + repName(repeat));
            })
            .show();
    }

    /**
     * Any value other than workday or once shows as 每天.
     */
    private static String repName(String r) {
        return "workday".equals(r) ? "工作日" : "once".equals(r) ? "只一次" : "每天";
    }

    /**
     * Adds or removes the leading ! on the stored line; the alarm stays, since schedule and cancel
     * ignore the prefix.
     */
    private void togglePin(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String line = items.get(idx);
        items.set(idx, line.startsWith("!") ? line.substring(1) : "!" + line);
        save();
        render();
        // line holds the state before the toggle, so a line that was pinned reports unpinning.
        Toast.makeText(this, line.startsWith("!") ? "取消置顶了" : "置顶了", Toast.LENGTH_SHORT).show();
    }
}
