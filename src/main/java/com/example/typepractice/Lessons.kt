/*
 * Builds the basic course of 61 lessons in four blocks: 23 initials and 6 single finals as type 0,
 * 12 syllables as type 1, and 20 characters as type 2. For type 2 the answer is the character
 * itself.
 */
package com.example.typepractice

/** 课程仓库 */
object Lessons {

    private val list: List<Lesson> = buildList {

        // ===== 第一区 声母字母 =====
        listOf(
            "b" to "波", "p" to "泼", "m" to "摸", "f" to "佛",
            "d" to "得", "t" to "特", "n" to "讷", "l" to "勒",
            "g" to "哥", "k" to "科", "h" to "喝",
            "j" to "鸡", "q" to "七", "x" to "西",
            "zh" to "知", "ch" to "吃", "sh" to "诗", "r" to "日",
            "z" to "资", "c" to "次", "s" to "思", "y" to "衣", "w" to "屋"
        ).forEach { (c, w) ->
            add(Lesson(0, c, "声母 $c，读作$w", "声母 $c"))
        }

        // ===== 第二区 单韵母字母 =====
        listOf("a" to "啊", "o" to "哦", "e" to "鹅", "i" to "衣", "u" to "乌", "v" to "迂").forEach { (c, w) ->
            val show = if (c == "v") "ü（键盘上打 v）" else c
            // The answer stays v because that is the key the learner presses; only the spoken and
            // shown text use ü.
            add(Lesson(0, c, "韵母 $show，读作$w", "韵母 $show"))
        }

        // ===== 第三区 整词拼音 =====
        listOf(
            "ba" to "八", "ma" to "妈", "ni" to "你", "hao" to "好",
            "shuo" to "说", "chi" to "吃", "shu" to "书", "wan" to "晚",
            "ming" to "明", "sheng" to "生", "xie" to "谢", "zou" to "走"
        ).forEach { (p, hz) ->
            add(Lesson(1, p, "拼 $p，是「$hz」", "拼 $p，例字$hz"))
        }

        // ===== 第四区 打汉字 =====
        listOf(
            "八" to "ba", "妈" to "ma", "你" to "ni", "好" to "hao",
            "说" to "shuo", "吃" to "chi", "书" to "shu", "晚" to "wan",
            "明" to "ming", "生" to "sheng"
        ).forEach { (hz, p) ->
            add(Lesson(2, hz, "「$hz」，拼音 $p", "打「$hz」，拼音是 $p"))
        }

        // More type 2 lessons. The answer is the character itself, and the pinyin
        // only appears in the text.
        listOf(
            "看" to "kan", "听" to "ting", "写" to "xie", "跑" to "pao",
            "饭" to "fan", "家" to "jia", "门" to "men", "钱" to "qian",
            "路" to "lu", "车" to "che"
        ).forEach { (hz, p) ->
            add(Lesson(2, hz, "「$hz」，拼音 $p", "打「$hz」，拼音是 $p"))
        }

    }

    /**
     * The screen indexes this list by position. Entries 0–22 are initials, 23–28 single finals,
     * 29–40 syllables and 41–60 characters.
     */
    fun getList(): List<Lesson> = list
}
