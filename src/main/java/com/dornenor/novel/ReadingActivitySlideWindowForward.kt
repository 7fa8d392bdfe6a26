/*
 * Moves the reading window 20 pages ahead, loading the pages off the main thread and applying them
 * on it; it returns early without a loader or when already at the last full window.
 */
package com.dornenor.novel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ReadingActivity 向前滑动窗口
suspend fun ReadingActivity.slideWindowForward() {
    val reader = localContentLoader ?: return
    // 新窗口起点后移 20 页，且不超过最后一个完整窗口（41 页）的起点
    val newWindowStart = (windowStart + 20).coerceAtMost(localPageCount - 41).coerceAtLeast(0)
    if (newWindowStart == windowStart) return
    // E.g. windowStart 30, localPageCount 100: pages 50–90.
    val pageNumbers = (newWindowStart until newWindowStart + 41)
        .filter { it < localPageCount }.toList()
    val pagesMap = reader.getPages(pageNumbers)
    withContext(Dispatchers.Main) { applyForwardWindow(newWindowStart, pageNumbers, pagesMap) }
}
