/*
 * Sets file size and character limits for imports, and splits long text into chunks of about max
 * characters, cutting after a line break where one is close enough.
 */
package com.example.a11ynotes.ui

object Import {
    /** 单文件大小上限（字节）。 */
    const val MAX_FILE_BYTES = 20L * 1024 * 1024
    /** 文件转出的文字长度上限（字符）。 */
    const val MAX_CHARS = 200_000

    /** 把文本切成约 [max] 字符的块；若块的后半段有换行，则在最后一个换行之后断开。 */
    fun chunk(text: String, max: Int): List<String> {
        if (text.length <= max) return listOf(text)
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            var e = minOf(i + max, text.length)
            // A newline only moves the cut if it lies past the chunk's midpoint, so chunks do not
            // shrink to tiny pieces. For example, i=0, max=10 and a newline at 7 give a cut at 8.
            if (e < text.length) { val nl = text.lastIndexOf('\n', e); if (nl > i + max / 2) e = nl + 1 }
            out.add(text.substring(i, e)); i = e
        }
        return out
    }

}
