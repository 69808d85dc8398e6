package com.example.a11ynotes.ui

/** 浏览粒度：
 *
 *  - [FULL]：整段。
 *  - [PARAGRAPH]：按段落。
 *  - [LINE]：按行。
 *  - [SENTENCE]：按句。 */
enum class BrowseMode { FULL, PARAGRAPH, LINE, SENTENCE }
