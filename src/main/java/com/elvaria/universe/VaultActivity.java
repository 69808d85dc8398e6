/*
 * Stores and shows a list of named account and password entries, kept as one JSON array string in
 * private shared preferences; the account and password go through Secret.enc before saving and
 * Secret.dec when shown or edited. Every change reads the array afresh, edits it, writes it back
 * and calls render, which rebuilds the whole list, so an entry is known only by its current array
 * position. The same form both adds entries and, after startEdit sets editIdx and the original
 * stored strings, rewrites an existing one; resetForm returns it to add mode. Copied values are
 * wiped from the clipboard after 30 seconds if still unchanged.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaria.zdcheck.Secret;

import org.json.JSONArray;
import org.json.JSONObject;

/** 密码箱：粗放管理，搜索 + 列表 + 复制 */
public class VaultActivity extends Activity {
    /**
     * Preference file name and the key of the single string that holds the whole JSON array; each
     * element has t (name), c (category), u and p (stored account and password) and an optional
     * boolean pin.
     */
    private static final String SP = "vault", KEY = "items";
    private LinearLayout list;
    private EditText nameIn, userIn, passIn, catIn, searchIn;
    private Button addBtn;
    private String query = "";      // 当前搜索词
    private int editIdx = -1;       // 正在改哪一条（-1 = 新增模式）
    private String originU = null, originP = null; // 原密文，输入框没改就保留
    // 复制进粘贴板后，短时间没被替换就自动抹掉——复制完没贴走不会一直躺着
    private final android.os.Handler clipHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Skin.load(this);
        // If SafeLock.enter returns false, onCreate stops before any view is built, so the fields
        // stay null and no content view is set.
        if (!SafeLock.enter(this, "vault")) return;
        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "密码箱", () -> finish()));

        searchIn = input("搜名字或分类"); searchIn.setSingleLine(true);
        searchIn.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            // Every keystroke trims the text and rebuilds the list; a null Editable counts as an
            // empty query, which shows every entry.
            public void afterTextChanged(Editable e) { query = e == null ? "" : e.toString().trim(); render(); }
        });
        root.addView(searchIn, lp());

        nameIn = input("叫什么，比如 银行"); userIn = input("账号"); passIn = input("密码");
        catIn = input("分类，可以不填，比如 银行");
        root.addView(nameIn, lp());
        root.addView(userIn, lp());
        root.addView(passIn, lp());
        root.addView(catIn, lp());
        Button add = new Button(this); addBtn = add;
        add.setText("存进去"); add.setTextSize(20); add.setAllCaps(false); add.setTextColor(Ui.TEXT);
        add.setBackground(Ui.round(this, Ui.CARD, 12));
        add.setContentDescription("存进去");
        // 加和改都走这颗键
        add.setOnClickListener(v -> addItem());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        alp.topMargin = Ui.dp(this, 10); root.addView(add, alp);

        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this); sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view take whatever height the search box, form
        // and button leave.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, 0, 1); llp.topMargin = Ui.dp(this, 12);
        root.addView(sv, llp);
        setContentView(root);
        // 打开时软键盘先收着
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        render();
        Ui.focus(nameIn);
    }
    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 10); return p;
    }
    private EditText input(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(18); e.setSingleLine(true);
        e.setTextColor(Ui.TEXT); e.setHintTextColor(Ui.SUB);
        e.setContentDescription(hint);
        e.setBackground(Ui.round(this, Ui.CARD, 12));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        return e;
    }
    /**
     * A missing or unparsable stored value yields an empty array instead of an error, so a damaged
     * store shows as an empty vault and the next write replaces it.
     */
    private JSONArray read() { try { return new JSONArray(getSharedPreferences(SP, MODE_PRIVATE).getString(KEY, "[]")); } catch (Exception e) { return new JSONArray(); } }
    /**
     * apply writes to disk in the background, but shared preferences update their in-memory copy
     * at once, so the read in the following render already sees the change.
     */
    private void write(JSONArray a) { getSharedPreferences(SP, MODE_PRIVATE).edit().putString(KEY, a.toString()).apply(); }

    /** 列表 = 名字按钮：置顶条目靠前，搜索词过滤 */
    private void render() {
        list.removeAllViews();
        JSONArray a = read();
        // An empty store shows one focusable label, so a screen reader can reach it, and adds no
        // rows.
        if (a.length() == 0) { TextView e = Ui.label(this, "还没存东西", 16, Ui.SUB, false); e.setFocusable(true); list.addView(e); return; }
        // 先筛出命中索引，再让置顶条目排前面
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // The filter is a case-sensitive substring match on name or category; elements that are
        // not JSON objects are skipped and never shown.
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            if (!query.isEmpty()) {
                String t = o.optString("t", ""), c = o.optString("c", "");
                if (!t.contains(query) && !c.contains(query)) continue;
            }
            ids.add(i);
        }
        if (ids.isEmpty()) { TextView e = Ui.label(this, query.isEmpty() ? "还没存东西" : "没找着“" + query + "”", 16, Ui.SUB, false); e.setFocusable(true); list.addView(e); return; }
        // The split keeps array order inside each group, so for items A, B (pinned), C the list
        // shows B, A, C.
        java.util.List<Integer> pins = new java.util.ArrayList<>(), norm = new java.util.ArrayList<>();
        for (int i : ids) { JSONObject o = a.optJSONObject(i); if (o != null && o.optBoolean("pin")) pins.add(i); else norm.add(i); }
        ids = new java.util.ArrayList<>(pins); ids.addAll(norm);

        for (int k : ids) {
            // Each row captures its array position; this stays valid because every change that
            // shifts positions ends in a fresh render.
            final int idx = k;
            JSONObject o = a.optJSONObject(idx); if (o == null) continue;
            String name = o.optString("t", ""), cat = o.optString("c", "");
            String show = cat.isEmpty() ? name : name + "，" + cat;
            Button row = new Button(this); row.setText(show); row.setTextSize(18); row.setAllCaps(false);
            row.setTextColor(Ui.TEXT); row.setBackground(Ui.round(this, Ui.CARD, 12));
            row.setOnClickListener(v -> showItem(idx));
            // Long press offers edit, pin toggle and delete; the fourth choice, cancel, matches no
            // branch and only closes the dialog. The pin label comes from the object as read by
            // this render.
            row.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle(name)
                    .setItems(new String[]{"改这条", o.optBoolean("pin") ? "取消置顶" : "置顶", "删掉", "取消"}, (d, which) -> {
                        if (which == 0) startEdit(idx);
                        else if (which == 1) togglePin(idx);
                        else if (which == 2) {
                            // Delete rebuilds from a fresh read, copying every element except
                            // position idx, so later elements move down by one; fixEditAfterDelete
                            // runs before render so the edit pointer follows its entry.
                            JSONArray now = read(); JSONArray next = new JSONArray();
                            for (int i = 0; i < now.length(); i++) if (i != idx) next.put(now.opt(i));
                            write(next); fixEditAfterDelete(idx); render(); Toast.makeText(this, "删了", 0).show();
                        }
                    }).show();
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 58));
            lp.topMargin = Ui.dp(this, 10); list.addView(row, lp);
        }
    }

    private void showItem(int idx) {
        // Re-reads the store, so a position that no longer exists returns without showing
        // anything.
        JSONArray a = read(); JSONObject o = a.optJSONObject(idx); if (o == null) return;
        String name = o.optString("t", "");
        String uRaw = o.optString("u", ""), pRaw = o.optString("p", "");
        Secret.upgradeAll(this);
        // A non-empty stored value whose decoded result is empty is treated as undecodable; an
        // empty stored value just shows as empty text.
        String uDec = Secret.dec(uRaw), pDec = Secret.dec(pRaw);
        // 解不开就老老实实说，不把乱码当密码贴出去
        String user = uRaw.isEmpty() || !uDec.isEmpty() ? uDec : "（解不开，可能是别的手机上存的）";
        String pass = pRaw.isEmpty() || !pDec.isEmpty() ? pDec : "（解不开，可能是别的手机上存的）";
        // 用可聚焦的只读文本显示内容
        TextView t = Ui.label(this, "账号 " + user + "\n密码 " + pass, 18, Ui.TEXT, false);
        t.setFocusable(true); t.setTextIsSelectable(true); // 可聚焦才能被读屏逐字读出
        t.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 4));
        android.app.AlertDialog dlg = new AlertDialog.Builder(this).setTitle(name).setView(t)
            .setPositiveButton("复制密码", (d, which) -> {
                // Copying is refused only for an undecodable password; an empty password is still
                // copied as an empty string.
                if (!pRaw.isEmpty() && pDec.isEmpty()) Toast.makeText(this, "这条密码解不开，复制不了", 0).show();
                else copy(pass, "密码复制走了");
            })
            .setNeutralButton("复制账号", (d, which) -> {
                if (!uRaw.isEmpty() && uDec.isEmpty()) Toast.makeText(this, "这条账号解不开，复制不了", 0).show();
                else copy(user, "账号复制走了");
            })
            .setNegativeButton("关闭", null).create();
        // 弹出后焦点直接落到“复制密码”上
        dlg.setOnShowListener(d -> {
            // Focus is requested in the show listener because the dialog's buttons exist only once
            // it is shown; any failure just leaves the default focus.
            try { android.widget.Button bp = dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE); if (bp != null) bp.requestFocus(); } catch (Exception ignore) {}
        });
        dlg.show();
    }
    private void copy(String s, String tip) {
        android.content.ClipboardManager cm = getSystemService(android.content.ClipboardManager.class);
        if (cm != null) {
            cm.setPrimaryClip(android.content.ClipData.newPlainText("密码箱", s));
            Toast.makeText(this, tip, 0).show();
            // 30 秒后若剪贴板里仍是刚复制的，抹掉
            clipHandler.removeCallbacksAndMessages(null);
            // Pending clears from earlier copies were removed just before, so only the latest
            // copy's 30000 ms timer runs.
            clipHandler.postDelayed(() -> clearClipIfStill(cm, s), 30000);
        } else Toast.makeText(this, "剪贴板打不开", 0).show();
    }
    private void clearClipIfStill(android.content.ClipboardManager cm, String mine) {
        try {
            android.content.ClipData cur = cm.getPrimaryClip();
            if (cur == null || cur.getItemCount() == 0) return;
            CharSequence now = cur.getItemAt(0).coerceToText(this);
            // contentEquals compares the text, not the clip object, so the same text copied again
            // from elsewhere within 30 seconds is still wiped.
            if (now == null || !mine.contentEquals(now)) return; // 已被别的复制覆盖，不动
            // clearPrimaryClip exists from API 28; older systems get an empty plain-text clip in
            // its place.
            if (android.os.Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip();
            else cm.setPrimaryClip(android.content.ClipData.newPlainText("", ""));
        } catch (Exception ignore) {}
    }

    private void addItem() {
        String name = nameIn.getText() == null ? "" : nameIn.getText().toString().trim();
        String user = userIn.getText() == null ? "" : userIn.getText().toString().trim();
        String pass = passIn.getText() == null ? "" : passIn.getText().toString().trim();
        String cat  = catIn.getText()  == null ? "" : catIn.getText().toString().trim();
        if (name.isEmpty()) { Toast.makeText(this, "名字得填", 0).show(); return; }
        boolean keepPass = editIdx >= 0 && originP != null; // 改模式下密码框空 = 不改密码
        // In add mode, or when no original was recorded, an empty password is rejected; an empty
        // account is always accepted.
        if (pass.isEmpty() && !keepPass) { Toast.makeText(this, "密码得填", 0).show(); return; }
        JSONArray a = read();
        // Edit mode applies only while editIdx points inside the current array at a JSON object;
        // otherwise the form is saved as a new entry.
        if (editIdx >= 0 && editIdx < a.length()) {
            JSONObject o = a.optJSONObject(editIdx);
            if (o != null) {
                try {
                    o.put("t", name);
                    o.put("c", cat);
                    // 输入框空着的字段就原样保留原密文
                    o.put("u", user.isEmpty() && originU != null && !originU.isEmpty() ? originU : Secret.enc(user));
                    // Each secret keeps its original stored string only when its box is empty and
                    // that original is non-empty; otherwise the box text, even empty, goes through
                    // Secret.enc. So clearing the account box of an entry that had an account
                    // keeps the old account.
                    o.put("p", pass.isEmpty() && originP != null && !originP.isEmpty() ? originP : Secret.enc(pass));
                } catch (Exception ignore) {}
                // The pin flag survives because the existing object is changed in place rather
                // than replaced.
                write(a); resetForm(); render();
                Toast.makeText(this, "改好了", 0).show(); return;
            }
        }
        JSONObject o = new JSONObject();
        try {
            o.put("t", name); o.put("c", cat);
            o.put("u", Secret.enc(user)); o.put("p", Secret.enc(pass)); // 账号密码加密后再存
        } catch (Exception ignore) {}
        // New entries go to the end of the array with no pin flag, so they list after every pinned
        // entry.
        a.put(o); write(a);
        nameIn.setText(""); userIn.setText(""); passIn.setText(""); catIn.setText("");
        render(); Toast.makeText(this, "存好了", 0).show();
    }

    /** 改这条：把这条的名字/账号/密码/分类灌进输入框 */
    private void startEdit(int idx) {
        JSONArray a = read(); JSONObject o = a.optJSONObject(idx); if (o == null) return;
        String name = o.optString("t", "");
        Secret.upgradeAll(this);
        String user = Secret.dec(o.optString("u", "")), pass = Secret.dec(o.optString("p", ""));
        // Keeping the raw stored strings lets addItem write them back unchanged when the matching
        // box is left empty.
        editIdx = idx; originU = o.optString("u", ""); originP = o.optString("p", ""); // 密文原样留底，没改的字段就用它
        nameIn.setText(name); userIn.setText(user); passIn.setText(pass); catIn.setText(o.optString("c", ""));
        nameIn.setSelection(nameIn.getText().length());
        addBtn.setText("保存这条"); addBtn.setContentDescription("保存这条");
        // Only the account is checked here; an entry whose password alone cannot be decoded still
        // gets the normal prompt.
        if (user.isEmpty() && !o.optString("u","").isEmpty()) // 有密文但解出空 = 解不开，提醒重填
            Toast.makeText(this, "账号密码解不开了，下面重填一遍吧", 1).show();
        else Toast.makeText(this, "改吧，改完保存这条", 0).show();
        nameIn.requestFocus();
    }
    /**
     * The only place that sets editIdx back to -1; it runs after an edit is saved and when the
     * entry being edited is deleted.
     */
    private void resetForm() { editIdx = -1; originU = null; originP = null; addBtn.setText("存进去"); addBtn.setContentDescription("存进去"); nameIn.setText(""); userIn.setText(""); passIn.setText(""); catIn.setText(""); }
    /** 删了条之后保住“正在改谁”的指针——编辑中删别条会让索引错位覆写到另一条 */
    private void fixEditAfterDelete(int gone) {
        // Example: while editing position 3, deleting position 1 moves that entry to position 2,
        // so editIdx becomes 2; deleting position 5 leaves it at 3.
        if (gone == editIdx) resetForm();       // 删的就是正在改的
        else if (gone < editIdx) editIdx--;     // 前面少一条，指针跟着退
    }
    private void togglePin(int idx) {
        JSONArray now = read(); JSONObject o = now.optJSONObject(idx); if (o == null) return;
        // The new flag is the negation of the stored one, with a missing flag counting as false,
        // so the first toggle sets pin to true.
        try { o.put("pin", !o.optBoolean("pin")); write(now); } catch (Exception ignore) {}
        // The toast reads the object just updated, so it reports the state that was written.
        render(); Toast.makeText(this, o.optBoolean("pin") ? "置顶了" : "取消置顶了", 0).show();
    }
}
