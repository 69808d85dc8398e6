/*
 * Holds one account's settings and turns them into and back from a JSON object. The password and
 * cookie go out through Secret.enc in toJson and come back through Secret.dec in from, so the two
 * methods must stay paired. AccountStore keeps a list of these objects as one JSON array.
 */
package com.elvaria.zdcheck;

import java.util.Locale;

import org.json.JSONObject;

/** 一个账号的全部设置。一部手机可以装好多个账号 */
public class Account {

    /**
     * Ids of 0 or below mean not stored yet, and AccountStore.save then hands out a new one.
     */
    public int id;            // 账号编号，从 1 往上长，不会重复
    public String user = "";  // 手机号或者邮箱
    public String pass = "";  // 登录密码
    public String cookie = "";// 记住的登录信息
    public int hour = 8;      // 要在几点打卡
    public int minute = 0;
    public boolean enabled = false; // 要不要自动打卡

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // A failed put is swallowed, so a partly filled object can still be returned and saved.
        try {
            o.put("id", id);
            o.put("user", user);
            o.put("pass", Secret.enc(pass));
            o.put("cookie", Secret.enc(cookie));
            o.put("hour", hour);
            o.put("minute", minute);
            o.put("enabled", enabled);
        } catch (Exception ignored) {
        }
        return o;
    }

    public static Account from(JSONObject o) {
        Account a = new Account();
        // Missing keys fall back to the field defaults, so partial records still load. A missing
        // id comes back as 0, and save would then treat the account as new.
        a.id = o.optInt("id", 0);
        a.user = o.optString("user", "");
        a.pass = Secret.dec(o.optString("pass", ""));
        a.cookie = Secret.dec(o.optString("cookie", ""));
        a.hour = o.optInt("hour", 8);
        a.minute = o.optInt("minute", 0);
        a.enabled = o.optBoolean("enabled", false);
        return a;
    }

    /** 打卡时间显示成 08:30 这样 */
    public String timeText() {
        // Pads both parts to two digits, so 8 and 5 give 08:05.
        return String.format(Locale.CHINA, "%02d:%02d", hour, minute);
    }

    /** 列表里摆的一行字 */
    public String brief() {
        return (user.isEmpty() ? "未填账号" : user)
                + "　每天 " + timeText()
                + (enabled ? "　已开" : "　已关");
    }
}
