/*
 * Deletes files in the app's private attachments directory that no notes row references, working
 * on a one-off background thread named orphan-clean. It reads every attachments value from the
 * database, opened read-only, and joins them with newlines into one string. It then keeps any file
 * modified in the last 7 days or whose name occurs in that string. Subdirectories are skipped, and
 * any exception, per file or overall, is swallowed.
 */
package com.elvaria.universe;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 附件孤儿清理：扫 attachments/ 目录，把 DB 里任何记录都没在引用的文件删掉。
 *
 * 只管 app 内部私有目录 attachments/。
 *
 * 两道安全闸，宁可多留一个孤儿也绝不误删：
 *   ① 7 天宽限——最近 7 天内改过的文件不当孤儿。
 *   ② 文件名匹配——DB 里任一 attachments 字段含这个文件名就视为在用，不删。
 */
public class OrphanClean {

    /**
     * 入口：在后台线程里干完自己退出。
     * 整段包在容错里——任何异常静默吞掉，绝不影响主流程。
     */
    public static void run(final Context ctx) {
        new Thread(() -> {
            try {
                File dir = new File(ctx.getFilesDir(), "attachments");
                File[] files = dir.listFiles();
                if (files == null || files.length == 0) return;          // 空目录/拿不到文件列表 → 什么都不做
                File dbFile = ctx.getDatabasePath("notes_v2.db");
                // With no database file no references can be read, so the method stops instead of
                // treating every file as an orphan.
                if (!dbFile.exists()) return;

                // 把全部附件字段拼成一大串；只读开库
                StringBuilder all = new StringBuilder();
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try {
                    Cursor c = db.rawQuery("SELECT attachments FROM notes", null);
                    try {
                        while (c.moveToNext()) {
                            String s = c.getString(0);
                            if (s != null) all.append(s).append('\n');
                        }
                    } finally {
                        try { c.close(); } catch (Exception ignore) {}
                    }
                } finally {
                    try { db.close(); } catch (Exception ignore) {}
                }

                // 7 × 24 × 3600 × 1000 = 604,800,000 ms; the L keeps the whole product in long
                // arithmetic.
                long grace = 7L * 24 * 3600 * 1000;  // 7 天宽限
                long now = System.currentTimeMillis();
                for (File f : files) {
                    try {
                        if (f == null || f.isDirectory()) continue;
                        if (now - f.lastModified() < grace) continue;     // 不满 7 天一律保留
                        // Plain substring search over all rows: a name found anywhere, even inside
                        // a longer value, keeps the file.
                        if (all.indexOf(f.getName()) >= 0) continue;      // 被 DB 引用就保留
                        f.delete();                                        // 文件名匹配+宽限都过了 → 孤儿
                    } catch (Exception e) { /* 单个失败跳过，不影响其它 */ }
                }
            } catch (Throwable t) {
                // 任何意外 → 静默放弃
            }
        }, "orphan-clean").start();
    }
}
