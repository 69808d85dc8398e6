/*
 * Talks to the forum's login and check-in endpoints with blocking POST requests, and turns every
 * outcome into a message string or Result instead of an exception. Each request goes open, then
 * send, then read. login keeps the session cookie in the public cookie field, and checkIn sends
 * it, so check-in without a prior login reports an expired session if the server answers 401 or
 * "expired". The server address is read once per instance, when the base field is initialized.
 */
package com.elvaria.zdcheck;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 跟争渡论坛说话的客户端，走 HttpURLConnection（http、https 都行），都是阻塞调用，超时短，不往外抛异常。
 *
 * 论坛这边的约定：
 *   POST /login    表单 user、pass；成了回 Set-Cookie: sid=…，正文 {"state":"ok"}，
 *                  不成正文 {"state":"error","msg":"原因"}
 *   POST /checkin  带 Cookie: sid=…；正文 {"state":"ok"|"done"|"expired"|"error","msg":"…"}，
 *                  done 是今天已经打过，expired 是会话过期（HTTP 401）
 * 论坛地址是设置：prefs "zd" 里的 "server"，没设就用争渡的网址。
 */
public class ZdClient {

    /** 论坛地址默认值 */
    static final String DEFAULT_SERVER = "https://www.zd.hk";
    /**
     * When either timeout passes, HttpURLConnection throws SocketTimeoutException, which login and
     * checkIn report as no reply.
     */
    private static final int CONNECT_MS = 8000, READ_MS = 10000;

    /** 登录凭据，形如 sid=…；空串表示还没登录 */
    public String cookie = "";

    /**
     * Computed at construction, so changing the "server" setting affects only clients created
     * afterwards.
     */
    private final String base = server();

    public static class Result {
        public boolean ok;
        public String message = "";

        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    /** 登录：成了返回空串并记下 cookie，不成返回一句原因 */
    public String login(String user, String pass) {
        try {
            String form = "user=" + URLEncoder.encode(user, "UTF-8")
                    + "&pass=" + URLEncoder.encode(pass, "UTF-8");
            HttpURLConnection h = open("/login");
            h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            send(h, form);
            JSONObject o = read(h);
            // read gives null for an empty or non-JSON body, so the status code is the only detail
            // left to show.
            if (o == null) return "论坛回的话看不懂（" + h.getResponseCode() + "）";
            if (!"ok".equals(o.optString("state"))) return o.optString("msg", "登录没成");
            String sid = sid(h);
            // A state of "ok" without a sid cookie still counts as failure, and cookie keeps its
            // old value.
            if (sid.isEmpty()) return "论坛没给登录凭据";
            cookie = sid;
            return "";
        } catch (SocketTimeoutException e) {
            return "论坛半天没回话";
        } catch (Exception e) {
            return "连不上论坛，看看网络";
        }
    }

    /** 打卡；今天已经打过也算成 */
    public Result checkIn() {
        try {
            HttpURLConnection h = open("/checkin");
            if (!cookie.isEmpty()) h.setRequestProperty("Cookie", cookie);
            send(h, "");
            JSONObject o = read(h);
            String state = o == null ? "" : o.optString("state");
            String msg = o == null ? "" : o.optString("msg", "");
            // The 401 check comes before the null check, so a 401 with a non-JSON body is still
            // reported as an expired session.
            if (h.getResponseCode() == 401 || "expired".equals(state)) {
                return new Result(false, "会话过期" + (msg.isEmpty() ? "" : "｜" + msg));
            }
            if (o == null) return new Result(false, "论坛回的话看不懂（" + h.getResponseCode() + "）");
            boolean ok = "ok".equals(state) || "done".equals(state);
            // "done" also counts as success: {"state":"done"} with no msg gives Result(true,
            // "打卡成功").
            return new Result(ok, msg.isEmpty() ? (ok ? "打卡成功" : "打卡没成") : msg);
        } catch (SocketTimeoutException e) {
            return new Result(false, "论坛半天没回话");
        } catch (Exception e) {
            return new Result(false, "连不上论坛，看看网络");
        }
    }

    private HttpURLConnection open(String path) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(base + path).openConnection();
        h.setConnectTimeout(CONNECT_MS);
        h.setReadTimeout(READ_MS);
        // A redirect is returned as its own response instead of being followed.
        h.setInstanceFollowRedirects(false);
        h.setUseCaches(false);
        h.setRequestMethod("POST");
        // Output is enabled for every request, so checkIn sends an empty body.
        h.setDoOutput(true);
        return h;
    }

    private static void send(HttpURLConnection h, String body) throws Exception {
        try (OutputStream out = h.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 读回的 JSON；不是 JSON 给 null */
    private static JSONObject read(HttpURLConnection h) throws Exception {
        int code = h.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, because getInputStream
        // throws for those codes.
        InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
        if (in == null) return null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream i = in) {
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
        }
        try {
            return new JSONObject(b.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 Set-Cookie 里挑出 sid=…（头名大小写各家写法不一） */
    private static String sid(HttpURLConnection h) {
        // The status line's key is null, which equalsIgnoreCase treats as no match.
        for (Map.Entry<String, List<String>> e : h.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(e.getKey())) continue;
            for (String c : e.getValue()) {
                // Only the part before the first ';' is kept: "sid=abc; Path=/; HttpOnly" gives
                // "sid=abc", while a bare "sid=" fails the length check.
                String kv = c.split(";", 2)[0].trim();
                if (kv.startsWith("sid=") && kv.length() > 4) return kv;
            }
        }
        return "";
    }

    /** 论坛地址：没带 Context 进来，跟 Secret 一样用当前进程的 Application 读设置 */
    static String server() {
        try {
            Context c = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            String s = c.getSharedPreferences("zd", Context.MODE_PRIVATE).getString("server", "");
            if (!s.trim().isEmpty()) return s.trim().replaceAll("/+$", "");
        } catch (Exception ignored) {}
        return DEFAULT_SERVER;
    }
}
