package com.dornenor.novel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ui.DialogHolder

/**
 * 显示页面的协程块：填充页面列表、设置适配器并跳到目标页、关闭弹窗、注册翻页回调、
 * 启动 loadPagesAround，并延迟 100 毫秒投递任务。
 */
internal class ShowPagesBlock(
    private val activity: ReadingActivity,
    private val pageNumbers: List<Int>,
    private val pagesMap: Map<Int, String>,
    private val validTargetPage: Int,
    private val startTime: Long
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(coroutineScope: CoroutineScope): Boolean {
        activity.pageTurnQueue.clear()
        pageNumbers.forEach { pageNumber ->
            activity.pageTurnQueue.add(pagesMap[pageNumber] ?: "")
        }
        // toList copies, so a later clear of pageContents leaves loadedPages intact.
        activity.pageList = activity.pageTurnQueue.toList()
        activity.viewPager.adapter = PageAdapter(activity, activity.pageTurnQueue)
        // Page number to adapter index: target 12 with pageOffset 10 selects item 2. false skips
        // the scroll animation.
        activity.viewPager.setCurrentItem(validTargetPage - activity.pageCount, false)
        activity.updatePageTitle(validTargetPage, activity.localPageCount)
        try {
            DialogHolder.dialogRef?.get()?.let { dialog -> if (dialog.isShowing) dialog.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        System.currentTimeMillis() - startTime
        val localPages = activity.localPageCount
        activity.viewPager.registerOnPageChangeCallback(ReadingPageCallback(activity, 0))
        // Neighbouring pages load in a child coroutine, so this block does not wait for them.
        coroutineScope.launch {
            ReloadPagesBlock(activity, validTargetPage).invoke(coroutineScope)
        }
        // Returns whether the runnable was queued on the ViewPager.
        return activity.viewPager.postDelayed(
            DelayedActionRunnable(activity, 0), 100
        )
    }

    companion object {
        // 小说和 progressRepository 都已就绪时才调用 applyNovel
        private fun reloadNovelIfReady(activity: ReadingActivity) {
            // Does nothing unless both are set.
            if (activity.novel != null && activity.chapter != null) {
                activity.saveReadingHistory(activity.novel!!)
            }
        }

        @JvmStatic
        fun reloadNovel(activity: ReadingActivity) = reloadNovelIfReady(activity)
    }
}
