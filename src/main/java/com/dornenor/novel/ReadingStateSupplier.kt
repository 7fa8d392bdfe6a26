package com.dornenor.novel

/**
 * 按 kind 提供阅读状态：
 * 0=当前页文本, 1=(当前页序号, 总页数), 2=章节标题, 3=当前页码(从 1 开始),
 * 4=hasNextChapter() 成立时加载下一章并返回 true, 其他=是否停在非空的首页。
 */
class ReadingStateSupplier(val activity: ReadingActivity, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            // Returns an empty string when there are no pages or currentItem is past the end,
            // rather than throwing IndexOutOfBounds.
            0 -> if (activity.pageList.isNotEmpty() && activity.viewPager.currentItem < activity.pageList.size)
                activity.pageList[activity.viewPager.currentItem] else ""
            1 -> Pair(activity.viewPager.currentItem, activity.pageList.size)
            2 -> activity.chapter?.chaptertitle ?: ""
            3 -> (activity.localPageIndex + 1)
            // The result of nextChapter() is discarded; kind 4 yields true only when
            // hasNextChapter() held.
            4 -> if (activity.hasNextChapter()) activity.nextChapter().let { true } else false
            else -> (activity.viewPager.currentItem == 0 && activity.pageList.isNotEmpty() && activity.pageList[0].isNotEmpty())
        }
    }
}
