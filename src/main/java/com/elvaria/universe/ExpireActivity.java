/*
 * Keeps a list of expiry reminders in shared preferences and lets the user add, edit, pin and
 * delete them. Each item is stored as one line, title|date|days-ahead, and a leading "!" marks a
 * pinned item. The in-memory items list mirrors the stored string: each change writes it back with
 * save() and redraws with render(), and adding, editing and deleting also re-arm the alarms. Two
 * broadcast alarms go to ExpireReceiver: a daily scan at 9 o'clock and a one-off scan one minute
 * after an add or edit. The static helpers loadAll, cleanLine, daysLeft and advOf are shared with
 * the receiver, so both sides read lines the same way.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExpireActivity extends Activity {

    static final String SP = "expire";
    static final String KEY = "items";   // 每条一行 "标题|YYYY-M-D|提前N天"
    /**
     * Notification channel id; the receiver creates and posts to this channel.
     */
    static final String CH_EXPIRE = "expire_soon_v3";

    /**
     * Raw stored lines in storage order. Edit, pin and delete act on indices into this list, not
     * on screen positions, because pinned rows are drawn first.
     */
    private final List<String> items = new ArrayList<>();
    private LinearLayout list;
    private EditText titleIn;    // 是什么（比如 驾照）
    private EditText dateIn;     // 哪天到期（明确的日子）
    private EditText advIn;      // 提前几天提醒（不填=7）
    private Button addBtn;
    // 正在编辑第几条（-1=新加）
    private int editIdx = -1;
    // 从别页回来就刷一下——首次 onResume 紧跟 onCreate，跳过避免双读
    private boolean resumedOnce = false;
    @Override protected void onResume() {
        super.onResume();
        if (!resumedOnce) { resumedOnce = true; return; }
        // Reload failures are swallowed, so a bad read never closes the screen.
        try { load(); } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When the lock check fails, the method returns before any view exists, so nothing below
        // runs.
        if (!SafeLock.enter(this, SP)) return;  // 自愿锁：没通过就已走开
        Skin.load(this);

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "到期备忘", this::finish));

        // 名字：是什么
        titleIn = new EditText(this);
        titleIn.setHint("是什么，比如 驾照");
        titleIn.setTextSize(18f);
        titleIn.setSingleLine(true);
        titleIn.setTextColor(Ui.TEXT);
        titleIn.setHintTextColor(Ui.SUB);
        titleIn.setContentDescription("是什么，比如 驾照");
        root.addView(titleIn, lp());

        // 哪天到期：明确的日子
        dateIn = new EditText(this);
        dateIn.setHint("哪天到期，比如 2027-3-15");
        dateIn.setTextSize(18f);
        dateIn.setSingleLine(true);
        dateIn.setTextColor(Ui.TEXT);
        dateIn.setHintTextColor(Ui.SUB);
        dateIn.setContentDescription("哪天到期，比如 2027-3-15");
        root.addView(dateIn, lp());

        // 提前几天提醒：不填自动算 7 天
        advIn = new EditText(this);
        advIn.setHint("提前几天提醒，不填算 7 天");
        advIn.setTextSize(18f);
        advIn.setSingleLine(true);
        advIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        advIn.setTextColor(Ui.TEXT);
        advIn.setHintTextColor(Ui.SUB);
        advIn.setContentDescription("提前几天提醒，不填算 7 天");
        root.addView(advIn, lp());

        // 添加按钮
        addBtn = new Button(this);
        addBtn.setText("添加");
        addBtn.setTextSize(20f);
        addBtn.setAllCaps(false);
        addBtn.setTextColor(Ui.TEXT);
        addBtn.setBackground(Ui.round(this, Ui.CARD, 12));
        addBtn.setContentDescription("添加");
        addBtn.setOnClickListener(v -> addItem());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54));
        alp.topMargin = Ui.dp(this, 10);
        root.addView(addBtn, alp);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        llp.topMargin = Ui.dp(this, 12);
        root.addView(sv, llp);

        setContentView(root);
        // 进来时不自动弹键盘
        getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Items are read before alarms are armed; the daily scan itself reads storage on its own.
        load();
        // 进来确保天天定时器在，这里兜底再排一次
        scheduleAll(this);
        Ui.focus(titleIn);
    }

    /**
     * Returns new params on every call (full width, wrapped height, 10dp gap above), so each field
     * gets its own object.
     */
    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, 10);
        return p;
    }

    // 每条 "标题|YYYY-M-D|提前N天"（只有两段的也接得住，按7天算）
    static String cleanLine(String s) { return s.replace("\\|", "|"); }

    /**
     * Maps the day count to display text: MIN_VALUE means an unreadable date and 0 means today;
     * for example 3 gives "还有 3 天" and -2 gives "过了 2 天".
     */
    static String daysText(String ymd) {
        long n = daysLeft(ymd);
        if (n == Long.MIN_VALUE) return "日子写得不对";
        if (n == 0) return "今天到期";
        return n > 0 ? "还有 " + n + " 天" : "过了 " + (-n) + " 天";
    }

    // 距离到期还有几天（按天，0=今天，负数=已过去；读不出返回 Long.MIN_VALUE）
    static long daysLeft(String ymd) {
        try {
            // Normalises separators, so "2027/3/15", "2027.3.15" and "2027年3月15日" all become
            // "2027-3-15".
            ymd = ymd.trim().replace("/", "-").replace(".", "-")
                    .replace("年", "-").replace("月", "-").replace("日", "");
            String[] p = ymd.split("-");
            // Only a three-part date is zero-padded, for example to "2027-03-15"; anything else
            // reaches the strict parser unchanged and fails. A non-digit part makes parseInt
            // throw, and the catch returns Long.MIN_VALUE.
            if (p.length == 3) ymd = String.format(java.util.Locale.CHINA, "%04d-%02d-%02d",
                    Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
            // Strict parsing rejects impossible dates such as 2027-2-30 instead of rolling them
            // into March.
            f.setLenient(false);
            java.util.Date d0 = f.parse(ymd);
            if (d0 == null) return Long.MIN_VALUE;
            // Both ends are moved to local midnight so the time of day does not change the count.
            // The millisecond difference is then divided by one day and rounded, so a 23-hour
            // daylight-saving day still counts whole.
            java.util.Calendar today = java.util.Calendar.getInstance();
            today.set(java.util.Calendar.HOUR_OF_DAY, 0); today.set(java.util.Calendar.MINUTE, 0);
            today.set(java.util.Calendar.SECOND, 0); today.set(java.util.Calendar.MILLISECOND, 0);
            java.util.Calendar t = java.util.Calendar.getInstance();
            t.setTime(d0);
            t.set(java.util.Calendar.HOUR_OF_DAY, 0); t.set(java.util.Calendar.MINUTE, 0);
            t.set(java.util.Calendar.SECOND, 0); t.set(java.util.Calendar.MILLISECOND, 0);
            // Example: today is 2027-3-10 and the date is 2027-3-15, so 5 × 86400000 ms divided by
            // 86400000 gives 5; a past date gives a negative count.
            return Math.round((t.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) { return Long.MIN_VALUE; }
    }

    private void load() {
        // 缺失/空数据→空列表
        loadAll(this, items);
        render();
    }

    /**
     * Clears the output list first, so a caller can reuse one list. Blank lines are dropped and
     * each kept line is trimmed.
     */
    static void loadAll(Context c, List<String> out) {
        out.clear();
        String raw = c.getSharedPreferences(SP, MODE_PRIVATE).getString(KEY, "");
        if (raw == null || raw.isEmpty()) return;
        for (String x : raw.split("\n")) if (!x.trim().isEmpty()) out.add(x.trim());
    }

    private void save() {
        // Writes the whole list back as one newline-joined string, replacing the stored value;
        // apply() writes in the background.
        getSharedPreferences(SP, MODE_PRIVATE).edit().putString(KEY, String.join("\n", items)).apply();
    }

    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            TextView empty = Ui.label(this, "还没记东西", 16, Ui.SUB, false);
            empty.setFocusable(true);
            list.addView(empty);
            return;
        }
        // 钉住的排到最上面
        java.util.List<Integer> order = new java.util.ArrayList<>();
        // Two passes keep storage order within each group, pinned first. For example [A, !B, C] is
        // drawn as B, A, C.
        for (int i = 0; i < items.size(); i++) if (items.get(i).startsWith("!")) order.add(i);
        for (int i = 0; i < items.size(); i++) if (!items.get(i).startsWith("!")) order.add(i);
        for (int oi = 0; oi < order.size(); oi++) {
          int i = order.get(oi);
            String s = items.get(i);
            boolean pinned = s.startsWith("!");
            if (pinned) s = s.substring(1);
            s = cleanLine(s);
            // Splits on a literal pipe; a line with only a title and a date falls back to 7 days
            // ahead, the same default advOf uses.
            String[] p = s.split("\\|");
            String title = p.length > 0 ? p[0] : s;
            String date = p.length > 1 ? p[1] : "";
            int adv = p.length > 2 ? advOf(p[2]) : 7;
            String left = daysText(date);
            // The days-ahead count is shown only when it differs from the default 7.
            String after = (adv == 7) ? "" : "，提前 " + adv + " 天";
            Button b = new Button(this);
            b.setText(title + "，" + date + "，" + left + after);
            b.setTextSize(18f);
            b.setAllCaps(false);
            b.setTextColor(Ui.TEXT);
            b.setBackground(Ui.round(this, Ui.CARD, 12));
            b.setContentDescription(title + "，" + date + "，" + left + after);
            // idx is the storage index, captured for each row, so the menu actions reach the right
            // item whatever the draw order.
            int idx = i;
            b.setOnLongClickListener(v -> {
                // 长按菜单：编辑 / 置顶 / 删除
                RowMenu.askPin(this, title, "这条到期提醒要删掉吗",
                        items.get(idx).startsWith("!"),
                        () -> startEdit(idx),
                        () -> togglePin(idx),
                        () -> {
                            // The bounds check covers a row left over from a longer list;
                            // fixEditAfterDelete runs before the redraw so an edit in progress
                            // still points at the same item.
                            if (idx < items.size()) { items.remove(idx); fixEditAfterDelete(idx); save(); scheduleAll(this); render();
                                android.widget.Toast.makeText(this, "删了", android.widget.Toast.LENGTH_SHORT).show(); }
                        });
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 58));
            lp.topMargin = Ui.dp(this, 10);
            list.addView(b, lp);
        }
    }

    /**
     * Title and date are checked before the list is touched. The date is stored as typed, not
     * normalised, and daysLeft parses it again each time it is shown or scanned.
     */
    private void addItem() {
        String t = titleIn.getText() == null ? "" : titleIn.getText().toString().trim();
        String date = dateIn.getText() == null ? "" : dateIn.getText().toString().trim();
        if (t.isEmpty()) { android.widget.Toast.makeText(this, "写个名字", android.widget.Toast.LENGTH_SHORT).show(); return; }
        if (daysLeft(date) == Long.MIN_VALUE) {
            android.widget.Toast.makeText(this, "日子写成 2027-3-15 这样", android.widget.Toast.LENGTH_SHORT).show(); return;
        }
        int adv = advOf(advIn.getText() == null ? "" : advIn.getText().toString());
        // With a valid editIdx the item is replaced in place and keeps its pin mark; otherwise a
        // new item is appended.
        if (editIdx >= 0 && editIdx < items.size()) {
            boolean wasPin = items.get(editIdx).startsWith("!");
            items.set(editIdx, (wasPin ? "!" : "") + t + "|" + date + "|" + adv);
            resetForm();
            // resetForm sets editIdx back to -1, so the next tap adds a new item instead of
            // overwriting this one.
            save(); scheduleAll(this); scheduleSoon(this); render();
            android.widget.Toast.makeText(this, "改好了", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        items.add(t + "|" + date + "|" + adv);
        save();
        titleIn.setText(""); dateIn.setText(""); advIn.setText("");
        scheduleAll(this);
        scheduleSoon(this);   // 新加完 1 分钟后先扫一次，不用等明早 9 点
        render();
        android.widget.Toast.makeText(this, "记上了", android.widget.Toast.LENGTH_SHORT).show();
    }

    // 1 分钟后响一次到期扫描。
    // 单次非精确、可重复调用（同号重排覆盖）。
    static void scheduleSoon(Context c) {
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            android.content.Intent i = new android.content.Intent(c, ExpireReceiver.class);
            // Request code 8602 differs from the daily alarm's 8601, so this one-off scan does not
            // replace the 9 o'clock alarm. A repeat call with the same code and intent overwrites
            // the pending one-off.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                    c, 8602, i, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // 非精确单次，不要精确权限
            am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 60_000L, pi);
        } catch (Exception ignored) {}
    }

    // 每天早上 9 点扫一次，到期前才提醒
    static void scheduleAll(Context c) {
        android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        android.content.Intent i = new android.content.Intent(c, ExpireReceiver.class);
        android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                c, 8601, i, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 9);   // 早上 9 点
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        // The 2-second margin moves the target to tomorrow when 9:00 is now or just ahead. At
        // 8:59:59 or 9:00:00 the target becomes tomorrow at 9:00, so the receiver re-arming at
        // 9:00 does not fire again at once.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 2000) cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
        try {
            // From API 31 exact alarms need the user's permission; without it an inexact alarm is
            // set instead.
            if (android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            } else {
                am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            }
        } catch (Exception e) { /* 定时排不上也不能崩 */ }
    }

    /**
     * Loads the stored fields into the form and sets editIdx. The pin mark is left out of the
     * form, and addItem restores it from the current item.
     */
    private void startEdit(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String s = items.get(idx);
        if (s.startsWith("!")) s = s.substring(1);
        s = cleanLine(s);
        String[] p = s.split("\\|");
        String title = p.length > 0 ? p[0] : "";
        String date = p.length > 1 ? p[1] : "";
        int adv = p.length > 2 ? advOf(p[2]) : 7;
        editIdx = idx;
        titleIn.setText(title);
        dateIn.setText(date);
        advIn.setText(String.valueOf(adv));
        titleIn.setSelection(titleIn.getText().length());
        addBtn.setText("保存这条");
        addBtn.setContentDescription("保存这条");
        android.widget.Toast.makeText(this, "改吧，改完保存这条", android.widget.Toast.LENGTH_SHORT).show();
        titleIn.requestFocus();
    }

    private void resetForm() {
        editIdx = -1;
        addBtn.setText("添加");
        addBtn.setContentDescription("添加");
        titleIn.setText(""); dateIn.setText(""); advIn.setText("");
    }

    /**
     * Keeps editIdx on the same item. Deleting that item cancels the edit, and deleting an earlier
     * item shifts it down by one: editing 3 and deleting 1 gives 2. Deleting a later item changes
     * nothing.
     */
    private void fixEditAfterDelete(int gone) {
        if (gone == editIdx) resetForm();
        else if (gone < editIdx) editIdx--;
    }

    // 提前天数：留空/读不出算 7；只收 0~60 的数
    static int advOf(String s) {
        try {
            // Non-digits are stripped, so "10天" reads as 10 and "-5" as 5.
            String t = s == null ? "" : s.trim().replaceAll("[^0-9]", "");
            if (t.isEmpty()) return 7;
            // Too many digits overflow int and throw, and the catch falls back to 7.
            int n = Integer.parseInt(t);
            // Clamps to 0..60; for example 90 becomes 60.
            if (n < 0) n = 0; if (n > 60) n = 60;
            return n;
        } catch (Exception e) { return 7; }
    }

    // 置顶切换（开头带!=钉住）
    private void togglePin(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String s = items.get(idx);
        // Pinning changes only the draw order, which the receiver ignores, so no alarm is re-armed
        // here.
        items.set(idx, s.startsWith("!") ? s.substring(1) : "!" + s);
        save(); render();
        // s still holds the old line, so a line that started with "!" has just been unpinned.
        android.widget.Toast.makeText(this, s.startsWith("!") ? "取消置顶了" : "置顶了",
                android.widget.Toast.LENGTH_SHORT).show();
    }
}
