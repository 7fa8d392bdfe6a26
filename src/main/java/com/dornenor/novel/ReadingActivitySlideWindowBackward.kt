package com.dornenor.novel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ReadingActivity 向后滑动窗口
suspend fun ReadingActivity.slideWindowBackward() {
    val reader = localContentLoader ?: return
    // 新窗口起点前移 20 页（不小于 0），窗口共 41 页
    val newWindowStart = (windowStart - 20).coerceAtLeast(0)
    // At windowStart 0 there is nothing earlier to load.
    if (newWindowStart == windowStart) return
    // E.g. windowStart 50 loads pages 30–70.
    val pageNumbers = (newWindowStart until newWindowStart + 41)
        .filter { it < localPageCount }.toList()
    val pagesMap = reader.getPages(pageNumbers)
    withContext(Dispatchers.Main) { SlideWindowBackwardTask(this@slideWindowBackward, newWindowStart, pageNumbers, pagesMap).execute() }
}
