/*
 * Stores a PIN and an optional recovery question as salted PBKDF2 hashes in a private
 * SharedPreferences file. setPin writes the PIN and either writes or removes the question and
 * answer in one edit, while setPinOnly replaces only the PIN. Both verify methods re-derive with
 * the stored salt and compare Base64 strings, and clear wipes everything.
 */
package com.example.a11ynotes.util

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PIN 哈希：PBKDF2WithHmacSHA256、每条密码独立 salt、120000 次迭代、256 位密钥。
 * 不使用 MD5，不把 PIN 明文保存到本地。
 */
object SecurityPin {
    private const val PREFS = "shiguang_security_pin"
    private const val K_PIN_SALT = "pin_salt"
    private const val K_PIN_HASH = "pin_hash"
    private const val K_Q_TEXT   = "question"
    private const val K_A_SALT   = "answer_salt"
    private const val K_A_HASH   = "answer_hash"
    private const val ITERATIONS = 120_000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPin(ctx: Context): Boolean = prefs(ctx).getString(K_PIN_HASH, null) != null

    /**
     * The 256-bit result is 32 bytes, stored as a 44-character Base64 string with no line breaks.
     */
    private fun derive(secret: String, salt: ByteArray): String {
        val chars = secret.toCharArray()
        val keySpec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).encoded
        keySpec.clearPassword()
        return Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /**
     * A fresh 16-byte salt on each write means the same PIN stored twice yields different hashes.
     */
    private fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** 设置 PIN + 可选问题与答案（answer 去掉首尾空白并转小写后再算 hash） */
    fun setPin(ctx: Context, pin: String, question: String, answer: String) {
        val pinSalt = newSalt()
        val e = prefs(ctx).edit()
            .putString(K_PIN_SALT, Base64.encodeToString(pinSalt, Base64.NO_WRAP))
            .putString(K_PIN_HASH, derive(pin, pinSalt))
        // Both question and answer must be non-blank; otherwise all three recovery keys are
        // removed, so hasQuestion turns false.
        if (question.isNotBlank() && answer.isNotBlank()) {
            val aSalt = newSalt()
            e.putString(K_Q_TEXT, question.trim())
                .putString(K_A_SALT, Base64.encodeToString(aSalt, Base64.NO_WRAP))
                .putString(K_A_HASH, derive(answer.trim().lowercase(), aSalt))
        } else {
            e.remove(K_Q_TEXT).remove(K_A_SALT).remove(K_A_HASH)
        }
        e.apply()
    }

    /** 仅修改 PIN，不动问题与答案 */
    fun setPinOnly(ctx: Context, pin: String) {
        val pinSalt = newSalt()
        prefs(ctx).edit()
            .putString(K_PIN_SALT, Base64.encodeToString(pinSalt, Base64.NO_WRAP))
            .putString(K_PIN_HASH, derive(pin, pinSalt))
            .apply()
    }

    fun verifyPin(ctx: Context, pin: String): Boolean {
        val p = prefs(ctx)
        // With no PIN set, or with the salt or hash missing, verification returns false instead of
        // throwing.
        val saltB64 = p.getString(K_PIN_SALT, null) ?: return false
        val hash = p.getString(K_PIN_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        return derive(pin, salt) == hash
    }

    /**
     * Keyed on the answer hash, since setPin writes or removes question and answer together.
     */
    fun hasQuestion(ctx: Context): Boolean = prefs(ctx).getString(K_A_HASH, null) != null
    fun questionText(ctx: Context): String = prefs(ctx).getString(K_Q_TEXT, "") ?: ""

    fun verifyAnswer(ctx: Context, answer: String): Boolean {
        val p = prefs(ctx)
        val saltB64 = p.getString(K_A_SALT, null) ?: return false
        val hash = p.getString(K_A_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        // Applies the same trim and lowercase as setPin, so " Blue " matches a stored "blue".
        return derive(answer.trim().lowercase(), salt) == hash
    }

    /** 清掉 PIN、问题、答案 */
    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
