/*
 * Keeps a per-day sleep log in shared preferences as one JSON string and shows it. Each button tap
 * goes through mark, which reads the whole map via days, picks a date key, updates one record,
 * writes the whole map back via save and then calls render. render redraws today's summary, this
 * month's average and the recent rows from the same stored map. Long-pressing a row leads to
 * editDay or a delete, and both re-read, save and render again. No copy of the map is kept between
 * calls, so the preferences string is the only state.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 记两个时间——几点睡的，几点起的——一天一行。
 * 存成 {"yyyy-MM-dd":{"bed":"23:40","wake":"07:05"}}。
 * 睡觉按钮按一下就按当前时分记一个；起床按钮先看今天有没有记睡觉
 * ——有就给今天记起床，没有而昨天记了睡觉没记起床，就补到昨天。
 */
public class SleepActivity extends Activity {

    private static final String SP = "sleep", KEY = "days";

    private TextView today, stats;
    private LinearLayout list;

    /**
     * Lets the first onResume pass without a redraw, since it follows onCreate's own render; later
     * resumes re-read storage and render again.
     */
    private boolean resumedOnce = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!resumedOnce) { resumedOnce = true; return; }
        try { render(); } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // When SafeLock.enter returns false, onCreate stops here, so no views are built and no
        // content is set.
        if (!SafeLock.enter(this, "sleep")) return;
        Skin.load(this);
        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "睡眠记录", this::finish));

        today = Ui.label(this, "", 18, Ui.TEXT, true);
        today.setFocusable(true);
        root.addView(today, lp());
        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
        bl.topMargin = Ui.dp(this, 10);
        Button bedBtn = new Button(this);
        bedBtn.setText("记睡觉"); bedBtn.setTextSize(18); bedBtn.setAllCaps(false);
        bedBtn.setTextColor(Ui.TEXT);
        bedBtn.setBackground(Ui.round(this, Ui.CARD, 12));
        bedBtn.setContentDescription("记睡觉");
        bedBtn.setOnClickListener(v -> mark(true));
        btns.addView(bedBtn, new LinearLayout.LayoutParams(0, Ui.dp(this, 54), 1));
        Button wakeBtn = new Button(this);
        wakeBtn.setText("记起床"); wakeBtn.setTextSize(18); wakeBtn.setAllCaps(false);
        wakeBtn.setTextColor(Ui.TEXT);
        wakeBtn.setBackground(Ui.round(this, Ui.CARD, 12));
        wakeBtn.setContentDescription("记起床");
        wakeBtn.setOnClickListener(v -> mark(false));
        LinearLayout.LayoutParams wakeLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 54), 1);
        wakeLp.leftMargin = Ui.dp(this, 10);
        btns.addView(wakeBtn, wakeLp);
        root.addView(btns, bl);

        stats = Ui.label(this, "", 16, Ui.SUB, false);
        stats.setFocusable(true);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2);
        sl.topMargin = Ui.dp(this, 12);
        root.addView(stats, sl);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(list, new ScrollView.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        render();
        Ui.focus(bedBtn);
    }

    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 8);
        return p;
    }

    private JSONObject days() {
        // A missing key parses as an empty object. Unreadable stored text also yields an empty
        // object, and the next save writes that object, plus any new entry, over the stored
        // string.
        try { return new JSONObject(getSharedPreferences(SP, MODE_PRIVATE).getString(KEY, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private void save(JSONObject o) {
        // apply updates the in-memory preferences at once, so the days() call in the render that
        // follows already sees the new entry.
        getSharedPreferences(SP, MODE_PRIVATE).edit().putString(KEY, o.toString()).apply();
    }

    private String nowText() {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
    }
    private String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
    private String yesterdayKey() { return dayKey(-1); }
    /**
     * Offset is in days from now; Calendar.add carries the change across month and year ends.
     */
    private String dayKey(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    /**
     * Every record goes under today's date key, except a bed time after today's wake, which goes
     * under tomorrow's, and the one case below where a wake time is attached to yesterday.
     */
    private void mark(boolean bed) {
        JSONObject all = days();
        // Today's night is already over (it was marked after midnight and woken from), so a new
        // bed time starts tomorrow's record, and tomorrow's wake goes with it.
        JSONObject t = all.optJSONObject(todayKey());
        // Example: today's record is {bed 00:30, wake 07:10}, and bed is pressed at 23:40. The new
        // bed time goes under tomorrow's key, so it is not mixed into today's finished night. Wake
        // presses always start from today's key.
        String k = bed && t != null && !t.optString("wake", "").isEmpty() ? dayKey(1) : todayKey();
        JSONObject d = all.optJSONObject(k);
        if (d == null) d = new JSONObject();
        try {
            if (bed) {
                String old = d.optString("bed", "");
                // A second bed press for the same key asks before overwriting. The dialog's
                // handler holds the map and record read at press time and writes that snapshot
                // back.
                if (!old.isEmpty()) {
                    JSONObject cur = d;
                    new AlertDialog.Builder(this)
                            .setTitle("今天已经记了 " + old + " 睡的")
                            .setMessage("要把睡觉时间改成现在吗")
                            .setPositiveButton("改成现在", (x, y) -> {
                                try { cur.put("bed", nowText()); all.put(k, cur); save(all); }
                                catch (Exception ignored) {}
                                render(); Toast.makeText(this, "改成现在了", Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton("原来那次留着", null).show();
                    // Returns before the shared save below, so nothing is stored unless the user
                    // confirms.
                    return;
                }
                d.put("bed", nowText());
            } else {
                // 如果今天还没记睡觉就记起床——多半是昨晚那次睡到今天，补到昨天
                if (!d.has("bed")) {
                    JSONObject y = all.optJSONObject(yesterdayKey());
                    // The wake time moves to yesterday only when yesterday has a bed time and no
                    // wake. Otherwise it falls through and is stored under today, even without a
                    // bed time.
                    if (y != null && !y.optString("bed", "").isEmpty()
                            && y.optString("wake", "").isEmpty()) {
                        y.put("wake", nowText());
                        all.put(yesterdayKey(), y);
                        save(all); render();
                        Toast.makeText(this, "记到昨晚那条上了", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                d.put("wake", nowText());
            }
            // The record d may be a new object not yet in the map, so it is put back before the
            // whole map is saved.
            all.put(k, d);
            save(all);
        } catch (Exception ignored) {}
        // An exception from put skips the save but still reaches render and the toast.
        render();
        Toast.makeText(this, bed ? "记下睡觉时间了" : "记下起床时间了", Toast.LENGTH_SHORT).show();
    }

    private void render() {
        JSONObject all = days();
        String k = todayKey();
        JSONObject d = all.optJSONObject(k);
        // Today's line has four cases, chosen by which of bed and wake are present; a wake without
        // a bed is worded as last night not being marked.
        String bed = d == null ? "" : d.optString("bed", "");
        String wake = d == null ? "" : d.optString("wake", "");
        if (bed.isEmpty() && wake.isEmpty()) today.setText("今天还没记");
        else if (!bed.isEmpty() && wake.isEmpty()) today.setText("今天 " + bed + " 睡的，还没记起床");
        else if (bed.isEmpty()) today.setText("今天 " + wake + " 起的，昨晚没记睡觉");
        else today.setText("今天 " + bed + " 睡，" + wake + " 起，" + span(bed, wake));

        // 这个月平均睡多久
        String ym = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
        // Keys are matched to this month by their yyyy-MM prefix. Records with a zero duration
        // (missing, unparsable or equal times) are left out of both the sum and the count, and
        // short7 counts nights under 420 minutes.
        long sum = 0; int n = 0, short7 = 0;
        Iterator<String> it = all.keys();
        while (it.hasNext()) {
            String kk = it.next();
            if (!kk.startsWith(ym)) continue;
            JSONObject o = all.optJSONObject(kk);
            if (o == null) continue;
            int m = minutes(o.optString("bed", ""), o.optString("wake", ""));
            if (m > 0) { sum += m; n++; if (m < 7 * 60) short7++; }
        }
        // The average uses integer division. For example, 3 nights totalling 1330 minutes give
        // 443, shown as 7 小时 23 分.
        if (n == 0) stats.setText("这个月还没攒下记录");
        else stats.setText("这个月记了 " + n + " 天，平均睡 "
                + hm((int)(sum / n)) + (short7 > 0 ? "，其中 " + short7 + " 天不到七小时" : ""));

        list.removeAllViews();
        ArrayList<String> ks = new ArrayList<>();
        Iterator<String> ii = all.keys();
        while (ii.hasNext()) ks.add(ii.next());
        // Keys are yyyy-MM-dd, so reverse string order puts the newest date first.
        Collections.sort(ks, (a, b) -> b.compareTo(a));
        // 只看最近的 14 个日期
        int shown = 0;
        for (String kk : ks) {
            // The cap counts every key taken from the sorted list, including ones skipped below as
            // empty, so fewer than 14 rows can appear.
            if (shown++ >= 14) break;
            JSONObject o = all.optJSONObject(kk);
            if (o == null) continue;
            String b = o.optString("bed", ""), wk = o.optString("wake", "");
            if (b.isEmpty() && wk.isEmpty()) continue;
            String line;
            // substring(5) drops the year and leaves MM-dd.
            if (b.isEmpty()) line = kk.substring(5) + "，" + wk + " 起，没记睡觉";
            else if (wk.isEmpty()) line = kk.substring(5) + "，" + b + " 睡，没记起床";
            else line = kk.substring(5) + "，" + b + " 到 " + wk + "，" + span(b, wk);
            Button row = new Button(this);
            row.setText(line); row.setTextSize(16); row.setAllCaps(false);
            row.setTextColor(Ui.SUB);
            row.setBackground(Ui.round(this, Ui.CARD, 10));
            row.setOnLongClickListener(v -> {
                // The edit callback opens editDay for this key. The delete callback re-reads
                // storage instead of using the map captured by this render, so entries saved since
                // then are kept.
                RowMenu.ask(this, kk, "这一天要删掉吗",
                        () -> editDay(kk),
                        () -> { JSONObject a = days(); a.remove(kk); save(a); render(); Toast.makeText(this, "删了", Toast.LENGTH_SHORT).show(); });
                return true;
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
            rp.topMargin = Ui.dp(this, 8);
            list.addView(row, rp);
        }
    }

    /**
     * Any result of zero or less is shown as a duration that cannot be worked out.
     */
    private String span(String b, String wk) {
        int m = minutes(b, wk);
        return m <= 0 ? "时长算不出来" : "睡了 " + hm(m);
    }
    /**
     * Gives the minutes from bed to wake on a 24-hour clock, wrapping past midnight. For 23:40 to
     * 07:05 it computes 425 - 1420 = -995, then adds 1440 to give 445. A parse failure returns 0,
     * and so do equal times.
     */
    private int minutes(String b, String wk) {
        try {
            String[] a = b.split(":"), c = wk.split(":");
            int s = Integer.parseInt(a[0]) * 60 + Integer.parseInt(a[1]);
            int e = Integer.parseInt(c[0]) * 60 + Integer.parseInt(c[1]);
            int d = e - s;
            return d < 0 ? d + 24 * 60 : d;
        } catch (Exception e) { return 0; }
    }
    /**
     * Examples: 445 gives 7 小时 25 分, 420 gives 7 小时, and 45 gives 45 分钟.
     */
    private String hm(int m) {
        int h = m / 60, mi = m % 60;
        if (h == 0) return mi + " 分钟";
        return mi == 0 ? h + " 小时" : h + " 小时 " + mi + " 分";
    }

    private void editDay(String k) {
        JSONObject all = days();
        JSONObject o = all.optJSONObject(k);
        // The dialog is prefilled with the stored times, and a missing record gives two empty
        // fields.
        String oldBed = o == null ? "" : o.optString("bed", "");
        String oldWake = o == null ? "" : o.optString("wake", "");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText bi = new EditText(this);
        bi.setHint("几点睡的，比如 23:30"); bi.setTextSize(18); bi.setSingleLine(true);
        bi.setContentDescription("几点睡的，比如 23:30");
        bi.setText(oldBed);
        EditText wi = new EditText(this);
        wi.setHint("几点起的，比如 7:20"); wi.setTextSize(18); wi.setSingleLine(true);
        wi.setContentDescription("几点起的，比如 7:20");
        wi.setText(oldWake);
        box.addView(bi); box.addView(wi);
        new AlertDialog.Builder(this).setTitle(k)
                .setMessage("改这两个时间，空着就代表那段没记")
                .setView(box)
                .setPositiveButton("保存", (x, y) -> {
                    // Both fields are checked first. If either is null the dialog is dismissed
                    // with a hint toast, and nothing is saved.
                    String nb = okTime(bi), nw = okTime(wi);
                    if (nb == null || nw == null) {
                        Toast.makeText(this, "时间写成 23:30 这样", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject n = new JSONObject();
                    try {
                        if (!nb.isEmpty()) n.put("bed", nb);
                        if (!nw.isEmpty()) n.put("wake", nw);
                        JSONObject a = days();
                        // Clearing both fields removes the date key instead of storing an empty
                        // object. The map is re-read here, so entries saved while the dialog was
                        // open are kept.
                        if (n.length() == 0) a.remove(k); else a.put(k, n);
                        save(a);
                    } catch (Exception ignored) {}
                    render(); Toast.makeText(this, "改好了", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Returns "" for a blank field, null for text that cannot be read as a time, and otherwise a
     * zero-padded HH:mm.
     */
    private String okTime(EditText e) {
        String v = e.getText() == null ? "" : e.getText().toString().trim();
        if (v.isEmpty()) return "";
        // A full-width colon, a dot and 点 all become ':', so 7点20 and 7.20 both give 07:20. A lone
        // hour such as 23 gets minute 00.
        String s = v.replace("：", ":").replace(".", ":").replace("点", ":");
        String[] p = s.split(":");
        try {
            // Non-digits are stripped from each part, so 7点20分 still parses. A part with no digits
            // makes parseInt throw, which returns null.
            int h = Integer.parseInt(p[0].replaceAll("[^0-9]", ""));
            int m = p.length > 1 ? Integer.parseInt(p[1].replaceAll("[^0-9]", "")) : 0;
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return String.format(Locale.CHINA, "%02d:%02d", h, m);
        } catch (Exception ex) { return null; }
    }
}
