/*
 * The crash text is built once in dump and written under one timestamped name to each directory in
 * turn. Each write has its own try, so a failure in the shared-storage copy still leaves the
 * private copy. After each write, prune trims that directory, and the handler then passes the
 * crash on to whichever handler was installed before.
 */
package com.elvaria.universe;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * 崩了有记录可查：闪退那一刻把时间、线程和调用栈写下来。
 *
 * 写两份：
 *   1. /sdcard/Documents/量子魔方/
 *   2. 应用私有目录（getFilesDir/crashlog/），做兜底。
 *
 * 挂 UncaughtExceptionHandler。写完再把原来的处理器接着叫一下，不吞异常。
 */
public class CrashBox {

    /**
     * Static, so it lasts for the whole process; a second install returns at once and the handler
     * is never chained twice.
     */
    private static boolean installed = false;

    /** 取 ApplicationContext，不持活动引用。只装一次。 */
    public static void install(Context ctx) {
        if (installed) return;
        installed = true;
        final Context c = ctx.getApplicationContext();
        // The previous handler is captured before being replaced, so the new handler can pass
        // every crash on to it.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Catching Throwable means even an Error thrown while dumping cannot stop the handoff
            // to prev.
            try { dump(c, t, e); } catch (Throwable ignore) {}
            // 自己这层翻车也不能挡住原来的崩溃流程
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    private static void dump(Context c, Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        sw.write("时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date()) + "\n");
        sw.write("线程：" + (t == null ? "?" : t.getName()) + "\n\n");
        // printStackTrace writes the whole trace, causes included, after the time and thread
        // header.
        e.printStackTrace(new PrintWriter(sw));
        String text = sw.toString();

        // The name has one-second resolution, so two dumps within the same second share a name and
        // the later one overwrites the earlier.
        String name = "崩溃记录-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA)
                .format(new Date()) + ".txt";

        // 1. /sdcard/Documents/量子魔方/ 用户直接能看
        try {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    "Documents/量子魔方");
            // The mkdirs result is not checked; if the directory is missing, write throws and the
            // catch skips this copy.
            if (!dir.exists()) dir.mkdirs();
            write(new File(dir, name), text);
            prune(dir);
        } catch (Throwable ignore) {}

        // 2. 应用私有目录兜底
        try {
            File dir = new File(c.getFilesDir(), "crashlog");
            if (!dir.exists()) dir.mkdirs();
            write(new File(dir, name), text);
            prune(dir);
        } catch (Throwable ignore) {}
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        try {
            // UTF-8 bytes keep the Chinese header readable.
            out.write(text.getBytes("UTF-8"));
        } finally {
            try { out.close(); } catch (Exception ignore) {}
        }
    }

    /** 记录多了删老的，最多留五份 */
    private static void prune(File dir) {
        try {
            File[] fs = dir.listFiles();
            if (fs == null) return;
            ArrayList<File> all = new ArrayList<>();
            // Only files matching the crash-record name pattern are counted, so other files in the
            // directory are never deleted.
            for (File f : fs) if (f.getName().startsWith("崩溃记录-") && f.getName().endsWith(".txt")) all.add(f);
            // Sorted newest first by modification time, so indices 5 and up are the oldest; with 7
            // records, the 2 oldest are deleted.
            Collections.sort(all, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
            for (int i = 5; i < all.size(); i++) {
                try { all.get(i).delete(); } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
    }
}
