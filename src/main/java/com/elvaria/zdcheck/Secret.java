/*
 * Encrypts short string values with AES-GCM under a random 32-byte key kept in the no-backup files
 * directory, and rewrites plaintext values in three SharedPreferences files into that encrypted
 * form. enc and dec get the key lazily through key(), which needs a Context. upgradeAll stores the
 * application context first; otherwise context() looks up the current application by reflection.
 * Both enc and dec turn every failure into "", so a caller cannot tell a failure from empty input.
 * The "s1:" prefix is how plain() tells values already encrypted from values still in plaintext.
 */
package com.elvaria.zdcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本机加密：密钥是第一次用时随机生成的，存在应用私有的 no_backup 目录里，不进备份，
 * 所以加密后的值换了手机就解不开。不要口令。
 * 存法："s1:" + Base64(12 字节 IV + AES-GCM 密文)。
 */
public final class Secret {
    private static final String PREFIX = "s1:";
    private static final String KEY_FILE = "secret.key";
    /**
     * Set by upgradeAll or by context(), and read only by key() when it first needs the key file.
     */
    private static Context app;
    /**
     * Cached after the first successful key() call; key() is synchronized, so concurrent first
     * calls cannot generate two different keys.
     */
    private static byte[] key;

    private Secret() {}

    /** 加密；空串还是空串。 */
    public static String enc(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] iv = new byte[12];
            // A fresh 12-byte IV on each call makes the same plaintext encrypt differently every
            // time, and GCM needs the IV never to repeat under one key.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag makes the ciphertext 16 bytes longer than the input: "abc" gives 19
            // bytes, 31 with the IV, 44 Base64 characters, 47 with the prefix.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return PREFIX + Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including an unreadable or unwritable key file, yields "", the same
            // result as empty input.
            return "";
        }
    }

    /** 解密；空的、解不开的（比如别的手机加密的）都给 ""，不给 null。 */
    public static String dec(String stored) {
        // A value without the prefix, including a plaintext value not yet upgraded, decodes to ""
        // rather than being passed through.
        if (stored == null || !stored.startsWith(PREFIX)) return "";
        try {
            byte[] all = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the rest is ciphertext plus tag; a wrong key or
            // altered bytes fail the tag check in doFinal, which lands in the catch.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** 把还明文存着的旧值加密存回去。可以反复调，哪个线程都行。 */
    public static synchronized void upgradeAll(Context c) {
        // Storing the context before any enc call lets key() skip the reflective lookup in
        // context().
        app = c.getApplicationContext();
        try {
            SharedPreferences zd = c.getSharedPreferences("zd", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = zd.edit();
            JSONArray accs = new JSONArray(zd.getString("accounts", "[]"));
            boolean changed = upgradeItems(accs, "pass", "cookie");
            // The accounts array was changed in place by upgradeItems, so it is serialized again
            // only when something changed.
            if (changed) e.putString("accounts", accs.toString());
            // `|=` keeps an earlier true, so one apply below commits the array and both keys
            // together.
            changed |= upgradeKey(zd, e, "password");
            changed |= upgradeKey(zd, e, "cookie");
            if (changed) e.apply();

            SharedPreferences vault = c.getSharedPreferences("vault", Context.MODE_PRIVATE);
            JSONArray items = new JSONArray(vault.getString("items", "[]"));
            if (upgradeItems(items, "u", "p")) vault.edit().putString("items", items.toString()).apply();

            SharedPreferences uni = c.getSharedPreferences("universe", Context.MODE_PRIVATE);
            SharedPreferences.Editor ue = uni.edit();
            // A malformed JSON string in "zd" or "vault" throws into the catch below, so the files
            // after it are not upgraded on that call.
            if (upgradeKey(uni, ue, "backup_pwd_enc")) ue.apply();
        } catch (Exception ignored) {}
    }

    /**
     * Only non-empty, unprefixed values count as plaintext, so calling upgradeAll again leaves
     * already-encrypted values alone.
     */
    private static boolean plain(String v) { return v != null && !v.isEmpty() && !v.startsWith(PREFIX); }

    private static boolean upgradeKey(SharedPreferences sp, SharedPreferences.Editor e, String k) {
        String v = sp.getString(k, "");
        if (!plain(v)) return false;
        e.putString(k, enc(v));
        return true;
    }

    /**
     * Non-object array entries are skipped, and a missing field reads as "" and is left untouched.
     */
    private static boolean upgradeItems(JSONArray arr, String... fields) throws Exception {
        boolean changed = false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            for (String f : fields) {
                String v = o.optString(f, "");
                // The put changes the object inside arr, which the caller then writes back.
                if (plain(v)) { o.put(f, enc(v)); changed = true; }
            }
        }
        return changed;
    }

    /** 本机密钥：没有就生成一个存进 no_backup。 */
    private static synchronized byte[] key() throws Exception {
        if (key != null) return key;
        Context c = context();
        File f = new File(c.getNoBackupFilesDir(), KEY_FILE);
        // Only a file of exactly 32 bytes is read back; a missing file (length 0) or one of any
        // other size is replaced by a new key, after which older values decrypt to "".
        if (f.length() == 32) {
            key = Files.readAllBytes(f.toPath());
        } else {
            byte[] k = new byte[32];
            new SecureRandom().nextBytes(k);
            Files.write(f.toPath(), k);
            key = k;
        }
        return key;
    }

    /** enc/dec 不带 Context：用当前进程的 Application。 */
    private static Context context() throws Exception {
        // If this lookup throws, the exception reaches enc or dec through key(), and they return
        // "".
        if (app == null) {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        return app;
    }
}
