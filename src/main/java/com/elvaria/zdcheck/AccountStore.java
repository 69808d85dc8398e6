/*
 * Keeps every account as one JSON array string under the key "accounts", with a shared run log and
 * per-account last-success times in the same SharedPreferences file. Every read parses the whole
 * array again, and every change rewrites the whole array through write. AlarmHelper, CheckReceiver
 * and EditActivity all go through this file. That same file is also read and written by Cfg, and
 * both classes write the "log" key.
 */
package com.elvaria.zdcheck;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/** 把所有账号和最近的运行记录存起来，用 SharedPreferences */
public class AccountStore {

    /**
     * Same file name as Cfg.sp, so keys written there are visible here.
     */
    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("zd", Context.MODE_PRIVATE);
    }

    /** 所有账号，按添加顺序排 */
    public static List<Account> list(Context c) {
        List<Account> out = new ArrayList<>();
        try {
            // Bad JSON stops the loop and keeps whatever accounts were read before it. If the
            // array itself cannot be parsed, the result is empty.
            JSONArray arr = new JSONArray(sp(c).getString("accounts", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(Account.from(arr.getJSONObject(i)));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** 找一个账号，找不到返回空 */
    public static Account get(Context c, int id) {
        // Each lookup re-reads and parses the full list. The Account returned is a fresh object,
        // not shared with other callers.
        for (Account a : list(c)) if (a.id == id) return a;
        return null;
    }

    /** 保存（没编号就给新账号发一个编号） */
    public static void save(Context c, Account acc) {
        List<Account> all = list(c);
        // A positive id that is not in the list yet is added at the end with the id it already
        // has.
        if (acc.id > 0) {
            boolean found = false;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id == acc.id) {
                    all.set(i, acc);
                    found = true;
                    break;
                }
            }
            if (!found) all.add(acc);
        } else {
            // New ids are one above the largest in use, so with ids 1, 2 and 5 the next is 6. If
            // the highest account is deleted, its id can be handed out again.
            int max = 0;
            for (Account a : all) max = Math.max(max, a.id);
            acc.id = max + 1;
            all.add(acc);
        }
        write(c, all);
    }

    public static void delete(Context c, int id) {
        List<Account> all = list(c);
        // Walks backwards so that remove(i) does not shift the entries still to be checked; every
        // duplicate of the id goes.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        write(c, all);
    }

    private static void write(Context c, List<Account> all) {
        JSONArray arr = new JSONArray();
        for (Account a : all) arr.put(a.toJson());
        // apply writes asynchronously, but a later sp read in this process already sees the new
        // value.
        sp(c).edit().putString("accounts", arr.toString()).apply();
    }

    // ── 运行日志：所有账号的结果都混一起，打上账号名就分清了 ──

    public static String log(Context c) {
        return sp(c).getString("log", "");
    }

    public static void clearLog(Context c) {
        sp(c).edit().putString("log", "").apply();
    }

    /** 记一条：谁、成不成、说什么，最新的在最上面 */
    public static void addLog(Context c, String who, boolean ok, String text) {
        // Each entry is a time and name line, then a tick or cross line. Any full-width bar in the
        // text becomes a line break.
        String t = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
        String line = t + "　" + (who.isEmpty() ? "未填账号" : who)
                + "\n" + (ok ? "✔ " : "✘ ") + text.replace("｜", "\n");
        String old = log(c);
        String all = old.isEmpty() ? line : line + "\n\n" + old;
        // The newest entry sits at the start, so trimming to 6000 characters drops the oldest. The
        // text is then cut back to the last blank line, so no half entry is left. If the newest
        // entry alone is longer than 6000 characters, it stays cut at 6000.
        if (all.length() > 6000) {
            all = all.substring(0, 6000);
            int cut = all.lastIndexOf("\n\n");
            if (cut > 0) all = all.substring(0, cut);
        }
        sp(c).edit().putString("log", all).apply();
    }

    // ── 每个账号自己记着最近一次成功的打卡时间，“今天点过了吗”靠它 ──

    public static long lastOk(Context c, int id) {
        // 0 means no success has been recorded for this id.
        return sp(c).getLong("ok_" + id, 0);
    }

    public static void setLastOk(Context c, int id, long t) {
        sp(c).edit().putLong("ok_" + id, t).apply();
    }

    public static boolean doneToday(Context c, int id) {
        long t = lastOk(c, id);
        if (t <= 0) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Compares local calendar dates as yyyyMMdd text, so a success at 23:59 no longer counts
        // after midnight.
        return f.format(new Date(t)).equals(f.format(new Date()));
    }

    /** 打卡完弹不弹手机通知，全局的开关 */
    public static boolean notifyOn(Context c) {
        // Defaults to on when the key has never been written.
        return sp(c).getBoolean("notify", true);
    }

    public static void setNotifyOn(Context c, boolean on) {
        sp(c).edit().putBoolean("notify", on).apply();
    }

    /** 几个账号开了自动打卡 */
    public static int enabledCount(Context c) {
        int n = 0;
        // Parses the full list on every call.
        for (Account a : list(c)) if (a.enabled) n++;
        return n;
    }
}
