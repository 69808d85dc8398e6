/*
 * Builds the app's home screen in code and opens each tool by id, checking the tool's lock first.
 * On launch it runs a set of startup jobs: crash capture, orphan cleanup, a background data
 * upgrade, re-arming reminders and alarms, a throttled auto backup and a delayed permission
 * walkthrough. showHome rebuilds the whole view whenever order, lock state, skin or tab changes,
 * and fillList fills the scroll list from the saved order or the favourites, filtered by a
 * debounced search. The preferences file "universe" holds order, favourites, backup settings and
 * the skip flag. The "More" dialog leads to the lock, backup-password, backup and restore flows.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaria.daka.StatNotify;
import com.elvaria.zdcheck.Secret;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 「量子魔方」首页，各工具的总入口。
 *
 * 两个页签：「工具」是全部功能，「收藏」是你挑出来的那几个。工具页长按可调顺序，
 * 两页长按都能上锁解锁、加减收藏。顶部「更多」收着安全锁、备份、背景、更新、关于。
 */
public class MainActivity extends Activity {
    /** 各工具的身份和名称，上下顺序就是默认顺序。 */
    private static final String[] ALL_ID = {
            "timer", "daka", "notes", "type", "zd",
            "countdown", "med", "birthday", "links", "units", "vault", "qr", "expire", "sleep",
            "zip", "capsule", "compass"};
    /**
     * Names pair with ALL_ID by index, and ALL_DESC does the same. A new tool must go in at the
     * same position in all three arrays, or names and descriptions shift onto the wrong ids. Each
     * array holds 17 entries.
     */
    private static final String[] ALL_NAME = {
            "时光计时", "每日打卡", "时光笔记", "打字小练", "争渡打卡",
            "日期倒数", "到点提醒", "生日提醒", "网址收藏", "单位换算", "密码箱",
            "二维码生成", "到期备忘", "睡眠记录", "压缩解压",
            "时光胶囊", "指南针"};
    /** 常用项。 */
    private static final String[] COMMON_ID = {"timer", "daka", "notes", "type", "zd", "med"};

    /**
     * Key in sp for the Tools-tab order, stored as a JSON array string of ids.
     */
    private static final String K_ORDER = "order";
    private static final int REQ_RESTORE = 5101;

    /**
     * Opened first in onCreate, because autoBackup, showHome and the delayed startPermFlow all
     * read it. It holds the order, "fav", "auto_backup_on", "auto_backup_at" and "perm_skip_all".
     */
    private SharedPreferences sp;
    /** 退回键是否按首页处理：两下退出。 */
    private boolean inHome = true;
    /** 输入搜索时防抖用的延迟任务，每输一个字先撤上一个。 */
    private Runnable searchTask;
    /**
     * Updated on every keystroke and kept across showHome rebuilds. The new search box is
     * prefilled from it, so reordering or locking a row does not wipe the search.
     */
    private String lastQuery = "";
    /**
     * Main-looper handler that runs the debounced search task, so fillList always runs on the UI
     * thread.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Trimmed query of the last fillList run. Unlike lastQuery, it only changes when a fill
     * actually happens. Tab switches and favourite toggles refill with it.
     */
    private String curQuery = "";
    /** 0=工具 全部功能，1=收藏 你挑出来的那几个。 */
    private int tab = 0;
    private Button tabTools;
    private Button tabFav;
    /**
     * Points at the list of the latest showHome build and is replaced on each rebuild. Tab and
     * favourite callbacks therefore refill the list that is on screen.
     */
    private LinearLayout mainList;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Most startup steps are wrapped one by one with their exceptions swallowed, so a failing
        // step does not stop the ones after it.
        try { CrashBox.install(this); } catch (Exception e) {}
        // 清一遍残留的孤儿文件。
        try { OrphanClean.run(this); } catch (Exception e) {}
        sp = getSharedPreferences("universe", Context.MODE_PRIVATE);
        // Flag 0 clears any system UI visibility flags on the decor view, giving default system
        // bars.
        try { getWindow().getDecorView().setSystemUiVisibility(0); } catch (Exception e) {}
        // Creates the shared-storage folder before the first backup can run in autoBackup below.
        ensureCubeDir();
        // Only posts the walkthrough 700 ms ahead, so showHome below has set the content view
        // before the first permission dialog appears.
        askPerms();
        // 后台把旧数据升级成新的加密存法。
        new Thread(() -> { try { Secret.upgradeAll(this); } catch (Exception e) {} }).start();
        // Reminders are re-registered on every launch from stored data, so they come back even if
        // their alarms were dropped.
        rescheduleMeds();
        // 重排生日、到期、胶囊的提醒。
        BirthdayActivity.scheduleAll(this);
        try { ExpireActivity.scheduleAll(this); } catch (Exception e) {}
        try { CapsuleActivity.rescheduleAll(this); } catch (Exception e) {}
        // 计时器补挂闹钟。
        try { TimerDoneReceiver.rearm(this); } catch (Exception e) {}
        // 排统计通知。
        try { StatNotify.schedule(this); } catch (Exception e) {}
        // 启动即备份：开着且距上次满 24 小时才跑。
        autoBackup();
        // Builds and sets the home view. The install and shortcut handling that follows runs on
        // top of it.
        showHome();
        // 静默检查更新，清旧文件，失败全吞掉。
        try { Updater.checkQuiet(this); Updater.cleanOld(this); } catch (Exception e) {}
        // 带 install_update 进来：稍等首页绘完，再拉起安装。
        try {
            // A missing extra reads as false, so a normal launch skips the install step.
            if (getIntent() != null && getIntent().getBooleanExtra("install_update", false)) {
                // The 900 ms delay lets the home view draw before the installer screen is brought
                // up.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try { Updater.installPending(this); } catch (Exception e) {}
                }, 900);
            }
        } catch (Exception e) {}
        // 桌面快捷方式直达：走安全锁，锁着就先问。
        try {
            String sc = getIntent() == null ? null : getIntent().getStringExtra("shortcut");
            // Empty or missing shortcut ids are ignored and the plain home screen stays.
            if (sc != null && !sc.isEmpty()) {
                // Uses the same path as tapping a row, so a locked tool still asks for the
                // password. An unknown id falls to open's default, which just rebuilds home.
                openWithLock(sc);
            }
        } catch (Exception e) {}
    }

    /** 读出工具的显示顺序，工具页按它排，长按重排只改这里不动收藏页。没存过的项按 ALL_ID 原序补在后面。 */
    List<String> order() {
        // Example: stored ["zd","timer","zd","x"] gives zd, then timer, then the other 15 ids in
        // ALL_ID order. The second zd and the unknown x are dropped.
        List<String> out = new ArrayList<>();
        // Null means no order was ever saved, so the list is plain ALL_ID order.
        String raw = sp.getString(K_ORDER, null);
        if (raw != null) {
            try {
                // Unparseable JSON throws here and is swallowed. The list stays empty and the loop
                // below fills it in default order.
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i, "");
                    // Keeps only known ids, each once, so a removed tool or a repeated id cannot
                    // produce an extra row.
                    if (!id.isEmpty() && contains(id) && !out.contains(id)) out.add(id);
                }
            } catch (Exception e) { }
        }
        // Appends every id missing from the saved list in default order, so tools that were never
        // moved still show, at the end.
        for (String id : ALL_ID) if (!out.contains(id)) out.add(id);
        return out;
    }

    private boolean contains(String id) {
        for (String s : ALL_ID) if (s.equals(id)) return true;
        return false;
    }

    /**
     * Writes the full list. apply() also updates the in-memory prefs at once, so the showHome
     * right after reads the new order.
     */
    private void saveOrder(List<String> list) {
        JSONArray arr = new JSONArray();
        for (String s : list) arr.put(s);
        sp.edit().putString(K_ORDER, arr.toString()).apply();
    }

    /** 按身份取显示名。 */
    String nameOf(String id) {
        // Linear scan by index into the parallel ALL_NAME array.
        for (int i = 0; i < ALL_ID.length; i++) if (ALL_ID[i].equals(id)) return ALL_NAME[i];
        // An unknown id is shown as its own id.
        return id;
    }

    void showHome() {
        // Drops a pending search from the previous box so it does not run against the list being
        // discarded.
        if (searchTask != null) searchHandler.removeCallbacks(searchTask);
        LinearLayout root = Ui.root(this, 30);

        // 标题栏：左边大字标题，右边一个「更多」按钮收齐次级入口。
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView h = Ui.label(this, "量子魔方", 30, Ui.TEXT, true);
        titleBar.addView(h, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button more = new Button(this);
        more.setText("更多");
        more.setTextSize(15);
        more.setAllCaps(false);
        more.setTextColor(Ui.TEXT);
        more.setBackground(Ui.round(this, Ui.CARD, 10));
        more.setContentDescription("更多");
        more.setOnClickListener(v -> showMore());
        titleBar.addView(more, new LinearLayout.LayoutParams(Ui.dp(this, 78), Ui.dp(this, 44)));
        root.addView(titleBar);

        // 权限总览：缺什么写一行，点这行开始逐项开。
        String warn = permWarnText();
        // Adds the warning row only for a non-empty text. permWarnText returns empty while the
        // walkthrough is running.
        if (!warn.isEmpty()) {
            TextView w = Ui.label(this, warn, 15, 0xFFFFC857, false);
            w.setFocusable(true);
            w.setContentDescription(warn + "，去打开");
            w.setOnClickListener(v -> startPermFlow());
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
            wlp.topMargin = Ui.dp(this, 6);
            root.addView(w, wlp);
            permWarn = true;
        }

        // 搜索框：按名称和作用过滤。
        EditText search = new EditText(this);
        search.setHint("搜功能，名称或作用都行");
        search.setTextSize(16);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.SUB);
        search.setSingleLine(true);
        search.setBackground(Ui.round(this, Ui.CARD, 12));
        search.setContentDescription("搜索功能");
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Ui.dp(this, 12);
        // The text is set before the watcher is added, so restoring the query does not start a
        // debounced fill. The fill happens directly at fillList below.
        search.setText(lastQuery);
        root.addView(search, slp);

        // Fixed-height empty view that spaces the search box from the list.
        LinearLayout spacer = new LinearLayout(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, 18)));
        root.addView(spacer);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // First fill uses the restored query, so the filter survives the rebuild.
        fillList(list, lastQuery);

        // 搜索节流：输入停 260ms 才过滤一次，连打不空转。
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int o, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int o, int c, int a) { }
            @Override public void afterTextChanged(Editable e) {
                // Example: typing "计时 " and pausing gives exactly one fill, with "计时", 260 ms
                // after the last keystroke.
                String q = e == null ? "" : e.toString().trim();
                lastQuery = q;
                // Cancels the previous keystroke's task, so only the last keystroke within 260 ms
                // fills the list. On the first keystroke searchTask may be null, which
                // removeCallbacks accepts.
                searchHandler.removeCallbacks(searchTask);
                // The lambda captures this build's list and the query as it was at this keystroke.
                searchTask = () -> fillList(list, q);
                searchHandler.postDelayed(searchTask, 260);
            }
        });

        // Height 0 with weight 1 lets the scroll view take all the space between the search box
        // and the tab bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // 底部页签：工具 / 收藏。
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(-1, -2);
        navLp.topMargin = Ui.dp(this, 8);
        // tabButton reads tab when it builds the button, so after a rebuild the selected tab keeps
        // the accent colour.
        tabTools = tabButton("工具", 0);
        tabFav = tabButton("收藏", 1);
        nav.addView(tabTools, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        LinearLayout.LayoutParams fb = new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1);
        fb.leftMargin = Ui.dp(this, 10);
        nav.addView(tabFav, fb);
        root.addView(nav, navLp);
        setContentView(root);

        // 拿到导航栏高度再把底边预留出来，不让底部按钮压住它。
        root.post(() -> {
            // Runs from root.post, after the view is attached, when window insets are available.
            try {
                int bottom = 0;
                // API 30 and up read the navigation bar inset from the window. Older versions read
                // the system "navigation_bar_height" dimen, and a missing resource leaves 0.
                // Example: an inset of 48 px gives a bottom padding of dp(12) plus 48 px.
                if (Build.VERSION.SDK_INT >= 30) {
                    android.view.WindowInsets ins = root.getRootWindowInsets();
                    if (ins != null) bottom = ins.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom;
                } else {
                    int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    if (id > 0) bottom = getResources().getDimensionPixelSize(id);
                }
                root.setPadding(Ui.dp(this, 18), Ui.dp(this, 30),
                        Ui.dp(this, 18), Ui.dp(this, 12) + bottom);
            } catch (Exception e) {}
        });
        // Back on this screen means two presses exit, per onBackPressed.
        inHome = true;
        // Remembers the skin mode this view was built with. onResume rebuilds only when Skin.mode
        // differs from it.
        lastSkin = Skin.mode;
        // 进首页把焦点默认落在列表第一项。
        Ui.focus(firstItem(list));
    }

    /** 渲染当前页签的列表，有关键字就过滤。 */
    private void fillList(LinearLayout list, String q) {
        list.removeAllViews();
        // Saved so later refills find the list without searching the view tree.
        mainList = list;
        // A null query counts as empty and shows the full tab.
        final String key = q == null ? "" : q.trim();
        curQuery = key;
        // Searching only looks inside the current tab. Favourites keep the order they were added,
        // while Tools uses the saved order.
        List<String> base = (tab == 1) ? favs() : order();
        if (key.isEmpty()) {
            for (String id : base) list.addView(item(id));
            // Shows an empty message only when the unfiltered tab has no ids. On the Tools tab
            // order() always returns every ALL_ID entry.
            if (base.isEmpty()) {
                TextView empty = Ui.label(this,
                        tab == 1 ? "还没收藏，把功能加进来" : "什么都没有", 15, Ui.SUB, false);
                empty.setFocusable(true);
                list.addView(empty);
            }
            return;
        }
        // 搜索：每个词都得出现在名称或作用里；词全落在名称里的排前。无匹配就说一声。
        final String[] words = key.toLowerCase(Locale.CHINA).split("\\s+");
        ArrayList<String> hit = new ArrayList<>();
        ArrayList<String> pri = new ArrayList<>();
        for (String id : base) {
            // The name and the description are both searched, each lowercased the same way as the
            // words.
            String nm = nameOf(id).toLowerCase(Locale.CHINA);
            String ds = descOf(id).toLowerCase(Locale.CHINA);
            boolean ok = true;
            for (String w : words) {
                if (w.isEmpty()) continue;
                // Every word must appear in the name or the description. One miss rejects the id.
                if (!nm.contains(w) && !ds.contains(w)) { ok = false; break; }
            }
            if (ok) {
                boolean nd = true;
                // Ids whose words all sit in the name go to hit, the rest to pri, and each group
                // keeps base order. Example: "倒计时" is only in 时光计时's description, so that row
                // lands in pri, after any name matches.
                for (String w : words) if (!w.isEmpty() && !nm.contains(w)) { nd = false; break; }
                (nd ? hit : pri).add(id);
            }
        }
        // Name matches first, then description-only matches.
        ArrayList<String> all = new ArrayList<>(hit);
        all.addAll(pri);
        if (all.isEmpty()) {
            String no = "没有对上的，换个词试试";
            TextView empty = Ui.label(this, no, 15, Ui.SUB, false);
            empty.setFocusable(true);
            list.addView(empty);
            // Announced so screen reader users hear the result without focus moving.
            list.announceForAccessibility(no);
        } else {
            // The count label is a TextView, so firstItem skips it when picking focus.
            String rs = "找到 " + all.size() + " 个";
            TextView count = Ui.label(this, rs, 14, Ui.SUB, false);
            count.setFocusable(true);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.topMargin = Ui.dp(this, 6);
            cp.bottomMargin = Ui.dp(this, 6);
            list.addView(count, cp);
            for (String id : all) list.addView(item(id));
            list.announceForAccessibility(rs);
        }
    }

    /** 页签按钮：选中的用强调色，读屏会说「已选中」。 */
    private Button tabButton(final String text, final int which) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(17);
        b.setAllCaps(false);
        b.setTextColor(Ui.TEXT);
        // Screen readers hear the selected state from the description, since the background colour
        // alone does not convey it.
        b.setContentDescription(text + (tab == which ? "，已选中" : ""));
        b.setBackground(Ui.round(this, tab == which ? Ui.ACCENT : Ui.CARD, 12));
        b.setOnClickListener(v -> {
            // Tapping the tab that is already selected does nothing.
            if (tab == which) return;
            tab = which;
            paintTabs();
            LinearLayout l = findList();
            // Refills the existing list in place instead of calling showHome, so the search box,
            // its text and curQuery's filter carry over to the other tab.
            if (l != null) fillList(l, curQuery);
            // Needed for requestFocus to take effect in touch mode, so focus stays on the tab just
            // chosen.
            b.setFocusableInTouchMode(true);
            b.requestFocus();
            b.announceForAccessibility(text + "，已选中");
        });
        return b;
    }

    private void paintTabs() {
        // Guards against running before the first showHome has created the buttons.
        if (tabTools == null || tabFav == null) return;
        tabTools.setBackground(Ui.round(this,
                tab == 0 ? Ui.ACCENT : Ui.CARD, 12));
        tabFav.setBackground(Ui.round(this,
                tab == 1 ? Ui.ACCENT : Ui.CARD, 12));
        tabTools.setContentDescription("工具" + (tab == 0 ? "，已选中" : ""));
        tabFav.setContentDescription("收藏" + (tab == 1 ? "，已选中" : ""));
    }

    /** 列表第一项，给进首页焦点用。 */
    private View firstItem(LinearLayout list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Tool rows from item() are clickable LinearLayouts, while the count and empty labels
            // are TextViews, so those are passed over.
            if (v.isClickable() && v instanceof LinearLayout) return v;
        }
        // With no tool row it falls back to the first child, such as the empty message, or null
        // for an empty list.
        return list.getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    // ── 收藏 ────────────────────────────────────────────────────────────────

    /** 收藏的身份，存成逗号分隔，不认识的丢掉；没选就是空。 */
    private List<String> favs() {
        List<String> out = new ArrayList<>();
        // Stored as ids joined by commas, for example "daka,zd". An empty string means no
        // favourites.
        String raw = sp.getString("fav", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String x : raw.split(",")) {
            String id = x.trim();
            // Blank pieces and ids not in ALL_ID are skipped, so a favourite for a tool no longer
            // listed simply disappears.
            if (id.isEmpty() || ALL_ID.length > 0 && !validId(id)) continue;
            out.add(id);
        }
        return out;
    }

    private boolean validId(String id) {
        for (String x : ALL_ID) if (x.equals(id)) return true;
        return false;
    }

    /**
     * Re-reads and re-parses the prefs string on each call.
     */
    private boolean isFav(String id) { return favs().contains(id); }

    private void toggleFav(String id) {
        List<String> f = favs();
        boolean was = f.contains(id);
        // Removes the single occurrence. toggleFav only adds an id when it is absent, so
        // duplicates do not build up.
        if (was) f.remove(id); else f.add(id);
        // New favourites are appended, which is the order the Favorites tab shows them in.
        sp.edit().putString("fav", String.join(",", f)).apply();
        Toast.makeText(this, was ? "从收藏去掉了" : "加到收藏了", Toast.LENGTH_SHORT).show();
        // 在收藏页就地刷新。
        if (tab == 1) fillList(findList(), currentQuery());
    }

    /** 当前页签列表容器，各入口重填列表时用。 */
    private LinearLayout findList() {
        // May be null before the first showHome.
        return mainList;
    }

    /** 当前页签的搜索词，重填列表时带上，免得搜索被重置。 */
    private String currentQuery() {
        return curQuery;
    }

    /** 这个身份是否算常用项。 */
    private boolean isCommon(String id) {
        // Checks the id against COMMON_ID.
        for (String c : COMMON_ID) if (c.equals(id)) return true;
        return false;
    }

    /** 功能简介，按身份查，查不到给空。 */
    private String descOf(String id) {
        for (int i = 0; i < ALL_ID.length; i++) {
            // The bounds check returns "" if ALL_DESC is shorter than ALL_ID. That id then matches
            // searches by name only.
            if (ALL_ID[i].equals(id)) return i < ALL_DESC.length ? ALL_DESC[i] : "";
        }
        return "";
    }

    /** 每项一句简短作用，顺序同 ALL_ID，搜索时也查它。 */
    private static final String[] ALL_DESC = {
            "秒表记段，倒计时到点响",
            "每天的事记一笔",
            "记事，能加锁",
            "练拼音、双拼、九键",
            "争渡论坛到点签到",
            "离哪个日子还有几天",
            "按点提醒一件事，做过就记一笔",
            "谁生日到了就喊一声",
            "常去的网站直接打开",
            "米换尺，斤换公斤",
            "密码、账号加密存",
            "扫码生码，存进相册",
            "快到期的东西盯着",
            "睡前起床各记一笔",
            "打包拆包都行",
            "写给将来的自己",
            "平端手机就报方向和角度",
    };

    /** 一行的展示：大字、整行可点，长按出菜单。 */
    private View item(final String id) {
        // Each row is a card with the tool name in large text. The whole card is the click target.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Ui.round(this, Ui.CARD, 16));
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 16),
                Ui.dp(this, 18), Ui.dp(this, 16));
        box.setFocusable(true);
        box.setClickable(true);
        // Lock state is read once when the row is built. Lock changes call showHome, so rows are
        // rebuilt with the new label.
        boolean locked = SafeLock.isLocked(this, id);
        box.setContentDescription(nameOf(id) + (locked ? "，已锁" : ""));
        TextView t = Ui.label(this, nameOf(id), 22, Ui.TEXT, true);
        box.addView(t);
        // A tap goes through the lock check before opening.
        box.setOnClickListener(v -> openWithLock(id));
        box.setOnLongClickListener(v -> {
            // The menu depends on which tab is selected at press time. Favorites cannot be
            // reordered.
            if (tab == 1) showFavMenu(id);
            else showOrderMenu(id);
            // Returning true consumes the long press so a click does not also fire.
            return true;
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 12);
        box.setLayoutParams(lp);
        return box;
    }

    /** 收藏页长按：上锁解锁，或从收藏里去掉。 */
    private void showFavMenu(final String id) {
        new AlertDialog.Builder(this).setTitle(nameOf(id))
                .setItems(new String[]{
                        SafeLock.isLocked(this, id) ? "解锁" : "上锁",
                        "从收藏里去掉",
                        "取消"
                }, (d, which) -> {
                    // Index 2 is "取消" and falls through. The dialog closes itself after any item.
                    if (which == 0) { toggleLock(id); return; }
                    if (which == 1) { toggleFav(id); return; }
                })
                .show();
    }

    /** 工具页长按：上锁解锁、加减收藏，或上/下移一格、置顶、置底。 */
    private void showOrderMenu(final String id) {
        // Read once when the menu opens, so the label and the toggle below agree.
        final boolean fav = isFav(id);
        new AlertDialog.Builder(this).setItems(new String[]{
                SafeLock.isLocked(this, id) ? "解锁" : "上锁",
                fav ? "从收藏去掉" : "加到收藏",
                "移到上一项", "移到下一项", "置顶", "置底", "取消"
        }, (d, which) -> {
            if (which == 0) { toggleLock(id); return; }
            if (which == 1) { toggleFav(id); return; }
            // Index 6 is "取消". Indexes 2 to 5 move the item.
            if (which == 6) return;
            List<String> list = order();
            int idx = list.indexOf(id);
            // Guards against an id not in the order, although order() contains every ALL_ID entry.
            if (idx < 0) return;
            list.remove(idx);
            switch (which) {
                // Example: [a,b,c] moving b up: idx 1, remove gives [a,c], then insert at 0 gives
                // [b,a,c]. The top item stays at 0 because of max.
                case 2: list.add(Math.max(0, idx - 1), id); break;
                // Example: [a,b,c] moving c down: idx 2, remove gives [a,b], then insert at
                // min(2,3)=2 puts c back last.
                case 3: list.add(Math.min(list.size(), idx + 1), id); break;
                case 4: list.add(0, id); break;
                // Only which == 5 ("置底") reaches default, which appends at the end.
                default: list.add(id); break;
            }
            // Saved before the rebuild, because showHome reads the order back through order().
            saveOrder(list);
            showHome();
            // The nested ternary maps 2, 3, 4 to their own messages and leaves 5 as "已置底".
            String say = which == 2 ? "已上移" : which == 3 ? "已下移"
                    : which == 4 ? "已置顶" : "已置底";
            Toast.makeText(this, say, Toast.LENGTH_SHORT).show();
        }).show();
    }

    // ── 上锁 ────────────────────────────────────────────────────────────────

    /** 切换上锁：未锁就上，已锁先问密码。安全锁没设时首次上锁会顺手引导去设。 */
    private void toggleLock(String id) {
        // Removing a lock needs the password. Only the success callback unlocks and rebuilds home.
        if (SafeLock.isLocked(this, id)) {
            SafeLock.ask(this, nameOf(id), null, () -> {
                SafeLock.unlock(this, id); showHome();
                Toast.makeText(this, "解锁了", Toast.LENGTH_SHORT).show();
            }, null);
            return;
        }
        // No lock password yet: the settings screen opens, and the lock is applied only in its
        // completion callback.
        if (!SafeLock.isSet(this)) {
            SafeLock.settings(this, () -> { SafeLock.lock(this, id); showHome(); Toast.makeText(this, "上锁了，解开得输密码", Toast.LENGTH_SHORT).show(); });
            return;
        }
        // Rebuilds so the row's description gains "已锁".
        SafeLock.lock(this, id); showHome();
        Toast.makeText(this, "上锁了，解开得输密码", Toast.LENGTH_SHORT).show();
    }

    /** 按类名打开内部页面。 */
    private void openInner(String cls, String name) {
        // Starts another activity by class name in this package. The class may live in another
        // Java package.
        startInner(new Intent().setClassName(this, cls), name);
    }

    /** 拉起内部页面，打不开就说一声。 */
    private void startInner(Intent it, String name) {
        // Coming back from the tool lands on the home screen, so the flag stays true.
        inHome = true;
        // Any start failure, such as a class that cannot be found, becomes a toast naming the
        // tool.
        try { startActivity(it); }
        catch (Exception e) { Toast.makeText(this, "没打开成" + name, Toast.LENGTH_SHORT).show(); }
    }

    // ── 权限 ────────────────────────────────────────────────────────────────

    /** 逐项引导的权限，下标就是 permOk 的步号。 */
    private static final String[] PERM_NAMES = {"通知", "所有文件访问", "忽略电池优化", "精确闹钟"};
    /**
     * Index of the next PERM_NAMES step to check.
     */
    private int permStep = 0;
    /**
     * True while the walkthrough is between dialogs. It blocks a second start and hides the home
     * warning.
     */
    private boolean permRunning = false;
    /**
     * permJumped is set when a settings page was opened, so onResume knows to continue the
     * walkthrough.
     */
    private boolean permWarn = false, permJumped = false;
    /**
     * Time of the last back press on home, for the two-second double-press exit.
     */
    private long lastBackAt = 0;
    /**
     * -1 until the first showHome, so onResume does not rebuild before there is a view.
     */
    private int lastSkin = -1;

    private void askPerms() {
        // The 700 ms delay lets the first home view appear before the first dialog.
        new Handler(Looper.getMainLooper()).postDelayed(this::startPermFlow, 700);
    }

    /** 主页权限总览文案：没全开时返缺啥，点击去打开。 */
    private String permWarnText() {
        try {
            // Hidden while the walkthrough runs so the banner and the dialog do not both ask.
            if (permRunning) return "";
            StringBuilder b = new StringBuilder();
            if (!permOk(0)) b.append("通知没开，打卡和提醒都发不出来");
            // The banner covers notifications and exact alarms only. All-files access and battery
            // show up only in the walkthrough. Example: both missing gives "通知没开…；精确闹钟没开…。去打开".
            if (Build.VERSION.SDK_INT >= 31 && !permOk(3)) {
                if (b.length() > 0) b.append("；");
                b.append("精确闹钟没开，到点提醒可能迟");
            }
            // Returns empty when nothing is missing, and then showHome adds no row.
            return b.length() == 0 ? "" : b.toString() + "。去打开";
        } catch (Exception e) {
            return "";
        }
    }

    /** 权限逐项引导入口：启动时和主页总览点击共用。 */
    private void startPermFlow() {
        if (permRunning) return;
        // Once the user picked "跳过", neither the launch nor a tap on the banner restarts the
        // walkthrough.
        if (sp.getBoolean("perm_skip_all", false)) return;
        // Starts from step 0, and nextPerm skips the steps that are already granted.
        permRunning = true; permStep = 0; nextPerm();
    }

    /** API31+ 精确闹钟没开时返 true。 */
    private boolean needExactAlarm() {
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            // Exact-alarm permission exists from API 31. A missing AlarmManager or an exception
            // counts as not needed.
            return am != null && !am.canScheduleExactAlarms();
        } catch (Exception e) { return false; }
    }

    /** 某项权限当前是否已满足。0=通知 1=所有文件 2=电池豁免 3=精确闹钟。 */
    private boolean permOk(int step) {
        switch (step) {
            // Before API 33 notifications need no runtime grant, so they count as granted.
            case 0: return Build.VERSION.SDK_INT < 33
                    || checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                            == PackageManager.PERMISSION_GRANTED;
            // All-files access is judged by BackupAll.hasAll.
            case 1: return BackupAll.hasAll(this);
            case 2: return batteryOk();
            case 3: return !needExactAlarm();
            // Unknown steps count as satisfied.
            default: return true;
        }
    }

    /** 弹下一个没开的权限；选「跳过」以后都不再提，取消就看下一项。 */
    private void nextPerm() {
        // Advances permStep before showing, so the next call resumes after this step. At most one
        // dialog is open, and the method returns after showing it.
        while (permStep < PERM_NAMES.length) {
            final int st = permStep++;
            // Steps already granted are skipped without a dialog.
            if (!permOk(st)) {
                // The walkthrough moves on through three routes: the cancel listener, the 6001
                // permission result, or onResume after a settings jump. Button taps dismiss the
                // dialog and do not fire the cancel listener.
                new AlertDialog.Builder(this)
                        .setTitle(PERM_NAMES[st])
                        .setPositiveButton("去打开", (d, w) -> doPermJump(st))
                        .setNegativeButton("跳过", (d, w) -> {
                            // Skipping stops the whole walkthrough for good through the saved
                            // flag.
                            sp.edit().putBoolean("perm_skip_all", true).apply();
                            permRunning = false;
                        })
                        .setOnCancelListener(d -> nextPerm())
                        .show();
                return;
            }
        }
        // Reached when every remaining step is already satisfied.
        permRunning = false;
    }

    /** 去打开开关。0 通知系统弹窗；1 所有文件设置页；2 电池豁免；其余精确闹钟设置页。 */
    private void doPermJump(int step) {
        switch (step) {
            // Step 0 does not set permJumped. The walkthrough continues from
            // onRequestPermissionsResult with code 6001 instead.
            case 0: requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 6001); return;
            case 1: permJumped = true; openAllFilesSetting(); return;
            case 2: permJumped = true; requestIgnoreBattery(); return;
            // Covers step 3. A failed start is swallowed, and permJumped stays set.
            default: permJumped = true;
                try { startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName()))); } catch (Exception e) { }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 皮肤在皮肤页改完可能已变，回主页重新套用。
        Skin.load(this);
        Ui.sync();
        // Rebuilds only when home was showing and the mode differs from the one this view was
        // built with.
        if (inHome && lastSkin >= 0 && lastSkin != Skin.mode) showHome();
        // 回前台静默再查一次更新。
        try { Updater.checkQuiet(this); } catch (Exception e) {}
        // 从开关页回来，自动接着下一项。
        if (permJumped && permRunning) {
            // Cleared first so a later resume does not continue twice. The 400 ms delay lets the
            // screen settle before the next dialog.
            permJumped = false;
            new Handler(Looper.getMainLooper()).postDelayed(this::nextPerm, 400);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grant) {
        super.onRequestPermissionsResult(code, perms, grant);
        // Granted or denied, the walkthrough moves to the next step.
        if (code == 6001) nextPerm(); // 通知授权结果回来，接着下一项
    }

    /** 是否已豁免电池优化。 */
    private boolean batteryOk() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt, so the step is offered.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) {
            // Returning true when the check throws skips the battery step rather than nagging.
            return true; // 拿不到就别打扰
        }
    }

    /** 自启动页是否点开过。平台读不到真实状态，只在本地记一笔。 */
    private boolean autoStartMarked() {
        // Reads the local flag that openAutoStartPage sets. It does not reflect the real system
        // setting.
        return getSharedPreferences("cube_perm", MODE_PRIVATE).getBoolean("auto_start", false);
    }

    private void requestIgnoreBattery() {
        try {
            // Tries the direct per-app request first, and falls back to the general exemption list
            // if that screen cannot be started.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e2) { /* 打不开就算了，不影响别的 */ }
        }
    }

    /** 没通用 API 查自启动是否开了。尝试跳各家已知页，跳不动就落到应用详情页。 */
    private void openAutoStartPage() {
        // Package and activity pairs for device-specific startup-management screens, tried in
        // order.
        String[][] cands = {
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},

        };
        for (String[] c : cands) {
            try {
                Intent i = new Intent();
                i.setComponent(new android.content.ComponentName(c[0], c[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity returns null when this device has no such screen, so the loop
                // moves to the next pair.
                if (getPackageManager().resolveActivity(i, 0) != null) {
                    startActivity(i);
                    // The flag is written as soon as a page starts, whatever the user then does
                    // there.
                    getSharedPreferences("cube_perm", MODE_PRIVATE).edit().putBoolean("auto_start", true).apply();
                    return;
                }
            } catch (Exception e) { /* 试下一家 */ }
        }
        try {
            // Fallback is this app's system details page, and the flag is set there too.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            getSharedPreferences("cube_perm", MODE_PRIVATE).edit().putBoolean("auto_start", true).apply();
        } catch (Exception e) { }
    }

    /** 读本地确认标记。 */
    private boolean marked(String key) {
        // Reads a boolean from "cube_perm", false when absent.
        return getSharedPreferences("cube_perm", MODE_PRIVATE).getBoolean(key, false);
    }

    private void mark(String key) {
        getSharedPreferences("cube_perm", MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }

    /** 跳各家「后台 / 耗电管理」页，跳不动就落到应用详情页，都记一笔。 */
    private void openBackgroundPage() {
        // Same shape as openAutoStartPage, but with background-running screens and the "bg_run"
        // flag.
        String[][] cands = {
                {"com.vivo.abe", "com.vivo.abe.ui.ExcessivePowerManagerActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"},
        };
        // "bg_run" is written in both branches, after a hit or after the fallback.
        if (jump(cands)) { mark("bg_run"); return; }
        openAppDetail(); mark("bg_run"); // 跳不动落到应用详情页
    }

    /** 跳各家「锁定 / 电池」页，候选未命中就落到应用详情页兜底（见 openAppDetail）。 */
    private void openLockPage() {
        // Candidates for power or lock screens. The mark is "bg_lock".
        String[][] cands = {
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
                {"com.vivo.abe", "com.vivo.abe.ui.ExcessivePowerManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.miui.securitycenter", "com.miui.permcenter.power.PowerSettingsActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"},
        };
        if (jump(cands)) { mark("bg_lock"); return; }
        openAppDetail(); mark("bg_lock"); // 跳不动落到应用详情页
    }

    /** 依次试跳每个候选，命中并启动即返 true；全没命中返 false。 */
    private boolean jump(String[][] cands) {
        // Starts the first candidate the package manager can resolve. Exceptions from a bad pair
        // fall through to the next one.
        for (String[] c : cands) {
            try {
                Intent i = new Intent();
                i.setComponent(new android.content.ComponentName(c[0], c[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getPackageManager().resolveActivity(i, 0) != null) {
                    startActivity(i);
                    return true;
                }
            } catch (Exception e) { /* 这条没命中，试下一家 */ }
        }
        return false;
    }

    /** 兜底：系统应用详情页。 */
    private void openAppDetail() {
        // A failed start is swallowed.
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))); } catch (Exception e) { }
    }

    // ── 更多 ────────────────────────────────────────────────────────────────

    /** 首页「更多」：安全锁、备份、背景、更新、关于，次级入口都收这儿。 */
    private void showMore() {
        // The first label reflects whether a lock password exists at the moment the menu opens.
        String[] items = {
                SafeLock.isSet(this) ? "安全锁已设置" : "安全锁未设置",
                "备份与恢复",
                "背景切换",
                "检查更新",
                "关于我们"
        };
        new AlertDialog.Builder(this).setItems(items, (d, which) -> {
            // SafeLock.settings gets showHome as its callback, so rows reflect lock changes made
            // there.
            if (which == 0) SafeLock.settings(this, this::showHome);
            else if (which == 1) showBackupMenu();
            else if (which == 2) startInner(new Intent(this, SkinActivity.class), "背景切换");
            else if (which == 3) Updater.checkManual(this);
            else openDev();
        }).show();
    }

    /** 某项上锁时先过密码，过了记下放行再打开；没上锁直接打开。 */
    private void openWithLock(String id) {
        // A tool without a lock opens at once.
        if (!SafeLock.isLocked(this, id)) { open(id); return; }
        // Nothing opens unless the success callback runs. That callback calls grant for the id
        // before open.
        SafeLock.ask(this, nameOf(id), null,
                () -> { SafeLock.grant(this, id); open(id); }, null);
    }

    /** 「关于我们」：联系作者、访问网站。 */
    private void openDev() {
        // The third item, "关闭", does nothing beyond dismissing.
        new AlertDialog.Builder(this)
                .setTitle("关于我们")
                .setItems(new String[]{"点击联系作者（QQ 123456789）", "点击访问我的网站", "关闭"},
                        (d, w) -> {
                            if (w == 0) openQq();
                            else if (w == 1) openSite();
                        })
                .show();
    }

    /** 打开作者网站。 */
    private void openSite() {
        try {
            // A missing browser throws here and becomes a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://author.example/")));
        } catch (Exception e) {
            Toast.makeText(this, "浏览器没打开", Toast.LENGTH_SHORT).show();
        }
    }

    /** 尝试拉起 QQ 聊天，再试网页版，都不行就把 QQ 号报出来。 */
    private void openQq() {
        final String uin = "123456789";
        try {
            // Tries the messenger app's chat link first. NEW_TASK is added to the chat intent.
            Intent chat = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + uin + "&version=1&src_type=web"));
            chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chat);
        } catch (Exception e) {
            // With no app for the chat link, tries the web page next, and finally shows the number
            // in a toast.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wpa.qq.com/msgrd?v=3&uin=" + uin + "&site=qq&menu=yes")));
            } catch (Exception ex) {
                Toast.makeText(this, "没打开 QQ，QQ 号是 " + uin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 把当前界面截图存进相册「量子魔方」。 */
    private void saveHomeShot() {
        try {
            View v = getWindow().getDecorView();
            // An unmeasured decor view falls back to Ui.dp(this, 360) by Ui.dp(this, 640).
            int w = v.getWidth() > 0 ? v.getWidth() : Ui.dp(this, 360);
            int h = v.getHeight() > 0 ? v.getHeight() : Ui.dp(this, 640);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Draws the current window content into the bitmap.
            v.draw(canvas);
            // Timestamped name, such as "首页截图-yyyyMMdd-HHmmss.png", so repeated shots do not
            // clash.
            String name = "首页截图-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss",
                    Locale.CHINA).format(new java.util.Date()) + ".png";
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists from API 29. Below that no folder is set for the image.
            if (Build.VERSION.SDK_INT >= 29)
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/量子魔方");
            android.net.Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null uri means the media store refused the insert, so there is nothing to write.
            if (uri == null) { Toast.makeText(this, "存不进去", Toast.LENGTH_SHORT).show(); return; }
            // try-with-resources closes the stream. PNG is lossless, so the quality value 100 has
            // no effect.
            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out != null) bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Toast.makeText(this, "存到相册了，" + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "截图没成：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ── 备份 ────────────────────────────────────────────────────────────────

    /** 「备份与恢复」菜单：备份密码、自动备份开关、一键备份、从备份恢复。 */
    private void showBackupMenu() {
        // Defaults to true, the same default autoBackup uses.
        boolean autoOn = sp.getBoolean("auto_backup_on", true);
        new AlertDialog.Builder(this).setItems(new String[]{
                BackupPwd.isSet(this) ? "备份密码，已设置" : "备份密码，还没设",
                autoOn ? "自动备份，已开启" : "自动备份，已关闭",
                "一键备份",
                "从备份恢复",
                "关闭"
        }, (d, which) -> {
            if (which == 0) pwdMenu();
            else if (which == 1) {
                // Flips the value captured when the menu opened.
                boolean next = !autoOn;
                sp.edit().putBoolean("auto_backup_on", next).apply();
                Toast.makeText(this, next ? "自动备份已开，24小时备份一次" : "自动备份已关",
                        Toast.LENGTH_SHORT).show();
                // Turning it on calls autoBackup at once, which still skips if the last success
                // was under 24 hours ago.
                if (next) { autoBackup(); AutoBackup.schedule(this); } // 打开：立即补一次，再排每日闹钟
                else AutoBackup.cancel(this); // 关掉：撤后台闹钟
            }
            else if (which == 2) doBackup();
            else if (which == 3) autoRestore();
        }).show();
    }

    /**
     * 找最新的备份包，确认后恢复。找不到时，缺「所有文件访问」就引导去开，否则说一声没找着。
     */
    private void autoRestore() {
        // Exceptions from the search are treated as "nothing found".
        BackupAll.Found f = null;
        try { f = BackupAll.findLatest(this); } catch (Exception e) { }
        if (f == null) {
            // On API 30 and up without all-files access, it explains and offers the settings page.
            // Otherwise a toast says nothing was found.
            if (Build.VERSION.SDK_INT >= 30 && !BackupAll.hasAll(this)) {
                new AlertDialog.Builder(this)
                        .setTitle("要让软件翻文件夹")
                        .setMessage("文件夹里没翻着备份。把「所有文件访问」打开，软件才能进手机文件夹里找。")
                        .setPositiveButton("去开启", (d, w) -> openAllFilesSetting())
                        .setNegativeButton("取消", null).show();
            } else {
                Toast.makeText(this, "量子魔方文件夹里没找着备份文件", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Final copy so the dialog lambda can capture it.
        final BackupAll.Found ff = f;
        new AlertDialog.Builder(this)
                .setTitle("从备份恢复")
                .setMessage("备份文件" + ff.name + "。恢复会把现在的数据盖掉，要接着来吗？")
                .setPositiveButton("恢复", (d, w) -> doRestore(ff.uri))
                .setNegativeButton("取消", null).show();
    }

    /** 跳到系统「所有文件访问」页，有这权限才能扫文件夹里的备份。 */
    private void openAllFilesSetting() {
        try {
            // Opens the per-app page first, and the general all-files list if that screen cannot
            // be started.
            startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); }
            catch (Exception ex) { /* 没这页就跳不开，只能手动去设置找 */ }
        }
    }

    /** 不带密码恢复，包没加密走这条。 */
    private void doRestore(Uri uri) { doRestore(uri, null); }

    /** 后台读包恢复：要密码就问，失败说清原因，成功后重启。 */
    private void doRestore(Uri uri, String pwd) {
        // Shown on the UI thread before the worker starts.
        Toast.makeText(this, "正在恢复", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String err = null;
            boolean needPwd = false;
            int n = 0;
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
                // Returns the number of items restored. NeedsPassword signals an encrypted package
                // that needs a password.
                n = BackupAll.restore(this, in, pwd);
            } catch (BackupAll.NeedsPassword e) {
                needPwd = true;
            } catch (Exception e) {
                String m = e.getMessage();
                Diag.log(this, "恢复", n == 0 ? "恢复没成" : "恢复中断", e);
                // Cipher errors whose messages contain "pad", "decrypt" or "block" become the
                // wrong-password text. Example: a message with "BAD_DECRYPT" lowercases to one
                // containing "decrypt".
                if (m != null && (m.toLowerCase(Locale.ROOT).contains("pad")
                        || m.toLowerCase(Locale.ROOT).contains("decrypt")
                        || m.toLowerCase(Locale.ROOT).contains("block"))) {
                    err = "密码不对，或者这个包是别的手机备的"; // 解密失败的常见症状
                } else {
                    // Other failures show their own message, or a generic text when the message is
                    // null.
                    err = m == null ? "不知道为啥" : m;
                }
            } finally {
                // Closed on every path, so a wrong password or a broken package leaks no stream.
                if (in != null) {
                    // Close failures are ignored, since the restore result is already decided.
                    try { in.close(); } catch (Exception e) { }
                }
            }
            // Effectively final copies for the UI-thread lambda.
            int fN = n; String fErr = err; boolean fNeedPwd = needPwd;
            runOnUiThread(() -> {
                // Asks for the password, and that dialog calls doRestore again with the same uri.
                if (fNeedPwd) { askRestorePassword(uri); return; }
                if (fErr != null) Toast.makeText(this, "恢复没成：" + fErr, Toast.LENGTH_LONG).show();
                else if (fN <= 0) Toast.makeText(this, "这个包里没找着能恢复的东西", Toast.LENGTH_LONG).show();
                else {
                    // BackupAll.lastNote, when non-empty, is put before the success message.
                    String note = BackupAll.lastNote;
                    Toast.makeText(this,
                            (note != null && !note.isEmpty()) ? note + "。其他数据已恢复，正在重启" : "恢复完成，正在重启",
                            Toast.LENGTH_LONG).show();
                    // Relaunch follows only a restore that returned more than zero items.
                    relaunchSelf();
                }
            });
        }).start();
    }

    /**
     * 恢复完重启自己，让各工具按新数据重建：排一个闹钟拉起首页，再杀掉本进程。
     */
    private void relaunchSelf() {
        try {
            // The alarm starts this activity 1200 ms from now. FLAG_IMMUTABLE is required for
            // PendingIntents from API 31.
            android.app.AlarmManager am = getSystemService(android.app.AlarmManager.class);
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(this, 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (am != null) am.set(android.app.AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1200, pi);
        } catch (Exception e) { /* 排不上就只能手动重开 */ }
        // The kill comes after 800 ms, before the 1200 ms alarm fires, so a fresh process reloads
        // all data.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, 800);
    }

    /** 备份有密码就问；忘了可以过密保后用本机留的密码试。 */
    private void askRestorePassword(Uri uri) {
        EditText pw = new EditText(this);
        pw.setHint("输入备份密码");
        pw.setTextSize(16);
        pw.setSingleLine(true);
        // The typed password is passed untrimmed. "忘记密码" checks the security question and then
        // retries with the password stored on this device.
        new AlertDialog.Builder(this)
                .setTitle("这个备份有密码")
                .setView(pw)
                .setPositiveButton("恢复", (d, w) ->
                        doRestore(uri, pw.getText().toString()))
                .setNeutralButton("忘记密码", (d, w) ->
                        askQa("密保对上了，就用本机留的这份背包密码试一下", () -> doRestore(uri, BackupPwd.get(this))))
                .setNegativeButton("取消", null).show();
    }

    /** 问密保：对上就跑 onOk，不对再问，错三回停下；没留密保就说一声。 */
    private void askQa(String hint, Runnable onOk) {
        // A fresh counter for each new round of asking.
        askQa(hint, onOk, new int[]{0});
    }

    /** 同一个计数带给每次重问，错三回才停得下。 */
    private void askQa(String hint, Runnable onOk, int[] wrong) {
        // Re-asks are posted 300 ms later and may land after the activity has closed. In that case
        // nothing is shown.
        if (isFinishing() || isDestroyed()) return;
        if (!BackupPwd.hasQa(this)) {
            new AlertDialog.Builder(this).setTitle("没留密保")
                    .setMessage("备份密码当初没留密保，只能靠你记得。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        EditText ans = new EditText(this);
        ans.setHint("答案");
        ans.setTextSize(16);
        ans.setSingleLine(true);
        ans.setContentDescription("答案");
        // The stored question becomes the title. The hint tells the user what a correct answer
        // leads to.
        new AlertDialog.Builder(this).setTitle(BackupPwd.question(this)).setMessage(hint)
                .setView(ans)
                .setPositiveButton("确定", (d, w) -> {
                    String a = ans.getText() == null ? "" : ans.getText().toString().trim();
                    // A correct answer runs onOk and ends the loop.
                    if (BackupPwd.qaOk(this, a)) { onOk.run(); return; }
                    // The same array is passed to each re-ask, so the count carries over. Example:
                    // a third wrong answer shows "错三回了" and stops asking.
                    wrong[0]++;
                    if (wrong[0] >= 3) { Toast.makeText(this, "错三回了", Toast.LENGTH_LONG).show(); return; }
                    Toast.makeText(this, "不对，再试一回", Toast.LENGTH_SHORT).show();
                    // Re-asks after 300 ms, once the dismissed dialog is gone.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> askQa(hint, onOk, wrong), 300);
                })
                .setNegativeButton("取消", null).show();
    }

    /** 「备份密码」子菜单，没设过就直接走设置流程。 */
    private void pwdMenu() {
        // With no password yet, setting one is the only option.
        if (!BackupPwd.isSet(this)) { editPwd(); return; }
        new AlertDialog.Builder(this).setTitle("备份密码")
                .setItems(new String[]{"修改密码", "修改密保", "清除密码", "忘记密码", "关闭"}, (d, w) -> {
                    // Changing the password, changing the question and clearing all require the
                    // current password first. "忘记密码" only reveals the stored password.
                    if (w == 0) askOld(this::editPwd);
                    else if (w == 1) askOld(this::editQa);
                    else if (w == 2) askOld(this::askClearPwd);
                    else if (w == 3) askQa("密保对上了，就把本机留的密码亮给你", () -> showPwdThen(() -> {}));
                }).show();
    }

    /** 修改/清除前先验当前备份密码，不对就再问。 */
    private void askOld(Runnable next) {
        if (isFinishing() || isDestroyed()) return;
        EditText pw = new EditText(this);
        pw.setHint("输当前密码");
        pw.setTextSize(16);
        pw.setSingleLine(true);
        // Password input type masks what is typed.
        pw.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // "忘记密码" here passes the security question, shows the stored password and then continues
        // to next.
        new AlertDialog.Builder(this).setTitle("先验一下").setView(pw)
                .setPositiveButton("确定", (d, w) -> {
                    String x = pw.getText() == null ? "" : pw.getText().toString().trim();
                    // The trimmed input must match the stored password. Empty input never passes.
                    if (!x.isEmpty() && x.equals(BackupPwd.get(this))) { next.run(); return; }
                    Toast.makeText(this, "密码不对", Toast.LENGTH_SHORT).show();
                    // Asks again after 300 ms, with no limit, until the password is right or the
                    // dialog is cancelled.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> askOld(next), 300);
                })
                .setNeutralButton("忘记密码", (d, w) -> askQa("密保对上了，就接着往下走", () -> showPwdThen(next)))
                .setNegativeButton("取消", null).show();
    }

    /** 亮出本机留的备份密码，点「接着来」再走下一步。 */
    private void showPwdThen(Runnable next) {
        String pwd = BackupPwd.get(this);
        // A stored empty password shows "本机没留密码".
        new AlertDialog.Builder(this).setTitle("备份密码")
                .setMessage(pwd.isEmpty() ? "本机没留密码" : "现在是：" + pwd)
                .setPositiveButton("接着来", (d, w) -> next.run())
                .setNegativeButton("知道了", null).show();
    }

    /** 设密保问题，下一步填答案。 */
    private void editQa() {
        EditText q = new EditText(this);
        q.setHint("问题，一句话，比如 我的小名是什么");
        q.setTextSize(16);
        q.setSingleLine(true);
        q.setContentDescription("密保问题");
        String cur = BackupPwd.question(this);
        // Prefills the current question so editing starts from it.
        if (cur != null && !cur.isEmpty()) q.setText(cur);
        new AlertDialog.Builder(this).setTitle("备份密码的密保").setView(q)
                .setPositiveButton("下一步", (d, w) -> {
                    String qt = q.getText() == null ? "" : q.getText().toString().trim();
                    // An empty question re-opens this dialog after 300 ms.
                    if (qt.isEmpty()) {
                        Toast.makeText(this, "问题写一句", Toast.LENGTH_SHORT).show();
                        new Handler(Looper.getMainLooper()).postDelayed(this::editQa, 300);
                        return;
                    }
                    // The answer step receives the question. Nothing is saved until both parts are
                    // filled.
                    editAnswer(qt);
                })
                .setNegativeButton("以后再说", (d, w) -> Toast.makeText(this, "没留密保，往后忘了密码只能靠记着", Toast.LENGTH_SHORT).show())
                .show();
    }

    /** 填密保答案，空着就再问。 */
    private void editAnswer(final String question) {
        EditText a = new EditText(this);
        a.setHint("答案，几个字就行");
        a.setTextSize(16);
        a.setSingleLine(true);
        a.setContentDescription("答案");
        new AlertDialog.Builder(this).setTitle(question).setView(a)
                .setPositiveButton("设好了", (d, w) -> {
                    String ans = a.getText() == null ? "" : a.getText().toString().trim();
                    // An empty answer re-asks the same question after 300 ms.
                    if (ans.isEmpty()) {
                        Toast.makeText(this, "答案别空着", Toast.LENGTH_SHORT).show();
                        new Handler(Looper.getMainLooper()).postDelayed(() -> editAnswer(question), 300);
                        return;
                    }
                    // Question and answer are saved together.
                    BackupPwd.saveQa(this, question, ans);
                    Toast.makeText(this, "密保留好了", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 清密码前二次确认。 */
    private void askClearPwd() {
        new AlertDialog.Builder(this)
                .setTitle("清除密码")
                .setMessage("清掉以后备份只认这台手机，换手机恢复不了。要清吗")
                .setPositiveButton("清除", (dd, ww) -> {
                    // Only runs after the confirmation dialog.
                    BackupPwd.clear(this);
                    Toast.makeText(this, "备份密码清掉了", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("留着", null)
                .show();
    }

    /** 备份密码：输两遍对上才存，存完接着设密保。 */
    private void editPwd() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText pwdIn = new EditText(this);
        pwdIn.setHint("备份密码");
        pwdIn.setTextSize(16);
        pwdIn.setSingleLine(true);
        EditText againIn = new EditText(this);
        againIn.setHint("再输一遍");
        againIn.setTextSize(16);
        againIn.setSingleLine(true);
        box.addView(pwdIn);
        box.addView(againIn);
        new AlertDialog.Builder(this)
                .setTitle("设置备份密码")
                .setMessage("设了以后换手机输这同一个密码就能全恢复；自动备份也会用这个密码。密码别忘，忘了找不回来。")
                .setView(box)
                .setPositiveButton("存下", (d, w) -> {
                    // Both entries are trimmed. An empty or mismatched entry shows a toast and
                    // saves nothing, and the button has already closed the dialog.
                    String pwd = pwdIn.getText().toString().trim();
                    String again = againIn.getText().toString().trim();
                    if (pwd.isEmpty()) {
                        Toast.makeText(this, "密码填一个", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!pwd.equals(again)) {
                        Toast.makeText(this, "两遍不一样，重来吧", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Saved, then the security-question setup starts right away.
                    BackupPwd.set(this, pwd);
                    Toast.makeText(this, "备份密码设好了", Toast.LENGTH_SHORT).show();
                    // 设完密码接着设密保。
                    editQa();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void doBackup() {
        // 已设过就直接用设过的密码备份；没设就先问一次。
        if (BackupPwd.isSet(this)) { doBackupWith(BackupPwd.get(this)); return; }
        // Reached only when no backup password is stored.
        EditText pw = new EditText(this);
        pw.setHint("设个备份密码，换手机也能恢复");
        pw.setTextSize(16);
        pw.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("一键备份")
                .setMessage("填了密码：笔记库和账号口令都用这个密码加，换台手机输同一个密码就能全恢复，密码别忘，忘了找不回来。\n留空：只有这台手机能解，换手机后笔记库和账号口令恢复不了。")
                .setView(pw)
                .setPositiveButton("备份", (d, w) -> {
                    // A non-empty password is stored for later backups and restores. An empty one
                    // backs up with "" and stores nothing.
                    String p = pw.getText().toString().trim();
                    if (!p.isEmpty()) BackupPwd.set(this, p); // 留作往后备份和恢复用
                    doBackupWith(p);
                })
                .setNegativeButton("取消", null).show();
    }

    private void doBackupWith(String pwd) {
        Toast.makeText(this, "正在备份", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String ok = null, err = null;
            // A non-null return counts as success. Exceptions are logged through Diag and their
            // message is shown.
            try { ok = BackupAll.run(this, pwd); }
            catch (Exception e) { err = e.getMessage(); Diag.log(this, "备份", "没备成", e); }
            String fOk = ok, fErr = err;
            runOnUiThread(() -> {
                // Failure without a message shows "不知道为啥".
                if (fOk != null) {
                    String msg = "已备份到量子魔方文件夹中";
                    // 没有所有文件权限时提醒去开。
                    if (Build.VERSION.SDK_INT >= 30 && !BackupAll.hasAll(this))
                        msg += "。清数据会连带清掉，建议去开「所有文件访问」";
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else Toast.makeText(this,
                        "备份没成：" + (fErr == null ? "不知道为啥" : fErr), Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    // ── 启动备份与到点提醒 ────────────────────────────────────────────────────

    /** 建共享区的「量子魔方」文件夹。 */
    private void ensureCubeDir() {
        try {
            // Android 10（API29）以下直接建目录；10 起用 MediaStore 查，没有就插一个说明文件占位。
            if (Build.VERSION.SDK_INT < 29) {
                // Below API 29 the folder is created directly on external storage.
                File dir = new File(Environment.getExternalStorageDirectory(), "量子魔方");
                if (!dir.exists()) dir.mkdirs();
                return;
            }
            android.content.ContentResolver r = getContentResolver();
            android.net.Uri root = MediaStore.Files.getContentUri("external_primary");
            // From API 29 the media store is queried for any file under Documents/量子魔方/.
            String rel = Environment.DIRECTORY_DOCUMENTS + "/量子魔方/";
            // The LIKE pattern with % on both sides also matches files in subfolders.
            Cursor c = r.query(root, new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?",
                    new String[]{"%" + rel + "%"}, null);
            boolean exists = c != null && c.getCount() > 0;
            if (c != null) c.close();
            // Inserting a text file with this relative path makes the folder appear in shared
            // storage.
            if (!exists) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, "说明.txt");
                cv.put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain");
                cv.put(MediaStore.Files.FileColumns.RELATIVE_PATH, rel);
                r.insert(root, cv);
            }
        } catch (Exception ignored) {
            // 建不成不影响别的功能。
        }
    }

    /** 启动即备份：开着才跑，且距上次成功满 24 小时才跑；成功才记时间。 */
    private void autoBackup() {
        try {
            // A switched-off auto backup skips this launch-time run only.
            if (!sp.getBoolean("auto_backup_on", true)) return; // 关掉就不自动跑，手动备份不受影响
            long last = sp.getLong("auto_backup_at", 0);
            // Example: last success 08:00 yesterday, launch at 07:59 today, gives 86,340,000 ms,
            // which is under 86,400,000, so it skips. A last value of 0 always runs.
            if (System.currentTimeMillis() - last < 24 * 60 * 60 * 1000L) return; // 24 小时内备过，跳过
            Context app = getApplicationContext();
            // The worker uses the application context so it does not hold the activity. The daily
            // alarm is scheduled whenever the 24-hour check passes.
            new Thread(() -> {
                try {
                    BackupAll.run(app);
                    // The time is saved only after a successful run, so a failed backup is retried
                    // on the next launch.
                    sp.edit().putLong("auto_backup_at", System.currentTimeMillis()).apply();
                } catch (Exception ignored) { /* 没备成就下次再试 */ }
            }).start();
            // 再排每日闹钟。
            AutoBackup.schedule(this);
        } catch (Exception ignored) { /* 不中断主流程 */ }
    }

    /** 重排到点提醒。 */
    private void rescheduleMeds() {
        try {
            // Items in the "med" prefs are stored one per line.
            String raw = getSharedPreferences("med", MODE_PRIVATE).getString("items", "");
            if (raw == null || raw.isEmpty()) return;
            for (String line : raw.split("\n")) {
                // Each non-blank trimmed line goes to MedActivity.schedule.
                if (!line.trim().isEmpty()) MedActivity.schedule(this, line.trim());
            }
        } catch (Exception ignored) {
        }
    }

    private void open(String id) {
        inHome = true;
        // "timer" and "notes" open the same activity class. "timer" adds the extra start=timer.
        switch (id) {
            case "timer": startInner(new Intent().setClassName(this,
                    "com.example.a11ynotes.MainActivity").putExtra("start", "timer"), "时光计时"); break;
            case "notes": openInner("com.example.a11ynotes.MainActivity", "时光笔记"); break;
            case "type": openInner("com.example.typepractice.MainActivity", "打字小练"); break;
            case "daka": openInner("com.elvaria.daka.MainActivity", "每日打卡"); break;
            case "zd": openInner("com.elvaria.zdcheck.MainActivity", "争渡打卡"); break;
            case "countdown": openInner("com.elvaria.universe.CountdownActivity", "日期倒数"); break;
            case "med": openInner("com.elvaria.universe.MedActivity", "到点提醒"); break;
            case "birthday": openInner("com.elvaria.universe.BirthdayActivity", "生日提醒"); break;
            case "links": openInner("com.elvaria.universe.LinksActivity", "网址收藏"); break;
            case "units": openInner("com.elvaria.universe.UnitsActivity", "单位换算"); break;
            case "vault": openInner("com.elvaria.universe.VaultActivity", "密码箱"); break;
            case "qr": openInner("com.elvaria.universe.QrActivity", "二维码生成"); break;
            case "expire": openInner("com.elvaria.universe.ExpireActivity", "到期备忘"); break;
            case "sleep": openInner("com.elvaria.universe.SleepActivity", "睡眠记录"); break;
            case "zip": openInner("com.elvaria.universe.ZipActivity", "压缩解压"); break;

            case "capsule": openInner("com.elvaria.universe.CapsuleActivity", "时光胶囊"); break;
            case "compass": openInner("com.elvaria.universe.CompassActivity", "指南针"); break;
            // An unknown id rebuilds the home screen.
            default: showHome(); break;
        }
    }

    /**
     * Off home, back rebuilds home. On home, exit needs two presses within 2000 ms. Example:
     * presses at t and t+1500 exit. A second press at t+2500 shows the toast again and restarts
     * the window.
     */
    @Override
    public void onBackPressed() {
        // 不在首页：退回首页。首页：两秒内按两下才真退。
        if (!inHome) { showHome(); return; }
        long now = System.currentTimeMillis();
        if (now - lastBackAt < 2000) { super.onBackPressed(); return; }
        lastBackAt = now;
        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
    }
}
