/*
 * Stores the backup password passed through Secret.enc and Secret.dec under "backup_pwd_enc" in
 * the "universe" preferences. It also stores an optional recovery question whose answer is kept
 * only as a salted SHA-256 hash in Base64. get returns "" when nothing is stored or decoding
 * fails, so isSet only tests for a non-empty result. clear removes the password and all three
 * question keys together.
 */
package com.elvaria.universe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elvaria.zdcheck.Secret;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * 备份/恢复口令。存在 SharedPreferences "universe" 里，用 Secret 加密后保存。
 */
public final class BackupPwd {
    /**
     * AutoBackup and AutoBackupService also use this file for "auto_backup_on" and
     * "auto_backup_at".
     */
    static final String SP = "universe";
    private static final String K_ENC = "backup_pwd_enc";

    private BackupPwd() {}

    public static boolean isSet(Context c) { return !get(c).isEmpty(); }

    /** 取口令明文（存的时候经 Secret 加密）；没设过返回 ""。 */
    public static String get(Context c) {
        try {
            String enc = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(K_ENC, "");
            if (enc == null || enc.isEmpty()) return "";
            String plain = Secret.dec(enc);
            return plain != null ? plain : "";
        } catch (Exception e) { return ""; }
    }

    /**
     * If Secret.enc throws, nothing is written and the previous value remains.
     */
    public static void set(Context c, String pwd) {
        try {
            c.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                    .putString(K_ENC, Secret.enc(pwd)).apply();
        } catch (Exception ignore) {}
    }

    public static void clear(Context c) {
        try { c.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                .remove(K_ENC).remove("bp_qt").remove("bp_qa").remove("bp_salt").apply(); } catch (Exception ignore) {}
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  找回口令的「预设问题」——问题+答案（答案只存加盐哈希，不存明文）。
    //  纯本机校验；答案匹配会忽略大小写与空白。
    // ═══════════════════════════════════════════════════════════════════════════
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }
    /**
     * Only the hash key is checked, so a stored question without a hash reads as not set.
     */
    public static boolean hasQa(Context c) { return sp(c).getString("bp_qa", null) != null; }
    public static String question(Context c) {
        String q = sp(c).getString("bp_qt", "");
        return q != null ? q : "";
    }
    /** 存问题+答案（答案哈希化落盘）。 */
    public static void saveQa(Context c, String question, String answer) {
        // A fresh 16-byte salt is made on each save, so the same answer stores a different hash
        // each time.
        String salt = salt();
        String a = norm(answer);
        sp(c).edit().putString("bp_qt", question)
                .putString("bp_salt", salt)
                .putString("bp_qa", hash(salt + a)).apply();
    }
    /** 校验答案（忽略大小写/空白）。未设过问题一律 false。 */
    public static boolean qaOk(Context c, String answer) {
        String salt = sp(c).getString("bp_salt", null);
        String h = sp(c).getString("bp_qa", null);
        if (salt == null || h == null) return false;
        // The salt goes before the normalized answer, as in saveQa. "Blue Sky" and " blue sky "
        // both normalize to "bluesky" and match.
        return hash(salt + norm(answer)).equals(h);
    }
    private static String norm(String s) {
        // A null answer normalizes to "".
        return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }
    private static String salt() {
        byte[] b = new byte[16]; new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }
    private static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(md.digest(s.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }
}
