/*
 * Reads and writes a single set of account settings stored straight under keys like "account" and
 * "hour", in the same "zd" file that AccountStore uses. The password and cookie are passed through
 * Secret just as Account does. addLog writes the same "log" key as AccountStore.addLog, so entries
 * from both end up in one string.
 */
package com.elvaria.zdcheck;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 把设置存到手机里，存好了重启也不会丢 */
public class Cfg {

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("zd", Context.MODE_PRIVATE);
    }

    public static String account(Context c) { return sp(c).getString("account", ""); }
    /**
     * Stored values must have been written through Secret.enc for dec to give back the real text.
     */
    public static String password(Context c) { return Secret.dec(sp(c).getString("password", "")); }
    public static String cookie(Context c) { return Secret.dec(sp(c).getString("cookie", "")); }
    public static int hour(Context c) { return sp(c).getInt("hour", 8); }
    public static int minute(Context c) { return sp(c).getInt("minute", 0); }
    public static boolean enabled(Context c) { return sp(c).getBoolean("enabled", false); }

    /**
     * Gives a fixed placeholder message when no log has been stored yet, whereas AccountStore.log
     * gives an empty string.
     */
    public static String lastLog(Context c) { return sp(c).getString("log", "还没跑过"); }

    /** 记住登录信息 */
    public static void saveCookie(Context c, String v) {
        sp(c).edit().putString("cookie", Secret.enc(v)).apply();
    }

    /** 记一条运行日志，最新的排最前面，最多留一点点 */
    public static void addLog(Context c, String line) {
        SharedPreferences p = sp(c);
        String old = p.getString("log", "");
        String t = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date());
        String all = t + "  " + line;
        if (!old.isEmpty()) all += "\n\n" + old;
        // Keeps the newest 4000 characters, and unlike AccountStore.addLog does not trim back to
        // an entry boundary.
        if (all.length() > 4000) all = all.substring(0, 4000);
        p.edit().putString("log", all).apply();
    }

    /** 打卡时间显示成 08:30 这样好看的样子 */
    public static String timeText(Context c) {
        return String.format(Locale.CHINA, "%02d:%02d", hour(c), minute(c));
    }

    public static boolean notifyOn(Context c) {
        return sp(c).getBoolean("notify", true);
    }
}
