/*
 * Binds port 0 so the system picks a free loopback port, which url reports; until publish runs,
 * every path answers 404, and publish and handle share the instance lock so a request never sees a
 * half-updated release.
 */
package com.elvaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 更新服务器的替身（Updater 问的那台）：在 127.0.0.1 上用 JDK 自带的 HTTP 服务器，
 * GET /version.json 给当前发布的版本 {code, name, apk, note}，GET /<apk> 给那个安装包的字节。
 * publish 换一个新版本；downloads 记安装包被下了几次。
 */
public final class UpdateServer implements AutoCloseable {
    private final HttpServer http;
    private long code;
    private String name, apk, note;
    private byte[] bytes = new byte[0];
    private int downloads;

    public UpdateServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** 发布一个版本：版本号、版本名、安装包内容、说明。 */
    public synchronized void publish(long code, String name, byte[] apk, String note) {
        this.code = code;
        this.name = name;
        this.apk = "quantum-" + code + ".apk";
        this.bytes = apk;
        this.note = note;
    }

    /** App 设置里填的地址。 */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public synchronized int downloads() { return downloads; }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type;
        synchronized (this) {
            if (path.equals("/version.json") && apk != null) {
                type = "application/json; charset=utf-8";
                body = ("{\"code\":" + code + ",\"name\":" + q(name) + ",\"apk\":" + q(apk)
                        + ",\"note\":" + q(note) + "}").getBytes(StandardCharsets.UTF_8);
            } else if (apk != null && path.equals("/" + apk)) {
                type = "application/vnd.android.package-archive";
                body = bytes;
                downloads++;
            } else {
                type = "text/plain";
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @Override public void close() { http.stop(0); }
}
