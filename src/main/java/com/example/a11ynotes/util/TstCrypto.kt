/*
 * Encrypts note text with a password into a self-describing byte blob and turns it back. encrypt
 * derives an AES-256 key with PBKDF2 from the password and a fresh random salt. It then seals the
 * text with AES-GCM under a fresh IV and prepends the magic, salt and IV. decrypt reads that same
 * header back, derives the key again and returns null when the data is too short, the magic
 * differs or the GCM tag does not verify. No state is kept between calls.
 */
package com.example.a11ynotes.util

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * TST 文本便签加密：
 * PBKDF2WithHmacSHA256(password, salt16, 120000) → 256bit key
 * 文件结构：MAGIC(4) | salt(16) | iv(12) | 密文+16字节GCM标签（doFinal 自带）
 */
object TstCrypto {

    private const val MAGIC = "TST1"
    private const val ITERATIONS = 120_000
    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    private const val TAG_BITS = 128
    /**
     * The layout is magic at bytes 0..3, salt at 4..19, IV at 20..31 and ciphertext from 32 on.
     */
    private const val HEADER_LEN = 4 + SALT_LEN + IV_LEN // 32

    // —— 老“本机自动”模式的固定密钥 ——
    const val LOCAL_KEY = "LOCAL_KEY_PLACEHOLDER"

    /** 用密码加密，返回 TST 字节 */
    fun encrypt(plain: String, password: String): ByteArray {
        // Each call gets a new salt and IV, so encrypting the same text twice gives different
        // bytes.
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val key = derive(password.toCharArray(), salt)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        val ct = c.doFinal(plain.toByteArray(Charsets.UTF_8)) // 末尾自带16字节标签
        // The output length is 32 plus the UTF-8 length plus 16; for example, "hi" gives 50 bytes.
        return MAGIC.toByteArray(Charsets.US_ASCII) + salt + iv + ct
    }

    /** 解密 TST；失败（密码错/篡改/非TST）返回 null */
    fun decrypt(data: ByteArray, password: String): String? {
        // 头部之后至少要有 16 字节 GCM 标签（空笔记的密文是 0 字节）
        if (data.size < HEADER_LEN + TAG_BITS / 8) return null
        // The magic is checked before key derivation, so non-TST data is rejected without running
        // the 120,000 iterations.
        if (String(data, 0, 4, Charsets.US_ASCII) != MAGIC) return null
        val salt = data.copyOfRange(4, 4 + SALT_LEN)
        val iv = data.copyOfRange(4 + SALT_LEN, HEADER_LEN)
        val ct = data.copyOfRange(HEADER_LEN, data.size)
        // Only derivation and the cipher can fail here, because the size check above keeps every
        // copyOfRange in bounds.
        return try {
            val key = derive(password.toCharArray(), salt)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            String(c.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            null // 密码错 或 数据被改，GCM 标签校验失败
        }
    }

    private fun derive(password: CharArray, salt: ByteArray): ByteArray {
        // 256 is the key length in bits, which gives the 32-byte AES key.
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
}
