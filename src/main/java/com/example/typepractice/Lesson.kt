/*
 * Holds one typing lesson and turns its text into a spoken prompt. The instruction is chosen by
 * type, and multi-letter runs are read out letter by letter.
 */
package com.example.typepractice

/** 一节打字课：type 0 字母，1 拼音，2 汉字 */
data class Lesson(val type: Int, val answer: String, val say: String, val example: String) {

    fun spot(): String {
        val tail = when (type) {
            0 -> "请打这个字母"
            1 -> "请把拼音打出来"
            3 -> "请按双拼的键位打出来"
            4 -> "请打这串数字"
            else -> "用输入法把它打出来"
        }
        val s = if (say.isNotBlank()) spellOut(say) else spellOut(example)
        return s + "，" + tail
    }

    /** 「第n题」后面念的题目提示 */
    val title: String get() = spot()

    fun saySpoken(): String = spellOut(say)

    /** 多字母的拼音拆成逐个字母朗读，zh/ch/sh/ng/er 整体保留 */
    private fun spellOut(raw: String): String {
        val keep = setOf("zh", "ch", "sh", "ng", "er")
        // Only runs of two or more Latin letters change, so "打 nihao" becomes "打 n、i、h、a、o" while
        // "声母 zh" stays whole.
        return raw.replace(Regex("[a-zA-Z]{2,}")) { m ->
            val w = m.value.lowercase()
            if (w in keep) w else w.toCharArray().joinToString("、")
        }
    }
}
