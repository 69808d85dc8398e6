/*
 * Defines the numeric-keypad lessons. Each answer is the digit string you get by pressing, for
 * every pinyin letter, the key that carries that letter, and the spoken hint walks through that
 * mapping letter by letter. Every lesson is built through makeLesson, so they all share the same
 * first Lesson argument. NineKeyGame holds the same key-to-letters table as a list for the mini
 * game.
 */
package com.example.typepractice

// 九宫格数字键练习的课程内容。字母→数字对照表：
//   2→abc  3→def  4→ghi  5→jkl  6→mno  7→pqrs  8→tuv  9→wxyz
object NineKey {

    /**
     * Single keys 2 to 9 come first, then whole words. An answer has one digit per pinyin letter:
     * 「我」 wo gives w→9 and o→6, so its answer is "96".
     */
    val list = listOf(
        makeLesson("2",  "九键第一排第一个是 2，a、b、c 三个字母都在这一个键上",  "打数字 2"),
        makeLesson("3",  "3 键上是 d、e、f",                                       "打数字 3"),
        makeLesson("4",  "4 键上是 g、h、i",                                       "打数字 4"),
        makeLesson("5",  "5 键上是 j、k、l",                                       "打数字 5"),
        makeLesson("6",  "6 键上是 m、n、o",                                       "打数字 6"),
        makeLesson("7",  "7 键上是 p、q、r、s，四个字母挤一个键",                   "打数字 7"),
        makeLesson("8",  "8 键上是 t、u、v",                                       "打数字 8"),
        makeLesson("9",  "9 键上是 w、x、y、z",                                    "打数字 9"),

        // —— 常见汉字 ——
        makeLesson("22",    "「爸」ba，b 在 2 键，a 也在 2 键，打两个 2",              "「爸」→ 22"),
        makeLesson("96",    "「我」wo，w 在 9 键，o 在 6 键，打 9 6",                 "「我」→ 96"),
        makeLesson("33",    "「的」de，两个字母都在 3 键，打 3 3",                     "「的」→ 33"),
        makeLesson("64426", "「你好」nihao，n 在 6，i 在 4，h 在 4，a 在 2，o 在 6，打 6、4、4、2、6",  "「你好」→ 64426"),
        makeLesson("943943","「谢谢」xiexie，x 9，i 4，e 3，再来一遍，打 9、4、3、9、4、3",            "「谢谢」→ 943943"),
        makeLesson("746854","「手机」shouji，s 7，h 4，o 6，u 8，j 5，i 4",                            "「手机」→ 746854"),
        makeLesson("94664", "「中」zhong，z 9，h 4，o 6，n 6，g 4",                                   "「中」→ 94664"),
        makeLesson("943",   "「这」zhe，z 9，h 4，e 3",                                               "「这」→ 943"),
        makeLesson("98394", "「学习」xuexi，x 9，u 8，e 3，x 9，i 4",                                  "「学习」→ 98394"),
        makeLesson("7364968","「朋友」pengyou，p 7，e 3，n 6，g 4，y 9，o 6，u 8",                     "「朋友」→ 7364968"),
        makeLesson("94664486","「中国」zhongguo，九键一共八下：9、4、6、6、4、4、8、6",                 "「中国」→ 94664486")
    )

    /**
     * Passes 4 as the first Lesson argument for every entry, followed by the answer, the hint and
     * the example in that order.
     */
    private fun makeLesson(answer: String, say: String, ex: String) =
        Lesson(4, answer, say, ex)
}

/** 小游戏里的九键字母格，按 2 到 9 键的顺序 */
object NineKeyGame {
    /**
     * Index i holds the letters of key i + 2, so groups[5] is "pqrs" for key 7.
     */
    val groups = listOf("abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz")
}
