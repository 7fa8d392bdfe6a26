/*
 * Fetches a window of up to 41 pages around a target page from the content loader, then on the
 * main thread replaces the pager's contents, moves to the target and starts preloading around it.
 * windowStart and windowPages together map pager positions back to absolute page indices.
 */
package com.dornenor.novel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 加载指定页码周围的页面（流式模式）
 */
suspend fun ReadingActivity.jumpToPageInStreamingMode(targetPageIndex: Int) {
    // 流式预加载窗口：保持41页的预加载窗口
    // 窗口策略：目标页面位于窗口中心附近，自动调整窗口边界
    // 窗口范围：[targetPageIndex-20, targetPageIndex-20+41)
    // 边界处理：确保窗口不超出有效页码范围
    val loader = localContentLoader ?: return
    
    // 计算流式预加载窗口范围
    // 窗口起始：targetPageIndex - 20，但不小于0
    var startPage = (targetPageIndex - 20).coerceAtLeast(0)
    // 窗口结束：startPage + 41
    var endPage = startPage + 41
    
    // 边界调整：如果结束页超出总页数，整体向前平移
    if (endPage > localPageCount) {
        // With 100 pages and target 95, start is 75 and end is 116, which is past 100, so end
        // becomes 100 and start becomes 59; the window keeps 41 pages, and the target sits at
        // position 36.
        endPage = localPageCount
        // 确保窗口大小保持为41页
        startPage = if (endPage - 41 >= 0) endPage - 41 else 0
    }

    // 预加载窗口内的所有页面内容
    val pageIndices = (startPage until startPage + 41).filter { it < localPageCount }

    val pages = loader.getPages(pageIndices)

    // 更新流式预加载窗口状态并通知适配器刷新页面内容
    withContext(Dispatchers.Main) {
        // 更新窗口起点和当前页码
        windowStart = startPage
        localPageIndex = targetPageIndex
        
        // 实时更新页面队列，按照预加载窗口的顺序添加内容
        windowPages.clear()
        
        // 将预加载到的所有页面内容添加到windowPages
        for (pageIndex in pageIndices) {
            // A page missing from the loader's result becomes an empty string, so pager positions
            // stay aligned with pageIndices.
            windowPages.add(pages[pageIndex] ?: "")
        }
        
        // 通知适配器页面内容已更新
        val adapter = viewPager.adapter
        adapter?.notifyDataSetChanged()
        
        // 跳转到目标页码在新窗口中的索引
        viewPager.setCurrentItem(targetPageIndex - windowStart, false)
        
        // 更新页面标题显示
        updatePageTitle(targetPageIndex, localPageCount)

        // 在窗口加载完成后加载目标页周围的页面
        launch {
            // Launched inside withContext, so this function returns only after preloadPagesAround
            // finishes.
            preloadPagesAround(targetPageIndex)
        }
    }
}
