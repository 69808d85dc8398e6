/*
 * Holds three fixed practice lists (words, short sentences and long sentences) and maps a numeric
 * level to one list and its label. bankFor and levelName use the same level scheme, so they must
 * change together.
 */
package com.example.typepractice

// 这是 Kotlin 的「对象」：App 里只需要这一份，全局共享。
object WordBank {
    val words = listOf(
        "手机", "读屏", "键盘", "练习", "输入法", "速度", "正确", "耳朵",
        "声音", "天气", "晚饭", "出门", "回家", "公交车", "电梯", "水杯",
        "窗户", "台灯", "椅子", "毛衣", "米饭", "面条", "苹果", "牛奶",
        "拖鞋", "眼镜", "钥匙", "钱包", "地面", "楼梯", "空调", "电费",
        "快递", "留言", "提醒", "闹钟", "日历", "地图", "车站", "医院"
    )

    val sentences = listOf(
        "今天天气不错，出门走走。",
        "我用读屏听新闻，也听歌。",
        "手机帮我把事情都记下来了。",
        "早上一杯热水，身上暖和。",
        "这条街上有一家小店卖早点。",
        "东西放回原来的地方，下次好找。",
        "我习惯把要做的事写进笔记里。",
        "等车的时候，听了一会儿广播。",
        "天气转凉了，出门记得加件外套。",
        "这些日子过得挺踏实。",
        "他把窗户关上，屋里安静多了。",
        "晚饭后下楼溜达了一圈。"
    )

    // 长句
    val longSentences = listOf(
        "日子过得慢一点也没关系，把每天要做的事情记下来，心里就不慌。",
        "我用读屏读完了这份说明，重要的地方再听一遍，就能记住大概。",
        "早上出门之前先看看天气预报，带上伞，路上就不至于淋着。",
        "把常用的号码存进手机，需要的时候一句话就能拨出去，省了不少事。",
        "同一件小事做久了就顺手，练打字也是这样，一天十几分钟，慢慢就快了。",
        "屋子里收拾干净，东西各归各位，找起来不费劲，心里也敞亮。"
    )

    // level：0=词语 1=短句 其他=长句
    fun bankFor(level: Int): List<String> = when (level) {
        // Any level other than 0 or 1, including negative ones, falls through to longSentences.
        0 -> words
        1 -> sentences
        else -> longSentences
    }

    /**
     * The labels match bankFor case by case: level 7 gives 长句 here and longSentences there.
     */
    fun levelName(level: Int) = when (level) {
        0 -> "词语"
        1 -> "短句"
        else -> "长句"
    }
}
