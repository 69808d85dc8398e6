/*
 * Keeps a list of birthdays, each stored as one line "name|MM-DD|year" (with a leading "!" when
 * pinned), and lets the user add, edit, pin and delete entries from a single form above a
 * scrolling list. Every change goes through the in-memory items list, then save writes it to
 * shared preferences, render rebuilds the rows and scheduleAll rearms one daily 09:00 alarm. The
 * static helpers read the same preference string and entry format so BirthdayReceiver can check
 * for birthdays when that alarm fires and rearm it for the next day.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BirthdayActivity extends Activity {
    private LinearLayout list;
    private EditText nameIn, dateIn, yearIn;
    private Button addBtn;
    /**
     * Index into items of the entry being edited, or -1 when the form adds a new entry; addItem,
     * resetForm and fixEditAfterDelete keep it in step with the list.
     */
    private int editIdx = -1;
    /**
     * Entries in stored order; render shows pinned ones first but row callbacks use these original
     * indices.
     */
    private final List<String> items = new ArrayList<>();
    static final String SP = "birthday";
    static final String KEY = "items";
    /**
     * Notification channel id that BirthdayReceiver creates and posts to.
     */
    static final String CH_BIRTH = "birthday_soon_v3";

    /** 第一次 onResume 跳过（onCreate 已经加载过），之后回来都重新加载 */
    private boolean resumedOnce = false;
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already loaded, so only later resumes reload, picking up changes written
        // while the screen was away.
        if (!resumedOnce) { resumedOnce = true; return; }
        try { load(); } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When SafeLock.enter returns false the screen builds no views and schedules nothing.
        if (!SafeLock.enter(this, "birthday")) return;

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "生日提醒", this::finish));

        nameIn = new EditText(this);
        nameIn.setHint("是谁，比如 老妈");
        nameIn.setTextSize(18);
        nameIn.setSingleLine(true);
        nameIn.setContentDescription("是谁，比如 老妈");
        root.addView(nameIn, lp());

        dateIn = new EditText(this);
        dateIn.setHint("生日，比如 3-15");
        dateIn.setTextSize(18);
        dateIn.setSingleLine(true);
        dateIn.setContentDescription("生日，比如 3-15");
        root.addView(dateIn, lp());

        yearIn = new EditText(this);
        yearIn.setHint("出生年份，可以不填");
        yearIn.setTextSize(18);
        yearIn.setSingleLine(true);
        yearIn.setInputType(InputType.TYPE_CLASS_NUMBER);
        yearIn.setContentDescription("出生年份，可以不填");
        root.addView(yearIn, lp());

        Button add = new Button(this);
        addBtn = add;   // 编辑模式下变成"保存这条"
        add.setText("添加");
        add.setTextSize(20);
        add.setAllCaps(false);
        add.setContentDescription("添加");
        add.setOnClickListener(v -> addItem());
        root.addView(add, lp());

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams slp = lp();
        // Zero height with weight 1 lets the list take whatever height the fields and button
        // leave.
        slp.height = 0;
        slp.weight = 1;
        root.addView(sv, slp);

        setContentView(root);
        // 进来时先不弹键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        load();
        // Arms the daily alarm on every visit, so opening the screen restarts the reminder chain.
        scheduleAll(this);
        Ui.focus(nameIn);
    }

    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, 8);
        return p;
    }

    // ------------------------------------------------------------
    // 静态工具：接收器用
    // ------------------------------------------------------------
    static void loadAll(Context c, List<String> into) {
        into.clear();
        // An empty or missing preference means no entries; blank lines are skipped and each kept
        // line is trimmed.
        String raw = c.getSharedPreferences(SP, MODE_PRIVATE).getString(KEY, "");
        if (raw == null || raw.isEmpty()) return;
        for (String it : raw.split("\n")) if (!it.trim().isEmpty()) into.add(it.trim());
    }

    private void load() {
        loadAll(this, items);
        render();
    }

    private void save() {
        // Entries are joined with newlines, so loadAll splits on the same character to read them
        // back.
        getSharedPreferences(SP, MODE_PRIVATE).edit()
                .putString(KEY, String.join("\n", items)).apply();
    }

    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            TextView empty = Ui.label(this, "还没存生日", 16, Ui.SUB, false);
            empty.setFocusable(true);
            list.addView(empty);
            return;
        }
        // 置顶的排在前面
        List<Integer> order = new ArrayList<>();
        // Two passes build the display order: pinned indices first, then the rest, each group in
        // stored order.
        for (int i = 0; i < items.size(); i++) if (items.get(i).startsWith("!")) order.add(i);
        for (int i = 0; i < items.size(); i++) if (!items.get(i).startsWith("!")) order.add(i);

        for (int oi = 0; oi < order.size(); oi++) {
            int i = order.get(oi);
            String line = items.get(i);
            boolean pinned = line.startsWith("!");
            if (pinned) line = line.substring(1);
            // Split on a literal "|" gives name, month-day and optional year; absent parts become
            // empty strings.
            String[] p = line.split("\\|");
            String name = p.length > 0 ? p[0] : line;
            String md = p.length > 1 ? p[1] : "";
            String year = p.length > 2 ? p[2] : "";

            String days = daysText(md);
            String age = "";
            if (!year.isEmpty()) {
                try {
                    int y = Integer.parseInt(year);
                    Calendar now = Calendar.getInstance();
                    // Age is the year difference, minus one if this year's birthday is still
                    // ahead; for example, a birth year 30 before the current year with the
                    // birthday next month shows 29.
                    int a = now.get(Calendar.YEAR) - y;
                    int[] mmdd = parseMd(md);
                    if (mmdd != null) {
                        int cm = now.get(Calendar.MONTH) + 1, cd = now.get(Calendar.DAY_OF_MONTH);
                        int m = mmdd[0], d = mmdd[1];
                        if (m == 2 && d == 29) {
                            int yd = now.getActualMaximum(Calendar.DAY_OF_YEAR);
                            // In a non-leap year a 29 February birthday is counted as reached on
                            // the 28th.
                            if (yd < 366) d = 28;
                        }
                        if (cm < m || (cm == m && cd < d)) a--;
                    }
                    age = "，今年 " + a + " 岁";
                } catch (Exception ignored) {}
            }

            Button row = new Button(this);
            row.setText(name + "，" + md + "，" + days + age);
            row.setTextSize(18);
            row.setAllCaps(false);
            row.setContentDescription(name + "，" + md + "，" + days + age);
            // Captures the stored index, not the display position, so edit, pin and delete act on
            // the right entry.
            int idx = i;
            row.setOnLongClickListener(v -> {
                RowMenu.askPin(this, name, "这个生日要删掉吗",
                        items.get(idx).startsWith("!"),
                        () -> startEdit(idx), () -> togglePin(idx), () -> {
                    // Guards against an index that no longer exists; after removal
                    // fixEditAfterDelete shifts or clears the pending edit before saving,
                    // rescheduling and redrawing.
                    if (idx < items.size()) {
                        items.remove(idx);
                        fixEditAfterDelete(idx);
                        save();
                        scheduleAll(this);
                        render();
                        Toast.makeText(this, "删了", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
            lp.topMargin = Ui.dp(this, 8);
            list.addView(row, lp);
        }
    }

    /**
     * Returns "今天" when the next occurrence is today, "还有 N 天" otherwise, or an error text when
     * the date does not parse.
     */
    private String daysText(String md) {
        int[] p = parseMd(md);
        if (p == null) return "日子写得不对";
        Calendar now = Calendar.getInstance();
        int m = p[0], d = p[1];
        if (m == 2 && d == 29) {
            int yd = now.getActualMaximum(Calendar.DAY_OF_YEAR);
            if (yd < 366) d = 28;
        }
        // Both calendars are set to midnight so the difference is a whole number of days
        // regardless of the current time.
        now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.MONTH, m - 1);
        next.set(Calendar.DAY_OF_MONTH, d);
        next.set(Calendar.HOUR_OF_DAY, 0); next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        // A date already passed this year moves to next year; with today 20 March and "03-15",
        // next becomes 15 March of the following year, while with today 10 March it stays and
        // gives 5 days.
        if (next.getTimeInMillis() < now.getTimeInMillis()) next.add(Calendar.YEAR, 1);
        // A 29 February moved into a leap year is on the 29th again.
        if (m == 2 && p[1] == 29 && next.getActualMaximum(Calendar.DAY_OF_YEAR) == 366) next.set(Calendar.DAY_OF_MONTH, 29);
        long diff = next.getTimeInMillis() - now.getTimeInMillis();
        // 86400000 ms is one day; rounding keeps a 23- or 25-hour daylight-saving day whole.
        long days = Math.round(diff / 86400000.0);
        return days == 0 ? "今天" : "还有 " + days + " 天";
    }

    private int[] parseMd(String s) {
        // Accepts "3-15", "3/15", "3.15" and "3月15日" by turning the separators into "-" and
        // dropping "日".
        String s2 = s.replace("/", "-").replace(".", "-").replace("月", "-").replace("日", "").trim();
        try {
            String[] p = s2.split("-");
            // A missing day part or non-numeric text throws, and the catch below turns that into
            // null.
            int m = Integer.parseInt(p[0].trim()), d = Integer.parseInt(p[1].trim());
            if (m < 1 || m > 12 || d < 1) return null;
            int max = 31;
            // February allows 29 so leap-day birthdays can be entered; year-specific checks happen
            // where the date is used.
            if (m == 2) max = 29; else if (m == 4 || m == 6 || m == 9 || m == 11) max = 30;
            if (d > max) return null;
            return new int[]{m, d};
        } catch (Exception e) { return null; }
    }

    private void addItem() {
        String name = nameIn.getText() == null ? "" : nameIn.getText().toString().trim();
        String date = dateIn.getText() == null ? "" : dateIn.getText().toString().trim();
        String year = yearIn.getText() == null ? "" : yearIn.getText().toString().trim();
        int[] p = parseMd(date);
        if (p == null) {
            Toast.makeText(this, "生日写成 3-15 这样", Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.isEmpty()) {
            Toast.makeText(this, "写个名字", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stores the date as two-digit "MM-DD", the form isBirthdayToday splits on "-".
        String md = String.format(Locale.CHINA, "%02d-%02d", p[0], p[1]);
        // The bounds check drops edit mode if the edited index has fallen outside the list, and
        // the entry is then added as new.
        if (editIdx >= 0 && editIdx < items.size()) {
            // 编辑模式：原地改这一条，保留置顶标记
            boolean wasPin = items.get(editIdx).startsWith("!");
            items.set(editIdx, (wasPin ? "!" : "") + name + "|" + md + "|" + year);
            resetForm();
            save();
            scheduleAll(this);
            render();
            Toast.makeText(this, "改好了", Toast.LENGTH_SHORT).show();
            return;
        }
        items.add(name + "|" + md + "|" + year);
        save();
        nameIn.setText(""); dateIn.setText(""); yearIn.setText("");
        scheduleAll(this);
        render();
        Toast.makeText(this, "加上了", Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------
    // 调度：每天 09:00 触发，BirthdayReceiver 里判断是不是它的生日
    // ------------------------------------------------------------
    static void scheduleAll(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        Intent i = new Intent(c, BirthdayReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(c, 8801, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // If 09:00 today has passed or is under 2 seconds away, the alarm goes to 09:00 tomorrow.
        if (when.getTimeInMillis() <= System.currentTimeMillis() + 2000) {
            when.add(Calendar.DAY_OF_YEAR, 1);
        }
        try {
            // Exact alarms are used below API 31 or when the app may schedule them; otherwise the
            // system may deliver the alarm later.
            boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
            }
        } catch (Exception ignored) {}
    }

    // ---------- 静态工具：接收器用 ----------
    static boolean isBirthdayToday(Context c, String line) {
        // A pin mark sits only before the name, so the month-day is still the second field.
        String[] p = line.split("\\|");
        if (p.length < 2) return false;
        String md = p[1];
        String[] arr = md.split("-");
        Calendar now = Calendar.getInstance();
        try {
            int m = Integer.parseInt(arr[0]), d = Integer.parseInt(arr[1]);
            if (m == 2 && d == 29) {
                int yd = now.getActualMaximum(Calendar.DAY_OF_YEAR);
                // In non-leap years a 29 February birthday matches on 28 February.
                if (yd < 366) d = 28;
            }
            return now.get(Calendar.MONTH) + 1 == m && now.get(Calendar.DAY_OF_MONTH) == d;
        } catch (Exception e) { return false; }
    }

    static String nameOf(String line) {
        if (line.startsWith("!")) line = line.substring(1);
        // Returns the text before the first "|", after removing any pin mark.
        return line.contains("|") ? line.substring(0, line.indexOf('|')) : line;
    }

    static String todayText() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().getTime());
    }

    // 改：把这一条填回输入框，进入编辑
    private void startEdit(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String line = items.get(idx);
        if (line.startsWith("!")) line = line.substring(1);
        String[] p = line.split("\\|");
        String name = p.length > 0 ? p[0] : "";
        String md = p.length > 1 ? p[1] : "";
        String year = p.length > 2 ? p[2] : "";
        // Setting editIdx makes the next addItem replace this entry instead of appending one.
        editIdx = idx;
        nameIn.setText(name);
        dateIn.setText(md);
        yearIn.setText(year);
        nameIn.setSelection(nameIn.getText().length());
        addBtn.setText("保存这条");
        addBtn.setContentDescription("保存这条");
        Toast.makeText(this, "改吧，改完保存这条", Toast.LENGTH_SHORT).show();
        nameIn.requestFocus();
    }

    private void resetForm() {
        editIdx = -1;
        addBtn.setText("添加");
        addBtn.setContentDescription("添加");
        nameIn.setText("");
        dateIn.setText("");
        yearIn.setText("");
    }

    private void fixEditAfterDelete(int gone) {
        // Deleting the edited entry ends editing; deleting an earlier one shifts the edited index
        // down by one.
        if (gone == editIdx) resetForm();
        else if (gone < editIdx) editIdx--;
    }

    // 置顶/取消置顶（记在条目前加"!"）
    private void togglePin(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String line = items.get(idx);
        if (line.startsWith("!")) items.set(idx, line.substring(1));
        else items.set(idx, "!" + line);
        save();
        render();
        // The message is based on the line before toggling, so a line that began with "!" reports
        // unpinning.
        Toast.makeText(this, line.startsWith("!") ? "取消置顶了" : "置顶了", Toast.LENGTH_SHORT).show();
    }

}
