/*
 * Keeps a list of named web addresses and opens a tapped one in another app through an ACTION_VIEW
 * intent. The list is stored as one newline-joined string in the private preferences file "links"
 * under key "items". Each entry is "name|url", with a leading "!" when pinned. load parses the
 * string into items; every change edits items, then save writes it back and render rebuilds the
 * buttons. The same fields and button serve both adding and editing, and editIdx says which mode
 * is active, so deletes must keep it in step with items.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

// 网址收藏: 名字 + 链接, 一点就在浏览器打开.
public class LinksActivity extends Activity {
    /** An address that already names a scheme ("https://", "ftp://" …) is kept as it is. */
    private static final String HAS_SCHEME = "^[a-zA-Z][a-zA-Z0-9+.-]*://.*";
    private EditText nameIn, urlIn;
    private LinearLayout list;
    private Button addBtn;
    private int editIdx = -1; // >=0 正在修改, -1 新加
    /**
     * Entries in their stored order. editIdx and the row callbacks hold indexes into this list,
     * not screen positions.
     */
    private final List<String> items = new ArrayList<>();

    // 第二次回前台才重载: 第一次 onResume 时 onCreate 刚载过
    private boolean resumedOnce = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }
        // Re-reads the stored string and redraws the list; any exception thrown on the way is
        // dropped.
        try {
            load();
        }
        catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // When enter returns false, onCreate returns before any view or field is set up, so
        // nothing is shown or loaded.
        if (!SafeLock.enter(this, "links")) return;
        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "网址收藏", this::finish));
        nameIn = new EditText(this);
        nameIn.setHint("名字，比如 争渡");
        nameIn.setTextSize(18);
        nameIn.setSingleLine(true);
        nameIn.setContentDescription("名字，比如 争渡");
        root.addView(nameIn, lp());
        urlIn = new EditText(this);
        urlIn.setHint("网址，比如 www.zd.hk");
        urlIn.setTextSize(18);
        urlIn.setSingleLine(true);
        urlIn.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI);
        urlIn.setContentDescription("网址，比如 www.zd.hk");
        root.addView(urlIn, lp());
        addBtn = new Button(this);
        addBtn.setText("添加");
        addBtn.setTextSize(20);
        addBtn.setAllCaps(false);
        addBtn.setContentDescription("添加");
        addBtn.setOnClickListener(v -> addItem());
        root.addView(addBtn, lp());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams slp = lp();
        // Zero height with weight 1 lets the scroll view take whatever space the fields and button
        // leave.
        slp.height = 0;
        slp.weight = 1;
        root.addView(sv, slp);
        setContentView(root);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        load();
        Ui.focus(nameIn);
    }

    private LinearLayout.LayoutParams lp() {
        // 新行夹一点上边距
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 8);
        return p;
    }

    private void load() {
        items.clear();
        String s = getSharedPreferences("links", MODE_PRIVATE).getString("items", "");
        // Blank lines are skipped and each entry is trimmed; the "!" pin prefix stays part of the
        // stored text.
        if (s != null && !s.isEmpty()) for (String x : s.split("\n")) if (!x.trim().isEmpty()) items.add(x.trim());
        render();
    }

    private void save() {
        // Entries are joined with the same newline that load splits on; apply writes in the
        // background.
        getSharedPreferences("links", MODE_PRIVATE).edit().putString("items", String.join("\n", items)).apply();
    }

    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            TextView t = Ui.label(this, "还没存网址", 16, Ui.SUB, false);
            // 可聚焦, 让读屏能读到空列表提示
            t.setFocusable(true);
            list.addView(t);
            return;
        }
        // 置顶的浮到最前面显示, 其余按原顺序
        List<Integer> order = new ArrayList<>();
        // Two passes put pinned indexes first, then the rest, each in stored order. For items a,
        // !b, c the order is 1, 0, 2, shown as b, a, c.
        for (int i = 0; i < items.size(); i++) if (items.get(i).startsWith("!")) order.add(i);
        for (int i = 0; i < items.size(); i++) if (!items.get(i).startsWith("!")) order.add(i);
        for (int oi = 0; oi < order.size(); oi++) {
            int i = order.get(oi);
            String line = items.get(i);
            boolean pinned = line.startsWith("!");
            if (pinned) line = line.substring(1);
            String name = line.contains("|") ? line.substring(0, line.indexOf('|')) : line;
            // Text after the first '|' is the address. An entry with no '|' shows its whole text
            // as the name and gets an empty address.
            String url = line.contains("|") ? line.substring(line.indexOf('|') + 1) : "";
            Button b = new Button(this);
            b.setText(name); // 只显示名字, 不显示网址
            b.setTextSize(18);
            b.setAllCaps(false);
            b.setOnClickListener(v -> open(name, url));
            b.setOnLongClickListener(v -> {
                // i is this row's index into items. Every change re-renders, so it still matches
                // the entry. Pinned state is read at press time, not when the row was built. The
                // callbacks passed are edit, toggle pin and delete; delete checks the size before
                // removing.
                RowMenu.askPin(this, name, "这条要删掉吗", items.get(i).startsWith("!"), () -> startEdit(i), () -> togglePin(i), () -> {
                    if (i < items.size()) {
                        items.remove(i);
                        fixEditAfterDelete(i);
                        save();
                        render();
                        Toast.makeText(this, "删了", 0).show();
                    }
                });
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 56));
            lp.topMargin = Ui.dp(this, 8);
            list.addView(b, lp);
        }
    }

    private void open(String name, String url) {
        String u = url.trim();
        if (!u.matches(HAS_SCHEME)) u = "https://" + u;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        }
        catch (Exception e) {
            Toast.makeText(this, "没有能打开这个网址的应用", 0).show();
        }
    }

    private void addItem() {
        String name = nameIn.getText() == null ? "" : nameIn.getText().toString().trim();
        String url = urlIn.getText() == null ? "" : urlIn.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "网址填上", 0).show();
            return;
        }
        // Same scheme rule as open, so stored addresses already carry a scheme, and a blank name
        // falls back to this full address.
        if (!url.matches(HAS_SCHEME)) url = "https://" + url;
        if (name.isEmpty()) name = url;
        // Overwrites only while editIdx points inside items; otherwise the input is appended as a
        // new unpinned entry.
        if (editIdx >= 0 && editIdx < items.size()) {
            // 修改这条: 保留它的置顶标记
            boolean wasPin = items.get(editIdx).startsWith("!");
            items.set(editIdx, (wasPin ? "!" : "") + name + "|" + url);
            resetForm();
            save();
            render();
            Toast.makeText(this, "改好了", 0).show();
            return;
        }
        items.add(name + "|" + url);
        save();
        nameIn.setText("");
        urlIn.setText("");
        render();
        Toast.makeText(this, "加上了", 0).show();
    }

    private void startEdit(int i) {
        if (i < 0 || i >= items.size()) return;
        String line = items.get(i);
        if (line.startsWith("!")) line = line.substring(1);
        String name = line.contains("|") ? line.substring(0, line.indexOf('|')) : line;
        String url = line.contains("|") ? line.substring(line.indexOf('|') + 1) : "";
        // Setting editIdx switches addItem into overwrite mode until resetForm sets it back to -1.
        editIdx = i;
        nameIn.setText(name);
        urlIn.setText(url);
        // 光标移到名字末尾
        nameIn.setSelection(nameIn.getText().length());
        addBtn.setText("保存这条");
        addBtn.setContentDescription("保存这条");
        Toast.makeText(this, "改吧，改完保存这条", 0).show();
        nameIn.requestFocus();
    }

    private void resetForm() {
        editIdx = -1;
        addBtn.setText("添加");
        addBtn.setContentDescription("添加");
        nameIn.setText("");
        urlIn.setText("");
    }

    // 删了一条后修正编辑索引: 删的就是正改的那条, 清空回添加; 删的在它前面, 索引往前挪
    private void fixEditAfterDelete(int idx) {
        // Example: while editing entry 3, deleting entry 1 moves editIdx to 2, and deleting entry
        // 5 leaves it unchanged.
        if (idx == editIdx) resetForm();
        else if (idx < editIdx) editIdx--;
    }

    private void togglePin(int i) {
        if (i < 0 || i >= items.size()) return;
        String line = items.get(i);
        items.set(i, line.startsWith("!") ? line.substring(1) : "!" + line);
        save();
        render();
        // line still holds the value from before the toggle, so a previously pinned entry reports
        // that pinning was removed.
        Toast.makeText(this, line.startsWith("!") ? "取消置顶了" : "置顶了", 0).show();
    }
}
