package com.elvaria.universe;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 诊断日志：一行一条，记在应用自己的 files/diag.log 里，出什么错都不往外抛。 */
public final class Diag {
    private static final String FILE = "diag.log";
    /** 超过这么大就只留后一半。 */
    private static final long MAX = 64 * 1024;

    private Diag() {}

    public static void log(Context c, String area, String msg) { log(c, area, msg, null); }

    public static synchronized void log(Context c, String area, String msg, Throwable t) {
        try {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                    + " [" + area + "] " + msg;
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                line += "\n" + sw;
            }
            Log.w("Diag", line);
            File f = new File(c.getFilesDir(), FILE);
            if (f.length() > MAX) {
                String all = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
                java.nio.file.Files.write(f.toPath(), all.substring(all.length() / 2).getBytes("UTF-8"));
            }
            try (FileWriter w = new FileWriter(f, true)) { w.write(line + "\n"); }
        } catch (Throwable ignored) {}
    }
}
