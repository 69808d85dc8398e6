/*
 * Packs every shared preferences file, the notes database and the attachment files into one zip in
 * the shared Documents folder, and restores such a zip over the app's data. run builds the zip in
 * the cache through pack, then copies it to a stream from openTarget; findLatest locates the
 * newest package and restore reads one back. The first entry, info.json, says whether a backup
 * password was used. It carries either a salt plus an encrypted check value, or a token encrypted
 * with Secret, and restore verifies it before writing anything. With a password, a PBKDF2 key from
 * derive encrypts the database and re-encrypts the Secret values inside string preferences.
 * Without one, the data stays under Secret. lastNote is static state that restore sets for the
 * caller to show.
 */
package com.elvaria.universe;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.elvaria.zdcheck.Secret;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 一键备份：各工具的设置（SharedPreferences）、笔记库 notes_v2.db、附件 files/attachments
 * 打成一个包，放进共享区「文档/量子魔方」。
 *
 * 设了备份密码：笔记库和账号口令用这个密码加密，换手机输同一个密码就能全恢复。
 * 没设：笔记库用本机密钥（Secret）加密，口令照本机加密的样子放着，只有这台手机能解。
 */
public final class BackupAll {
    static final String DIR = "量子魔方";
    static final String PREFIX = "量子魔方备份-";
    static final String EXT = ".zip";
    private static final String DB = "notes_v2.db";
    private static final String ATT = "attachments";
    /** 包里的说明，总是第一项。 */
    private static final String E_INFO = "info.json";
    private static final String E_DB = "notes_v2.db.enc";
    private static final String CHECK = "量子魔方";
    /** 本机加密的值（Secret）和备份密码加密的值。 */
    private static final Pattern SECRET = Pattern.compile("s1:(?:[A-Za-z0-9+=]|\\\\?/)+");
    /**
     * Both patterns accept a slash with an optional leading backslash, because a JSON string saved
     * in a preference may hold / as \/. A match runs until the first character that is neither
     * base64 nor a slash.
     */
    private static final Pattern SEALED = Pattern.compile("b1:(?:[A-Za-z0-9+=]|\\\\?/)+");

    /** 上次恢复时没能恢复的部分，说给用户听；都恢复了就是空。 */
    public static String lastNote;

    private BackupAll() {}

    /** 包有密码，调用时没给。 */
    public static class NeedsPassword extends Exception {
        public NeedsPassword() { super("这个备份有密码"); }
    }

    /** 找到的备份包。 */
    public static class Found {
        public final String name;
        public final Uri uri;
        Found(String name, Uri uri) { this.name = name; this.uri = uri; }
    }

    /** 有没有「所有文件访问」；Android 11 以下不用这个权限，算有。 */
    public static boolean hasAll(Context c) {
        if (Build.VERSION.SDK_INT < 30) return true;
        // Any exception from the storage check counts as no access.
        try { return Environment.isExternalStorageManager(); } catch (Exception e) { return false; }
    }

    /** 启动备份、自动备份：用存着的备份密码。 */
    public static String run(Context c) throws Exception {
        // BackupPwd.get supplies the stored password. The two-argument run treats null the same as
        // empty.
        return run(c, BackupPwd.get(c));
    }

    /** 备份一次，返回包的文件名；没成就抛出来。pwd 为空就用本机密钥。 */
    public static synchronized String run(Context c, String pwd) throws Exception {
        // The yyyyMMdd-HHmmss stamp sorts as text in time order, which findLatest relies on when
        // it picks the greatest name.
        String name = PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date()) + EXT;
        // 先在缓存里打好包，整个写完再放进共享区，免得留半个包。
        File tmp = new File(c.getCacheDir(), "backup.part");
        try {
            // The zip stream is closed, which writes its central directory, before the copy
            // starts. Only a finished archive is sent to the shared folder.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp))) {
                pack(c, pwd == null ? "" : pwd, zos);
            }
            // out is closed in the finally even when the copy throws.
            OutputStream out = openTarget(c, name);
            try (InputStream in = Files.newInputStream(tmp.toPath())) { copy(in, out); }
            finally { out.close(); }
            return name;
        } finally {
            // The cache file is deleted whether packing, opening or copying succeeded or threw.
            // Because run is synchronized, two backups never write this one temp file at once.
            tmp.delete();
        }
    }

    private static void pack(Context c, String pwd, ZipOutputStream zos) throws Exception {
        // An empty pwd means device mode. A fresh 16-byte salt is drawn for each backup and saved
        // in info, so restore can derive the same key from the same password.
        boolean usePwd = !pwd.isEmpty();
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] key = usePwd ? derive(pwd, salt) : null;

        JSONObject info = new JSONObject();
        info.put("v", 1);
        info.put("time", System.currentTimeMillis());
        info.put("pwd", usePwd);
        if (usePwd) {
            info.put("salt", b64(salt));
            // check is 量子魔方 sealed with the key. Its 12 UTF-8 bytes become 12 IV bytes, 12
            // ciphertext bytes and a 16-byte tag, 40 in all before base64, and restore decrypts it
            // to test the password.
            info.put("check", b64(seal(key, CHECK.getBytes(StandardCharsets.UTF_8))));
        } else {
            // 本机的记号：换台手机解不开它。
            info.put("device", Secret.enc(CHECK));
        }
        // info.json is written first because restore rejects any package whose first entry is
        // something else.
        put(zos, E_INFO, info.toString().getBytes(StandardCharsets.UTF_8));

        // 各工具的设置，一个文件一项，值带类型。
        for (String sp : prefsNames(c)) {
            Map<String, ?> all = c.getSharedPreferences(sp, Context.MODE_PRIVATE).getAll();
            // An empty preferences file adds no entry, so restore leaves that file as it is.
            if (all.isEmpty()) continue;
            JSONObject o = new JSONObject();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) {
                    String s = (String) v;
                    // Each value becomes a two-element array holding a type tag and the value; a
                    // boolean true, for example, becomes ["b",true]. Only strings go through
                    // sealSecrets, and only in password mode.
                    o.put(e.getKey(), new JSONArray().put("s").put(usePwd ? sealSecrets(key, s) : s));
                } else if (v instanceof Boolean) o.put(e.getKey(), new JSONArray().put("b").put(v));
                else if (v instanceof Integer) o.put(e.getKey(), new JSONArray().put("i").put(v));
                else if (v instanceof Long) o.put(e.getKey(), new JSONArray().put("l").put(v));
                else if (v instanceof Float) o.put(e.getKey(), new JSONArray().put("f").put(String.valueOf(v)));
                else if (v instanceof Set) {
                    JSONArray a = new JSONArray();
                    // Set elements are written with String.valueOf and come back as a string set.
                    for (Object x : (Set<?>) v) a.put(String.valueOf(x));
                    o.put(e.getKey(), new JSONArray().put("set").put(a));
                }
            }
            put(zos, "prefs/" + sp + ".json", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        // 笔记库：先把 WAL 并进主文件再读。
        File db = c.getDatabasePath(DB);
        if (db.exists()) {
            try {
                SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                // A FULL checkpoint copies the write-ahead log into the main file, so the raw
                // bytes read next include recent writes. If opening or checkpointing throws, the
                // file is read as it stands.
                try (Cursor cur = d.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) { cur.moveToFirst(); }
                finally { d.close(); }
            } catch (Exception ignored) {}
            byte[] raw = Files.readAllBytes(db.toPath());
            // Device mode base64-encodes the file and passes it through Secret.enc. An empty
            // result is treated as failure and aborts the whole backup.
            byte[] enc = usePwd ? seal(key, raw)
                    : Secret.enc(b64(raw)).getBytes(StandardCharsets.UTF_8);
            if (enc.length == 0) throw new IOException("笔记库加密没成");
            put(zos, E_DB, enc);
        }

        // 附件原样放。
        File[] atts = new File(c.getFilesDir(), ATT).listFiles();
        // listFiles gives null when the directory is absent, so no attachments are added.
        // Subdirectories are skipped.
        if (atts != null) for (File f : atts) {
            if (!f.isFile()) continue;
            zos.putNextEntry(new ZipEntry(ATT + "/" + f.getName()));
            try (InputStream in = Files.newInputStream(f.toPath())) { copy(in, zos); }
            zos.closeEntry();
        }
    }

    /** 共享区「文档/量子魔方」里的新文件：能直接写文件夹就直接写，否则经 MediaStore。 */
    private static OutputStream openTarget(Context c, String name) throws IOException {
        // Below API 29, or with all-files access, the zip is written straight to the folder.
        // Otherwise a MediaStore row under Documents/量子魔方/ is inserted and its stream opened, and
        // a null Uri or null stream becomes an IOException.
        if (Build.VERSION.SDK_INT < 29 || hasAll(c)) {
            File dir = cubeDir();
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了量子魔方文件夹");
            return new FileOutputStream(new File(dir, name));
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/zip");
        cv.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + DIR + "/");
        Uri u = c.getContentResolver().insert(MediaStore.Files.getContentUri("external_primary"), cv);
        OutputStream out = u == null ? null : c.getContentResolver().openOutputStream(u);
        if (out == null) throw new IOException("量子魔方文件夹写不进去");
        return out;
    }

    private static File cubeDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), DIR);
    }

    /** 量子魔方文件夹里最新的备份包；没有就 null。 */
    public static Found findLatest(Context c) {
        if (Build.VERSION.SDK_INT < 29 || hasAll(c)) {
            File[] fs = cubeDir().listFiles();
            File best = null;
            // 文件名里带着时间，名字大的就新。
            if (fs != null) for (File f : fs) {
                String n = f.getName();
                // Only files with the prefix and the .zip ending count. compareTo keeps the
                // greatest name, which is the newest when every stamp uses the run format.
                if (f.isFile() && n.startsWith(PREFIX) && n.endsWith(EXT)
                        && (best == null || n.compareTo(best.getName()) > 0)) best = f;
            }
            return best == null ? null : new Found(best.getName(), Uri.fromFile(best));
        }
        // 没「所有文件访问」只看得见自己放进去的。
        Uri root = MediaStore.Files.getContentUri("external_primary");
        try (Cursor cur = c.getContentResolver().query(root,
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME},
                MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ? AND "
                        + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?",
                new String[]{"%" + Environment.DIRECTORY_DOCUMENTS + "/" + DIR + "/%", PREFIX + "%" + EXT},
                MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC")) {
            if (cur == null || !cur.moveToFirst()) return null;
            return new Found(cur.getString(1), android.content.ContentUris.withAppendedId(root, cur.getLong(0)));
        } catch (Exception e) {
            // A failed query is reported the same way as no backup found.
            return null;
        }
    }

    /**
     * 从包里恢复，盖掉现有的设置、笔记库和附件，返回恢复了几样。
     * 包有密码而 pwd 空着就抛 NeedsPassword；密码不对抛「decrypt」的错。
     */
    public static int restore(Context c, InputStream in, String pwd) throws Exception {
        // lastNote is cleared first so a note from an earlier restore never carries over.
        lastNote = null;
        if (in == null) throw new IOException("备份文件打不开");
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry e = zis.getNextEntry();
        // A package whose first entry is not info.json is rejected before a single byte is
        // written.
        if (e == null || !E_INFO.equals(e.getName())) throw new IOException("这不是量子魔方的备份包");
        JSONObject info = new JSONObject(new String(read(zis), StandardCharsets.UTF_8));
        byte[] key = null;
        boolean here = true;
        if (info.optBoolean("pwd", false)) {
            if (pwd == null || pwd.isEmpty()) throw new NeedsPassword();
            // The key is rebuilt from the saved salt. A wrong password fails the GCM tag check
            // inside open and throws decrypt failed; a check value that decrypts to other text
            // throws the same message.
            key = derive(pwd, Base64.decode(info.getString("salt"), Base64.NO_WRAP));
            // 先验密码，不对就什么都不动。
            byte[] chk = open(key, Base64.decode(info.getString("check"), Base64.NO_WRAP));
            if (!CHECK.equals(new String(chk, StandardCharsets.UTF_8))) throw new IOException("decrypt failed");
        } else {
            // In device mode, a token that this phone's Secret cannot turn back into 量子魔方 marks
            // the package as coming from another phone. Restore still continues, and lastNote
            // explains that the notes and passwords cannot be decrypted.
            here = CHECK.equals(Secret.dec(info.optString("device", "")));
            if (!here) lastNote = "这个包是别的手机备的，笔记库和账号口令这台解不开";
        }

        int n = 0;
        File attDir = new File(c.getFilesDir(), ATT);
        // The trailing separator stops a sibling directory such as attachments2 from passing the
        // prefix test.
        String attBase = attDir.getCanonicalPath() + File.separator;
        while ((e = zis.getNextEntry()) != null) {
            String name = e.getName();
            if (e.isDirectory()) continue;
            if (name.startsWith("prefs/") && name.endsWith(".json")) {
                // Strips prefs/ and .json, so prefs/capsule.json gives capsule. Empty names and
                // names containing a slash or .. are skipped.
                String sp = name.substring(6, name.length() - 5);
                if (sp.isEmpty() || sp.contains("/") || sp.contains("..")) continue;
                restorePrefs(c, sp, new JSONObject(new String(read(zis), StandardCharsets.UTF_8)), key);
                // n grows by one for each preferences file, for the database and for each
                // attachment written.
                n++;
            } else if (E_DB.equals(name)) {
                byte[] raw;
                if (key != null) raw = open(key, read(zis));
                else {
                    String s = Secret.dec(new String(read(zis), StandardCharsets.UTF_8));
                    // 别的手机备的：笔记库留着现有的不动。
                    if (s.isEmpty()) continue;
                    raw = Base64.decode(s, Base64.NO_WRAP);
                }
                File db = c.getDatabasePath(DB);
                File parent = db.getParentFile();
                if (parent != null) parent.mkdirs();
                // Old -wal, -shm and -journal files are removed first, so SQLite does not apply
                // old log pages to the restored main file.
                for (String x : new String[]{"-wal", "-shm", "-journal"}) new File(db.getPath() + x).delete();
                Files.write(db.toPath(), raw);
                n++;
            } else if (name.startsWith(ATT + "/")) {
                File f = new File(attDir, name.substring(ATT.length() + 1));
                // 路径不许跑出附件目录。
                if (!f.getCanonicalPath().startsWith(attBase)) continue;
                attDir.mkdirs();
                // Each attachment overwrites any file with the same name. Attachments missing from
                // the package are left in place.
                try (OutputStream out = new FileOutputStream(f)) { copy(zis, out); }
                n++;
            }
        }
        return n;
    }

    private static void restorePrefs(Context c, String sp, JSONObject o, byte[] key) throws Exception {
        // clear() drops every key in this file, so afterwards it holds exactly the backed-up keys.
        // commit writes synchronously before the next entry is read.
        SharedPreferences.Editor ed = c.getSharedPreferences(sp, Context.MODE_PRIVATE).edit().clear();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray tv = o.getJSONArray(k);
            switch (tv.getString(0)) {
                case "s":
                    String s = tv.getString(1);
                    // With a key, b1: values are turned back into this phone's Secret form.
                    // Without one, the string is kept as it was saved.
                    ed.putString(k, key == null ? s : unsealSecrets(key, s));
                    break;
                case "b": ed.putBoolean(k, tv.getBoolean(1)); break;
                case "i": ed.putInt(k, tv.getInt(1)); break;
                case "l": ed.putLong(k, tv.getLong(1)); break;
                case "f": ed.putFloat(k, Float.parseFloat(tv.getString(1))); break;
                case "set":
                    JSONArray a = tv.getJSONArray(1);
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i < a.length(); i++) set.add(a.getString(i));
                    ed.putStringSet(k, set);
                    break;
                // Unknown type tags are skipped without error.
                default: break;
            }
        }
        ed.commit();
    }

    /** 应用的全部 SharedPreferences 名字（shared_prefs 目录里的文件）。 */
    private static Set<String> prefsNames(Context c) {
        Set<String> out = new HashSet<>();
        // Names come from the .xml files in shared_prefs; capsule.xml, for example, gives capsule.
        File[] fs = new File(c.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (fs != null) for (File f : fs) {
            String n = f.getName();
            if (n.endsWith(".xml")) out.add(n.substring(0, n.length() - 4));
        }
        return out;
    }

    // ── 口令：本机加密的换成备份密码加密，恢复时反过来 ─────────────────────

    private static String sealSecrets(byte[] key, String s) throws Exception {
        // Each s1: token is decrypted with Secret and replaced by b1: plus base64 of its AES-GCM
        // sealing under the backup key. A token that decrypts to empty is kept as it was, and text
        // between tokens is copied unchanged.
        Matcher m = SECRET.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // JSON 里的 / 可能写成 \/。
            String plain = Secret.dec(m.group().replace("\\/", "/"));
            String rep = plain.isEmpty() ? m.group()
                    : "b1:" + b64(seal(key, plain.getBytes(StandardCharsets.UTF_8)));
            // quoteReplacement stops a backslash or $ in the replacement from being read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String unsealSecrets(byte[] key, String s) throws Exception {
        Matcher m = SEALED.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Drops the b1: prefix and unescapes \/ before base64 decoding. A failed decrypt
            // throws, and the exception propagates out of restore.
            byte[] ct = Base64.decode(m.group().substring(3).replace("\\/", "/"), Base64.NO_WRAP);
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    Secret.enc(new String(open(key, ct), StandardCharsets.UTF_8))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── 备份密码加解密：PBKDF2 派生密钥，AES-GCM ─────────────────────────────

    private static byte[] derive(String pwd, byte[] salt) throws Exception {
        // 20000 rounds of PBKDF2 with HMAC-SHA256 give a 256-bit, 32-byte AES key. The password's
        // char copy in the spec is cleared afterwards.
        PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, 20000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    private static byte[] seal(byte[] key, byte[] plain) throws Exception {
        // A fresh random 12-byte IV is drawn on each call. The output is the IV, then the
        // ciphertext with the 128-bit tag that GCM appends.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = ci.doFinal(plain);
        byte[] all = new byte[12 + ct.length];
        System.arraycopy(iv, 0, all, 0, 12);
        System.arraycopy(ct, 0, all, 12, ct.length);
        return all;
    }

    private static byte[] open(byte[] key, byte[] all) throws Exception {
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes the IV from the first 12 bytes and decrypts the rest. Any failure, including a
            // wrong key or altered data, is rethrown as an IOException reading decrypt failed.
            ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, all, 0, 12));
            return ci.doFinal(all, 12, all.length - 12);
        } catch (Exception e) {
            throw new IOException("decrypt failed", e);
        }
    }

    // ── 小工具 ────────────────────────────────────────────────────────────

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    private static void put(ZipOutputStream zos, String name, byte[] data) throws IOException {
        // Writes a whole byte array as one complete zip entry.
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    private static byte[] read(InputStream in) throws IOException {
        // On a ZipInputStream, this reads only to the end of the current entry.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        copy(in, bo);
        return bo.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. The output stream is not closed here.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
