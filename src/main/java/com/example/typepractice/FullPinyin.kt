/*
 * Builds a fixed, ordered run of full-pinyin typing lessons: single finals, initials, compound and
 * nasal finals, then whole syllables and two-syllable words. Every entry goes through makeLesson,
 * so each one has type 1 and its spoken prompt ends with the pinyin-typing instruction. The
 * learning screen reads this list directly when its second course tab is chosen.
 */
package com.example.typepractice

/** 整套拼音课 */
object FullPinyin {

    /**
     * Fixes the lesson type at 1, so callers supply only the answer, the spoken hint and the shown
     * example. The hint is read through spellOut, so in "后鼻韵母 ang" the run ang is spoken as a、n、g.
     */
    private fun makeLesson(answer: String, say: String, ex: String): Lesson {
        return Lesson(1, answer, say, ex)
    }

    /**
     * Order matters here. The screen keeps a per-course index into this list and moves through it
     * with previous, next and automatic advance, so inserting an entry changes which lesson every
     * stored index points at. Input is compared after spaces are removed and the text is
     * lowercased, so each answer must stay lowercase, and ü is typed as v or ue.
     */
    val list: List<Lesson> = listOf(
        makeLesson("a", "单韵母 a，嘴张大，念啊", "打 a"),
        makeLesson("o", "单韵母 o，嘴收圆，念哦", "打 o"),
        makeLesson("e", "单韵母 e，念鹅", "打 e"),
        makeLesson("i", "单韵母 i，念衣", "打 i"),
        makeLesson("u", "单韵母 u，念乌", "打 u"),
        makeLesson("v", "ü 在键盘上没有这个键，用 v 代替，念鱼", "打 v，代表 ü"),
        makeLesson("b", "声母 b，念波", "打 b"),
        makeLesson("p", "声母 p，念泼", "打 p"),
        makeLesson("m", "声母 m，念摸", "打 m"),
        makeLesson("f", "声母 f，念佛", "打 f"),
        makeLesson("d", "声母 d，念得", "打 d"),
        makeLesson("t", "声母 t，念特", "打 t"),
        makeLesson("n", "声母 n，念讷", "打 n"),
        makeLesson("l", "声母 l，念勒", "打 l"),
        makeLesson("g", "声母 g，念哥", "打 g"),
        makeLesson("k", "声母 k，念科", "打 k"),
        makeLesson("h", "声母 h，念喝", "打 h"),
        makeLesson("j", "声母 j，念鸡", "打 j"),
        makeLesson("q", "声母 q，念七", "打 q"),
        makeLesson("x", "声母 x，念西", "打 x"),
        makeLesson("zh", "声母 zh，念知，两个字母一起打", "打 zh"),
        makeLesson("ch", "声母 ch，念吃", "打 ch"),
        makeLesson("sh", "声母 sh，念诗", "打 sh"),
        makeLesson("r", "声母 r，念日", "打 r"),
        makeLesson("z", "声母 z，念资", "打 z"),
        makeLesson("c", "声母 c，念次", "打 c"),
        makeLesson("s", "声母 s，念思", "打 s"),
        makeLesson("y", "声母 y，念衣，跟单韵母 i 不是一回事", "打 y"),
        makeLesson("w", "声母 w，念屋", "打 w"),
        makeLesson("ai", "复韵母 ai，念哀，先 a 后 i 连着打", "打 ai"),
        makeLesson("ei", "复韵母 ei，念杯里的 ei", "打 ei"),
        makeLesson("ui", "复韵母 ui，念威", "打 ui"),
        makeLesson("ao", "复韵母 ao，念熬", "打 ao"),
        makeLesson("ou", "复韵母 ou，念欧", "打 ou"),
        makeLesson("iu", "复韵母 iu，念优", "打 iu"),
        makeLesson("ie", "复韵母 ie，念耶", "打 ie"),
        makeLesson("ue", "复韵母 üe，用 ue 打，念约", "打 ue"),
        makeLesson("er", "特殊韵母 er，念儿", "打 er"),
        makeLesson("an", "前鼻韵母 an，念安", "打 an"),
        makeLesson("en", "前鼻韵母 en，念恩", "打 en"),
        makeLesson("in", "前鼻韵母 in，念因", "打 in"),
        makeLesson("un", "前鼻韵母 un，念温", "打 un"),
        makeLesson("ang", "后鼻韵母 ang，念昂，带 g", "打 ang"),
        makeLesson("eng", "后鼻韵母 eng，念鞥，带 g", "打 eng"),
        makeLesson("ing", "后鼻韵母 ing，念英", "打 ing"),
        makeLesson("ong", "后鼻韵母 ong，念嗡", "打 ong"),
        makeLesson("ba", "声母加韵母，爸的拼音", "打 ba"),
        makeLesson("hao", "好的拼音", "打 hao"),
        makeLesson("shuo", "说的拼音，翘舌 sh 加 uo", "打 shuo"),
        makeLesson("zhuang", "壮，三个字母 zh 加 uang，叫三拼音节", "打 zhuang"),
        makeLesson("xiao", "小的拼音", "打 xiao"),
        makeLesson("nihao", "你好，两个音节连起来打", "打 nihao"),
        makeLesson("xiexie", "谢谢，两个音节连起来打", "打 xiexie"),
        makeLesson("zhongguo", "中国，翘舌 zh 加 ong，再 guo", "打 zhongguo"),
        makeLesson("pengyou", "朋友，peng 带后鼻音 eng", "打 pengyou"),
        makeLesson("xuexi", "学习，xue 里的 üe 用 ue 打", "打 xuexi"),
        makeLesson("shouji", "手机，shou 是翘舌 sh 加 ou", "打 shouji"),
    )
}
