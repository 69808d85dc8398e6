/*
 * Robolectric tests for backup and restore. setUp seeds a vault prefs entry with Secret-encrypted
 * fields, a countdown prefs entry, a notes_v2.db row that points at local:a.m4a, and that
 * attachment file. Each test backs the data up and checks what restore brings back. Dialog-driven
 * steps go through the HubRobot helpers, while other tests call BackupPwd, BackupAll and
 * AutoBackup directly. clearApp wipes the same seeded data but leaves the written packages in the
 * external folder, so BackupAll.findLatest can still find them.
 */
package com.elvaria.universe;

import static com.elvaria.universe.HubRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvaria.zdcheck.Secret;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** H4：备份密码、一键备份、自动备份、从最新包恢复。 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context c = app();
    private final File att = new File(c.getFilesDir(), "attachments/a.m4a");

    @Before public void setUp() throws Exception {
        quietSettings();
        ShadowEnvironment.addExternalDir("sd"); // 有「所有文件访问」，包直接写进文件夹
        c.getSharedPreferences("vault", 0).edit().putString("items", new JSONArray().put(new JSONObject()
                .put("t", "邮箱").put("u", Secret.enc("me")).put("p", Secret.enc("pw/1"))).toString()).commit();
        c.getSharedPreferences("countdown", 0).edit().putString("items", "高考|2026-06-07").putInt("n", 3).commit();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("notes_v2.db"), null);
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, title TEXT, attachments TEXT)");
        // The attachments column holds the local: reference that matches the file at att, so a
        // full restore has to bring back both the row and the file.
        db.execSQL("INSERT INTO notes (title, attachments) VALUES (?, ?)", new Object[]{"买菜", "local:a.m4a"});
        db.close();
        att.getParentFile().mkdirs();
        Files.write(att.toPath(), "录音".getBytes(StandardCharsets.UTF_8));
    }

    private void clearApp() {
        for (String n : new String[]{"vault", "countdown", "universe"}) c.getSharedPreferences(n, 0).edit().clear().commit();
        c.getDatabasePath("notes_v2.db").delete();
        att.delete();
        quietSettings();
    }

    private String noteTitle() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getDatabasePath("notes_v2.db").getPath(), null, 0);
             Cursor cur = db.rawQuery("SELECT title FROM notes", null)) {
            // Returns the first row's title, or null when the table is empty or has just been
            // recreated without rows.
            return cur.moveToFirst() ? cur.getString(0) : null;
        }
    }

    private void menu(MainActivity a, int which) {
        // Opens the overflow entry, then item 1 of that menu, then the given item of the backup
        // submenu; these tests use 0 for the password, 2 for backing up now and 3 for restoring.
        find(content(a), "更多").performClick();
        item(1); // 备份与恢复
        item(which);
    }

    /** 设备份密码，一键备份：笔记库和口令在包里是密文；清空应用后恢复，问密码，错的不行，对的全回来。 */
    @Test public void backupThenRestoreIntoClearedApp() throws Exception {
        MainActivity a = hub(null).get();
        menu(a, 0); // 备份密码，还没设：输两遍
        ViewGroup box = (ViewGroup) first(dialog().getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) box.getChildAt(1)).setText("芝麻开门");
        answer("芝麻开门", AlertDialog.BUTTON_POSITIVE);
        answer(null, AlertDialog.BUTTON_NEGATIVE); // 密保以后再说
        assertEquals("芝麻开门", BackupPwd.get(c));
        menu(a, 2); // 一键备份
        waitFor("备份好", () -> "已备份到量子魔方文件夹中".equals(ShadowToast.getTextOfLatestToast()));
        BackupAll.Found f = BackupAll.findLatest(c);
        assertTrue(f.name.startsWith("量子魔方备份-"));
        try (ZipInputStream z = new ZipInputStream(c.getContentResolver().openInputStream(f.uri))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String body = new String(z.readAllBytes(), StandardCharsets.ISO_8859_1);
                // Each entry is read as ISO-8859-1 so every byte maps to one char; a plain SQLite
                // file would start with the header SQLite format 3, and the vault entry must not
                // contain s1:.
                if (e.getName().equals("notes_v2.db.enc")) assertFalse(body.startsWith("SQLite format 3"));
                if (e.getName().equals("prefs/vault.json")) assertFalse(body.contains("s1:"));
            }
        }

        clearApp();
        a = hub(null).get();
        // The wrong password goes first, and the loop reopens restore for the second try, so one
        // failure must leave the restore flow usable.
        for (String pwd : new String[]{"不对", "芝麻开门"}) {
            menu(a, 3); // 从备份恢复
            assertEquals("从备份恢复", title());
            answer(null, AlertDialog.BUTTON_POSITIVE);
            waitFor("问密码", () -> "这个备份有密码".equals(title()));
            answer(pwd, AlertDialog.BUTTON_POSITIVE);
            if (pwd.equals("不对")) waitFor("密码不对", () ->
                    "恢复没成：密码不对，或者这个包是别的手机备的".equals(ShadowToast.getTextOfLatestToast()));
        }
        // After success, every seeded item must be back: the vault password decrypts to pw/1,
        // countdown n is 3, the note title, the attachment bytes, and the backup password itself.
        waitFor("恢复完", () -> "恢复完成，正在重启".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject v = new JSONArray(c.getSharedPreferences("vault", 0).getString("items", "")).getJSONObject(0);
        assertEquals("pw/1", Secret.dec(v.getString("p")));
        assertEquals(3, c.getSharedPreferences("countdown", 0).getInt("n", 0));
        assertEquals("买菜", noteTitle());
        assertEquals("录音", new String(Files.readAllBytes(att.toPath()), StandardCharsets.UTF_8));
        assertEquals("芝麻开门", BackupPwd.get(c));
        // 重启自己：排了个闹钟拉起首页。
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // The restart is checked through the next scheduled alarm, whose PendingIntent must target
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(am).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    /** 忘记密码：密保错两回再问，第三回说错三回了、不再问；答对就用本机留的密码恢复。 */
    @Test public void forgotPasswordQaStopsAfterThree() throws Exception {
        BackupPwd.set(c, "k9");
        BackupPwd.saveQa(c, "小名叫啥", "阿福");
        BackupAll.run(c, "k9");
        MainActivity a = hub(null).get();
        forgotPassword(a);
        // The first two wrong answers show the retry toast and keep the dialog open; the third
        // shows the limit toast, and after 300 ms idle the dialog is gone.
        for (int i = 1; i <= 3; i++) {
            assertEquals("小名叫啥", title());
            answer("错", AlertDialog.BUTTON_POSITIVE);
            assertEquals(i < 3 ? "不对，再试一回" : "错三回了", ShadowToast.getTextOfLatestToast());
            idleFor(300);
            assertEquals(i < 3, dialog().isShowing());
        }
        // The three-strike limit covers one dialog only: a new forgot-password flow still accepts
        // the right answer and leads to a full restore.
        forgotPassword(a);
        answer("阿福", AlertDialog.BUTTON_POSITIVE);
        waitFor("恢复完", () -> "恢复完成，正在重启".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 从备份恢复，问密码时点忘记密码。 */
    private void forgotPassword(MainActivity a) {
        menu(a, 3); // 从备份恢复
        answer(null, AlertDialog.BUTTON_POSITIVE);
        waitFor("问密码", () -> "这个备份有密码".equals(title()));
        answer(null, AlertDialog.BUTTON_NEUTRAL);
    }

    /** 自动备份：闹钟拉起前台服务，用存着的密码备份，记下时间，再排明天。 */
    @Test public void autoBackupByAlarm() throws Exception {
        BackupPwd.set(c, "k9");
        // The receiver is called directly with AutoBackup.ACTION and must start AutoBackupService
        // rather than write the backup itself.
        new AutoBackup().onReceive(c, new Intent(AutoBackup.ACTION));
        Intent svc = shadowOf((Application) c).getNextStartedService();
        assertEquals(AutoBackupService.class.getName(), svc.getComponent().getClassName());
        // Robolectric records a started service without running it, so the service is built and
        // given a start command here.
        Robolectric.buildService(AutoBackupService.class, svc).create().startCommand(0, 1);
        waitFor("备份好了", () -> "备份好了".equals(ShadowToast.getTextOfLatestToast()));
        // The recorded backup time must fall within the last minute.
        assertTrue(c.getSharedPreferences("universe", 0).getLong("auto_backup_at", 0) > System.currentTimeMillis() - 60000);
        // 明天那次在提示之后才排，等它排上。
        waitFor("排明天", () -> shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null);
        assertTrue(restoreLatest("k9") >= 4);
    }

    private int restoreLatest(String pwd) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(BackupAll.findLatest(c).uri)) {
            return BackupAll.restore(c, in, pwd);
        }
    }

    /** 没密码的包本机不问密码就能恢复；换了手机（本机密钥没了）笔记库解不开，设置照样回来，说一声。 */
    @Test public void noPasswordOnlyThisPhone() throws Exception {
        // An empty password builds a package without one, and restore is then given null as the
        // password.
        BackupAll.run(c, "");
        clearApp();
        // With this device's key present, restore returns 5, leaves lastNote null and brings the
        // note database back.
        assertEquals(5, restoreLatest(null));
        assertNull(BackupAll.lastNote);
        assertEquals("买菜", noteTitle());

        for (String f : new String[]{"key", "app"}) { // 换手机：本机密钥丢了
            // Nulling Secret's static key and app fields and deleting secret.key under
            // noBackupFilesDir leaves no device key, as on a different phone.
            java.lang.reflect.Field k = Secret.class.getDeclaredField(f);
            k.setAccessible(true);
            k.set(null, null);
        }
        new File(c.getNoBackupFilesDir(), "secret.key").delete();
        clearApp();
        // Without the key, restore returns 4 instead of 5, sets lastNote and skips the note
        // database, yet still restores the countdown prefs.
        assertEquals(4, restoreLatest(null));
        assertNotNull(BackupAll.lastNote);
        assertFalse(c.getDatabasePath("notes_v2.db").exists());
        assertEquals(3, c.getSharedPreferences("countdown", 0).getInt("n", 0));
    }
}
