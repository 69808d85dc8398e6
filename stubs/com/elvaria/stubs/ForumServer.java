/*
 * 争渡论坛的替身：测试和启动时在 127.0.0.1 上起一个小 HTTP 服务，说 ZdClient 那套话。
 * 有真的状态：用户和密码、按 cookie（sid=…）认的会话（会过期）、每人每天只能打一次卡、连续天数。
 *   POST /login    表单 user、pass → Set-Cookie: sid=…，{"state":"ok"}；不对就 {"state":"error","msg":…}
 *   POST /checkin  Cookie: sid=… → {"state":"ok"|"done","msg":…}；会话没了或过期 → 401 {"state":"expired"}
 * 用法：ForumServer f = ForumServer.start(); f.addUser("u", "p");
 *       然后把 prefs "zd" 的 "server" 设成 f.url()。
 */
package com.elvaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ForumServer {

    private static final long SESSION_MS = 30 * 60_000L;

    private final HttpServer http;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessionUser = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionUntil = new ConcurrentHashMap<>();
    private final Map<String, LocalDate> lastDay = new HashMap<>();
    private final Map<String, Integer> streak = new HashMap<>();
    private final Map<String, Integer> total = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    private ForumServer(HttpServer http) { this.http = http; }

    /** 在 127.0.0.1 的空闲端口上起来 */
    public static ForumServer start() throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ForumServer f = new ForumServer(h);
        h.createContext("/login", ex -> f.serve(ex, true));
        h.createContext("/checkin", ex -> f.serve(ex, false));
        // 守护线程：测试跑完不拖住 JVM
        h.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "forum-stub"); t.setDaemon(true); return t; }));
        h.start();
        return f;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public ForumServer addUser(String user, String pass) { users.put(user, pass); return this; }

    /** 所有会话到期（像过了很久没来） */
    public void expireSessions() { for (String k : sessionUntil.keySet()) sessionUntil.put(k, 0L); }

    /** 这个用户一共打成了几次卡 */
    public synchronized int checkIns(String user) { return total.getOrDefault(user, 0); }

    private void serve(HttpExchange ex, boolean login) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, "error", "只收 POST", null); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (login) login(ex, form(body)); else checkIn(ex);
        } catch (Exception e) {
            answer(ex, 500, "error", "论坛出错了", null);
        }
    }

    private void login(HttpExchange ex, Map<String, String> f) throws IOException {
        String user = f.getOrDefault("user", ""), pass = f.getOrDefault("pass", "");
        String real = users.get(user);
        if (real == null) { answer(ex, 200, "error", "没有这个用户", null); return; }
        if (!real.equals(pass)) { answer(ex, 200, "error", "密码不对", null); return; }
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        sessionUser.put(sid.toString(), user);
        sessionUntil.put(sid.toString(), System.currentTimeMillis() + SESSION_MS);
        answer(ex, 200, "ok", "登录成功", "sid=" + sid + "; Path=/");
    }

    private void checkIn(HttpExchange ex) throws IOException {
        String sid = "";
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String kv : c.split(";")) if (kv.trim().startsWith("sid=")) sid = kv.trim().substring(4);
        String user = sessionUser.get(sid);
        if (user == null || sessionUntil.getOrDefault(sid, 0L) <= System.currentTimeMillis()) {
            sessionUser.remove(sid);
            sessionUntil.remove(sid);
            answer(ex, 401, "expired", "登录已失效，请重新登录", null);
            return;
        }
        String state, msg;
        synchronized (this) {
            LocalDate today = LocalDate.now(), last = lastDay.get(user);
            if (today.equals(last)) {
                state = "done";
                msg = "今天已经打过卡了｜连续 " + streak.get(user) + " 天";
            } else {
                int n = today.minusDays(1).equals(last) ? streak.get(user) + 1 : 1;
                streak.put(user, n);
                lastDay.put(user, today);
                total.merge(user, 1, Integer::sum);
                state = "ok";
                msg = "打卡成功｜连续 " + n + " 天";
            }
        }
        answer(ex, 200, state, msg, null);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void answer(HttpExchange ex, int code, String state, String msg, String setCookie) throws IOException {
        byte[] out = ("{\"state\":\"" + state + "\",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }
}
