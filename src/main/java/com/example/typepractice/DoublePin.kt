/*
 * Holds a fixed, ordered list of Xiaohe double-pinyin typing lessons, all built through one helper
 * that fills in the same first Lesson argument. The list moves from single initials and
 * zero-initial syllables, through finals that sit on one key, then three-letter finals, and ends
 * with two-character words.
 */
package com.example.typepractice

/**
 * Double-pinyin (Xiaohe) lessons: two keystrokes per syllable,
 * the first for the initial (声母), the second for the final (韵母).
 */
object DoublePin {

    /**
     * Passes target, hint and explain to Lesson in that order, after the fixed first argument 3,
     * so no entry in this object can use a different value there.
     */
    private fun lesson(target: String, hint: String, explain: String) =
        Lesson(3, target, hint, explain)

    /**
     * Each target is the exact lowercase key sequence, two keys per syllable, except the v, i and
     * u entries, which teach the single-key replacements for zh, ch and sh. For example, 「双」
     * shuang becomes u for sh plus l for uang, giving "ul". A two-character word such as 「你好」
     * therefore needs four keys, "nihc".
     */
    val list: List<Lesson> = listOf(

        // ─── 基础：声母、韵母与零声母 ──
        lesson("ni",  "双拼：一个字的音只打两下，第一下是声母，第二下是韵母。「你」ni，n 在 n 键，i 在 i 键，打 n i", "「你」→ ni"),
        lesson("hc",  "「好」hao，声母 h 照打，韵母 ao 在小鹤里放在 c 键上，打 h c", "「好」→ hc"),
        lesson("v",   "zh 在小鹤里换成 v 键，一个键就够", "zh → 按 v"),
        lesson("i",   "ch 换成 i 键", "ch → 按 i"),
        lesson("u",   "sh 换成 u 键", "sh → 按 u"),
        lesson("aa",  "「啊」a 没有声母，叫零声母，单字母就双击，a a", "「啊」→ aa"),
        lesson("ai",  "「爱」ai 是零声母的双字母韵母，原样打 a i", "「爱」→ ai"),
        lesson("ah",  "「昂」ang 零声母，首字母 a 加韵母所在的 h 键，打 a h", "「昂」→ ah"),
        lesson("en",  "「恩」en 零声母，原样打 e n", "「恩」→ en"),
        lesson("er",  "「二」er 原样打 e r", "「二」→ er"),

        // ─── 韵母在小鹤里落到某个键的音节 ──────────────────────────────────
        lesson("qq",  "「秋」qiu，韵母 iu 在 q 键，打 q q", "「秋」→ qq"),
        lesson("bw",  "「北」bei，韵母 ei 在 w 键，打 b w", "「北」→ bw"),
        lesson("dv",  "「对」dui，韵母 ui 在 v 键，打 d v", "「对」→ dv"),
        lesson("zz",  "「走」zou，韵母 ou 在 z 键，打 z z", "「走」→ zz"),
        lesson("lq",  "「六」liu，韵母 iu 在 q 键，打 l q", "「六」→ lq"),
        lesson("bp",  "「别」bie，韵母 ie 在 p 键，打 b p", "「别」→ bp"),
        lesson("xt",  "「学」xue，韵母 ue 在 t 键，打 x t", "「学」→ xt"),
        lesson("ff",  "「分」fen，韵母 en 在 f 键，打 f f", "「分」→ ff"),
        lesson("xb",  "「心」xin，韵母 in 在 b 键，打 x b", "「心」→ xb"),
        lesson("iy",  "「春」chun，ch 用 i，un 在 y 键，打 i y", "「春」→ iy"),
        lesson("bh",  "「帮」bang，韵母 ang 在 h 键，打 b h", "「帮」→ bh"),
        lesson("ug",  "「生」sheng，sh 用 u，eng 在 g 键，打 u g", "「生」→ ug"),
        lesson("mk",  "「名」ming，韵母 ing 在 k 键，打 m k", "「名」→ mk"),
        lesson("ys",  "「用」yong，韵母 ong 在 s 键，打 y s", "「用」→ ys"),

        // ─── 三个字母的韵母 ──
        lesson("xn",  "「小」xiao，韵母 iao 在 n 键，打 x n", "「小」→ xn"),
        lesson("mm",  "「面」mian，韵母 ian 在 m 键，打 m m", "「面」→ mm"),
        lesson("dr",  "「段」duan，韵母 uan 在 r 键，打 d r", "「段」→ dr"),
        lesson("kk",  "「快」kuai，韵母 uai 在 k 键，打 k k", "「快」→ kk"),
        lesson("ll",  "「两」liang，韵母 iang 在 l 键，打 l l", "「两」→ ll"),
        lesson("ul",  "「双」shuang，sh 用 u，uang 在 l 键，打 u l", "「双」→ ul"),
        lesson("xs",  "「兄」xiong，韵母 iong 在 s 键，打 x s", "「兄」→ xs"),

        // ─── 词语（多一个字就多两下）────────────────
        lesson("nihc",  "「你好」，ni 打 n i，hao 打 h c，连起来四个键", "「你好」→ nihc"),
        lesson("xpxp",  "「谢谢」，xie 打 x p，两个都这样，共四个键", "「谢谢」→ xpxp"),
        lesson("vsgo",  "「中国」，zh 用 v、ong 在 s，打 v s；guo 打 g o，合起来 vs go", "「中国」→ vsgo"),
        lesson("pgyz",  "「朋友」，peng 打 p g，you 打 y z", "「朋友」→ pgyz"),
        lesson("gszo",  "「工作」，gong 打 g s，zuo 打 z o", "「工作」→ gszo")
    )
}
