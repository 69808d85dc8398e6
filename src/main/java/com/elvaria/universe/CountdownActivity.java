/*
 * Keeps a list of named dates and shows how many days remain until each one, or how many have
 * passed. The list is stored in SharedPreferences "countdown" under "items" as newline-joined
 * lines of the form name|yyyy-MM-dd, and a leading "!" marks a pinned line. load reads the lines
 * into items and render rebuilds the rows. Every change edits items and then calls save and
 * render, so the indices captured by each row always match the current list. The add button
 * appends a new line, or, after startEdit has set editIdx, replaces that line in place.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.os.Bundle;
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

public class CountdownActivity extends Activity {
    private EditText nameIn, dateIn;
    private LinearLayout list;
    private Button addBtn;
    // 正在编辑的行号（-1 表示没在编辑，是添加新的）
    private int editIdx = -1;
    /**
     * Raw stored lines, kept in stored order; render reorders them only for display.
     */
    private final List<String> items = new ArrayList<>();
    /** 第一次进入时 onCreate 已经读过盘，这里不再读 */
    private boolean resumedOnce = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes right after onCreate's own load. Later resumes reload from prefs,
        // and the try keeps a failure there from breaking the resume.
        if (!resumedOnce) { resumedOnce = true; return; }
        // 从别处回来时刷一遍
        try { load(); } catch (Exception ignore) {}
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (!SafeLock.enter(this, "countdown")) return;

        LinearLayout root = Ui.root(this, 18);

        root.addView(Ui.topBar(this, "日期倒数", () -> finish()));

        nameIn = new EditText(this);
        nameIn.setHint("名字，比如 生日");
        nameIn.setTextSize(18);
        nameIn.setSingleLine(true);
        nameIn.setContentDescription("名字，比如 生日");
        root.addView(nameIn, new LinearLayout.LayoutParams(-1, -2));

        dateIn = new EditText(this);
        dateIn.setHint("日期，比如 2026-12-25");
        dateIn.setTextSize(18);
        dateIn.setSingleLine(true);
        dateIn.setInputType(android.text.InputType.TYPE_CLASS_DATETIME);
        dateIn.setContentDescription("日期，比如 2026-12-25");
        root.addView(dateIn, new LinearLayout.LayoutParams(-1, -2));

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
        // A height of 0 with weight 1 makes the scroll area fill whatever space the form leaves.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        setContentView(root);
        // 默认不把键盘弹出来
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        load();
        Ui.focus(nameIn);
    }

    private void load() {
        items.clear();
        // A missing key gives "", which leaves items empty and shows the placeholder row.
        String saved = getSharedPreferences("countdown", MODE_PRIVATE).getString("items", "");
        if (saved != null && !saved.isEmpty()) {
            for (String line : saved.split("\n")) {
                // Lines are trimmed and blank ones dropped, so stray newlines in the stored string
                // never become rows.
                if (!line.trim().isEmpty()) items.add(line.trim());
            }
        }
        render();
    }

    private void save() {
        // Every line is saved, including its "!" prefix, so the pin state survives reloads.
        getSharedPreferences("countdown", MODE_PRIVATE).edit()
                .putString("items", String.join("\n", items)).apply();
    }

    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            TextView empty = Ui.label(this, "还没加日子", 16, Ui.SUB, false);
            empty.setFocusable(true);
            empty.setPadding(0, Ui.dp(this, 14), 0, 0);
            list.addView(empty);
            return;
        }
        // 置顶的排前面，其余按添加顺序排
        List<Integer> order = new ArrayList<>();
        // Two passes put pinned lines first and the rest after, each group in stored order: for
        // [A, !B, C, !D], order is [1, 3, 0, 2].
        for (int i = 0; i < items.size(); i++) if (items.get(i).startsWith("!")) order.add(i);
        for (int i = 0; i < items.size(); i++) if (!items.get(i).startsWith("!")) order.add(i);

        for (int oi = 0; oi < order.size(); oi++) {
            // i indexes items, not the display position, so edit, pin and delete act on the right
            // stored line.
            final int i = order.get(oi);
            String line = items.get(i);
            boolean pinned = line.startsWith("!");
            if (pinned) line = line.substring(1);
            // The date is after the last "|", since a name may hold one too.
            String name = line.contains("|") ? line.substring(0, line.lastIndexOf('|')) : line;
            String date = line.contains("|") ? line.substring(line.lastIndexOf('|') + 1) : "";
            // daysFrom returns 0 for a date it cannot parse, so such a row reads "就是今天".
            long days = daysFrom(date);
            String tail;
            // Positive counts read as days left, 0 as today, and negatives as days passed shown
            // without the sign, so -3 reads "过了 3 天".
            if (days > 0) tail = "还有 " + days + " 天";
            else if (days == 0) tail = "就是今天";
            else tail = "过了 " + (-days) + " 天";

            Button row = new Button(this);
            row.setText(name + "，" + tail);
            row.setTextSize(18);
            row.setAllCaps(false);
            row.setContentDescription(name + "，" + tail);
            // 长按：改/置顶/删
            // The listeners capture the items index from this render. Every change re-renders, so
            // the index matches the list the user sees. The pin state is read when the row is
            // long-pressed.
            row.setOnLongClickListener(v -> {
                // Each row passes its index to RowMenu.askPin, which receives the edit, pin and
                // delete actions and the current pin state.
                RowMenu.askPin(this, name, "这个日子要删掉吗",
                        items.get(i).startsWith("!"),
                        () -> startEdit(i), () -> togglePin(i),
                        () -> {
                            // 删之前再确认一遍行号还在
                            if (i < items.size()) {
                                // Removing a line shifts later indices down by one, so editIdx is
                                // corrected before the rows are rebuilt with fresh indices.
                                items.remove(i);
                                fixEditAfterDelete(i);
                                save();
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
        // Input is trimmed; an empty name is replaced by the date further down.
        String name = nameIn.getText() == null ? "" : nameIn.getText().toString().trim();
        String date = dateIn.getText() == null ? "" : dateIn.getText().toString().trim();
        Calendar c = parseDate(date);
        if (c == null) {
            Toast.makeText(this, "日期不对，写 2026-12-25 这样",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The date is stored in one fixed format whatever the user typed: "2026/1/5" is stored as
        // "2026-01-05".
        String d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
        if (name.isEmpty()) name = d;
        // 在编辑就改原行（保留置顶！），否则添加新的
        if (editIdx >= 0 && editIdx < items.size()) {
            // An edit keeps the line's "!" prefix, so changing a pinned date leaves it pinned.
            boolean wasPin = items.get(editIdx).startsWith("!");
            items.set(editIdx, (wasPin ? "!" : "") + name + "|" + d);
            // resetForm clears editIdx first, so the next press adds a new line rather than
            // overwriting this one.
            resetForm();
            save();
            render();
            Toast.makeText(this, "改好了", Toast.LENGTH_SHORT).show();
            return;
        }
        // New lines go to the end, so they appear last among the unpinned rows.
        items.add(name + "|" + d);
        save();
        nameIn.setText("");
        dateIn.setText("");
        render();
        Toast.makeText(this, "加上了", Toast.LENGTH_SHORT).show();
    }

    /** 解析日期；失败返回 null */
    private Calendar parseDate(String s) {
        // 常见分隔都换成 -，再按几种格式依次试
        String t = s.replace("/", "-").replace(".", "-")
                .replace("年", "-").replace("月", "-").replace("日", "");
        // The formats are tried in order and the first that parses wins; "20261225" fails the
        // first two and matches the third.
        String[] fmt = {"yyyy-MM-dd", "yyyy-M-d", "yyyyMMdd"};
        for (String f : fmt) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.CHINA);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into another date.
                sdf.setLenient(false);
                Calendar c = Calendar.getInstance();
                c.setTime(sdf.parse(t));
                return c;
            } catch (Exception ignore) {}
        }
        return null;
    }

    /** 到 date 还有几天；过了就是负数，今天是 0 */
    private long daysFrom(String date) {
        Calendar target = parseDate(date);
        // An unparsable date counts as 0 days, the same as today.
        if (target == null) return 0;
        Calendar today = Calendar.getInstance();
        // 都清到当天零点再算
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        target.set(Calendar.HOUR_OF_DAY, 0);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        long diff = target.getTimeInMillis() - today.getTimeInMillis();
        // Both times are at midnight, so this is a whole-day count. For example, 172,800,000 ms /
        // 86,400,000 = 2 days. Past dates come out negative. Rounding keeps a 23- or 25-hour
        // daylight-saving day a whole day.
        return Math.round(diff / (24.0 * 3600 * 1000));
    }

    /** 进入编辑模式：把这条填回表单，再点同一个添加按钮就会改它 */
    private void startEdit(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String raw = items.get(idx);
        // The name and date are split at the last "|", the same way render splits them, so a name
        // containing "|" survives editing.
        String line = raw.startsWith("!") ? raw.substring(1) : raw;
        String name = line.contains("|") ? line.substring(0, line.lastIndexOf('|')) : line;
        String date = line.contains("|") ? line.substring(line.lastIndexOf('|') + 1) : "";
        // From here on, addItem replaces items[idx] until resetForm or the deletion of this line
        // clears editIdx.
        editIdx = idx;
        nameIn.setText(name);
        dateIn.setText(date);
        // Puts the cursor at the end of the name.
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
    }

    /** 删过行后，别让编辑位置指向旧行 */
    private void fixEditAfterDelete(int gone) {
        // If the deleted line is the one being edited, the form resets; if it sat above it,
        // editIdx moves up, so editing index 3 after deleting index 1 continues at 2.
        if (gone == editIdx) resetForm();
        else if (gone < editIdx) editIdx--;
    }

    /** 切置顶："!" 前缀切换 */
    private void togglePin(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        String line = items.get(idx);
        // Adds or removes the "!" prefix: "生日|2026-12-25" becomes "!生日|2026-12-25" and back.
        items.set(idx, line.startsWith("!") ? line.substring(1) : "!" + line);
        save();
        render();
        // line still holds the value from before the toggle, so a leading "!" means the line was
        // just unpinned.
        Toast.makeText(this, line.startsWith("!") ? "取消置顶了" : "置顶了",
                Toast.LENGTH_SHORT).show();
    }
}
