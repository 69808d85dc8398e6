/*
 * Shows today's check-in items from a Store and lets the user add an item, tap a row to toggle
 * today's check, or long-press a row to delete it. A switch turns the weekly and monthly stat
 * notifications on and off through StatNotify. Every change goes to the store first and then calls
 * render, which rebuilds the summary and the whole list from the store for the current date. The
 * screen keeps no task state of its own beyond the widgets. The day key is today's yyyy-MM-dd
 * string, computed again on each add and each render.
 */
package com.elvaria.daka;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaria.universe.SafeLock;
import com.elvaria.universe.Ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 每日打卡：今天的项目点一下打卡/取消，能加能删，显示完成数和连续天数。 */
public class MainActivity extends Activity {
    private Store store;
    private EditText titleIn;
    private TextView summary;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When SafeLock.enter returns false, onCreate stops here, before the store or any view is
        // built.
        if (!SafeLock.enter(this, "daka")) return;
        store = new Store(this);

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "每日打卡", this::finish));

        summary = Ui.label(this, "", 18, Ui.TEXT, true);
        // Making the summary focusable gives it its own focus stop, so a screen reader can land on
        // the counts.
        summary.setFocusable(true);
        root.addView(summary, lp());

        titleIn = new EditText(this);
        titleIn.setHint("新的打卡项目，比如 喝水");
        titleIn.setTextSize(18);
        titleIn.setSingleLine(true);
        titleIn.setTextColor(Ui.TEXT);
        titleIn.setHintTextColor(Ui.SUB);
        titleIn.setContentDescription("新的打卡项目，比如 喝水");
        root.addView(titleIn, lp());

        Button add = new Button(this);
        add.setText("添加");
        add.setTextSize(20);
        add.setAllCaps(false);
        add.setTextColor(Ui.TEXT);
        add.setBackground(Ui.round(this, Ui.CARD, 12));
        add.setContentDescription("添加");
        add.setOnClickListener(v -> addTask());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        alp.topMargin = Ui.dp(this, 10);
        root.addView(add, alp);

        // 每周/每月统计通知开关
        Switch stat = new Switch(this);
        stat.setText("每周、每月打卡统计通知");
        stat.setTextSize(16);
        stat.setTextColor(Ui.TEXT);
        stat.setChecked(StatNotify.isEnabled(this));
        stat.setOnCheckedChangeListener((v, on) -> {
            StatNotify.setEnabled(this, on);
            Toast.makeText(this, on ? "统计通知开了" : "统计通知关了", Toast.LENGTH_SHORT).show();
        });
        root.addView(stat, lp());

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        setContentView(root);
        // Keeps the keyboard down when the screen opens, even though titleIn is an editable field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        render();
        Ui.focus(summary);
    }

    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 10);
        return p;
    }

    private static String today() {
        // Locale.US keeps the digits ASCII, so the same day always gives the same key string to
        // pass to the store.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void addTask() {
        // The title is trimmed. A blank or whitespace-only entry gets a toast, and nothing is
        // stored.
        String t = titleIn.getText() == null ? "" : titleIn.getText().toString().trim();
        if (t.isEmpty()) { Toast.makeText(this, "写个项目名", Toast.LENGTH_SHORT).show(); return; }
        store.add(t, today());
        titleIn.setText("");
        render();
        Toast.makeText(this, "加上了", Toast.LENGTH_SHORT).show();
    }

    private void render() {
        // day is read once, so the summary, every row and each click handler from this pass use
        // the same date, even if midnight passes while the screen stays open.
        String day = today();
        List<Task> ts = store.tasksFor(day);
        // For example, two of five items checked and a three-day streak reads as 今天打了 2/5 项，连续 3
        // 天.
        summary.setText("今天打了 " + store.doneCount(day) + "/" + ts.size() + " 项，连续 " + store.streak(day) + " 天");
        // All rows are removed and rebuilt on each call, which is why every handler below ends by
        // calling render.
        list.removeAllViews();
        if (ts.isEmpty()) {
            TextView empty = Ui.label(this, "还没有打卡项目", 16, Ui.SUB, false);
            empty.setFocusable(true);
            list.addView(empty);
            return;
        }
        for (Task t : ts) {
            // done is read at render time. The click handler's toast uses this earlier value, so
            // tapping a checked row unchecks it and reports 取消了.
            boolean done = store.isDone(day, t.id);
            String line = t.title + (done ? "，今天打过了" : "，今天还没打");
            Button row = new Button(this);
            row.setText((done ? "✓ " : "") + line);
            row.setTextSize(18);
            row.setAllCaps(false);
            row.setTextColor(Ui.TEXT);
            row.setBackground(Ui.round(this, Ui.CARD, 12));
            // The content description leaves out the check mark but carries the same state in
            // words for screen readers.
            row.setContentDescription(line);
            // 点一下打卡，再点取消
            row.setOnClickListener(v -> {
                store.toggle(day, t.id);
                render();
                Toast.makeText(this, done ? "取消了" : "打卡了", Toast.LENGTH_SHORT).show();
            });
            // The long press asks before deleting, and returning true consumes it so the click
            // toggle does not also fire.
            row.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle(t.title).setMessage("这个项目和它的打卡记录要删掉吗")
                        .setPositiveButton("删掉", (d, w) -> {
                            // The item is removed by id, then the list is rebuilt without its row.
                            store.remove(t.id);
                            render();
                            Toast.makeText(this, "删了", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("留下", null).show();
                return true;
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
            p.topMargin = Ui.dp(this, 8);
            list.addView(row, p);
        }
    }
}
