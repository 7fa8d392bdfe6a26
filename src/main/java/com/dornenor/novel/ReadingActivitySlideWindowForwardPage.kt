/*
 * Swaps in the newly loaded pages and keeps the reader on the same absolute page.
 */
package com.dornenor.novel

fun ReadingActivity.applyForwardWindow(newWindowStart: Int, pageNumbers: List<Int>, pagesMap: Map<Int, String>) {
    // Read before windowStart and the queue change.
    val currentAbsoluteIndex = localPageIndex
    windowStart = newWindowStart
    windowPages.clear()
    // Pages missing from the map become empty strings, so indices stay aligned with pageNumbers.
    for (p in pageNumbers) windowPages.add(pagesMap[p] ?: "")
    viewPager.adapter?.notifyDataSetChanged()
    // 当前页在新窗口中的位置
    val newCurrentIndex = currentAbsoluteIndex - newWindowStart
    if (newCurrentIndex in windowPages.indices)
        viewPager.setCurrentItem(newCurrentIndex, false)
}
