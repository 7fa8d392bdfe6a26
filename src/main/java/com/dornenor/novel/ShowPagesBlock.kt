/*
 * Puts a freshly loaded window of pages on screen and then starts paging. The order matters: the
 * pages are filled and the adapter is bound before the pager jumps to the target page. The dialog
 * closes only after that, and only then are the page-change callback, the preloading and the
 * delayed task started.
 */
package com.dornenor.novel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ui.DialogHolder

/**
 * 显示页面的协程块：填充页面列表、设置适配器并跳到目标页、关闭弹窗、注册翻页回调、
 * 启动 preloadPagesAround，并延迟 100 毫秒投递任务。
 */
internal class ShowPagesBlock(
    private val activity: ReadingActivity,
    private val pageNumbers: List<Int>,
    private val pagesMap: Map<Int, String>,
    private val validTargetPage: Int,
    private val startTime: Long
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(coroutineScope: CoroutineScope): Boolean {
        // Cleared first so that no pages from an earlier window remain. A page number missing from
        // pagesMap becomes an empty page, which keeps the indices aligned with pageNumbers.
        activity.windowPages.clear()
        pageNumbers.forEach { pageNumber ->
            activity.windowPages.add(pagesMap[pageNumber] ?: "")
        }
        // toList copies, so a later clear of windowPages leaves pageList intact.
        activity.pageList = activity.windowPages.toList()
        activity.viewPager.adapter = PageAdapter(activity, activity.windowPages)
        // Page number to adapter index: target 12 with windowStart 10 selects item 2. false skips
        // the scroll animation.
        activity.viewPager.setCurrentItem(validTargetPage - activity.windowStart, false)
        activity.updatePageTitle(validTargetPage, activity.localPageCount)
        try {
            DialogHolder.dialogRef?.get()?.let { dialog -> if (dialog.isShowing) dialog.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        activity.viewPager.registerOnPageChangeCallback(ReadingPageCallback(activity, 0))
        // Launched as a child coroutine so that preloading does not hold up the return below.
        coroutineScope.launch {
            ReloadPagesBlock(activity, validTargetPage).invoke(coroutineScope)
        }
        // Returns postDelayed's result, which is false when the runnable could not be queued.
        return activity.viewPager.postDelayed(
            DelayedActionRunnable(activity, 0), 100
        )
    }

    companion object {
        // 小说和章节都已就绪时才保存阅读历史
        private fun saveHistoryIfReady(activity: ReadingActivity) {
            // Both fields are checked, but only novel is passed to saveReadingHistory.
            if (activity.novel != null && activity.chapter != null) {
                activity.saveReadingHistory(activity.novel!!)
            }
        }

        @JvmStatic
        fun saveHistory(activity: ReadingActivity) = saveHistoryIfReady(activity)
    }
}
