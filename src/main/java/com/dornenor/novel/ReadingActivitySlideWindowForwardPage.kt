package com.dornenor.novel

fun ReadingActivity.applyForwardWindow(newWindowStart: Int, pageNumbers: List<Int>, pagesMap: Map<Int, String>) {
    // Read before pageCount and the queue change.
    val currentAbsoluteIndex = localPageIndex
    pageCount = newWindowStart
    pageTurnQueue.clear()
    for (p in pageNumbers) pageTurnQueue.add(pagesMap[p] ?: "")
    viewPager.adapter?.notifyDataSetChanged()
    // 当前页在新窗口中的位置
    val newCurrentIndex = currentAbsoluteIndex - newWindowStart
    // Outside the new window, the pager position is kept.
    if (newCurrentIndex in pageTurnQueue.indices)
        viewPager.setCurrentItem(newCurrentIndex, false)
    localPageIndex
}
