/*
 * Rebuilds the activity's page window after it slides back, keeping the same page shown.
 */
package com.dornenor.novel

/**
 * 向后滑动窗口：重建窗口内的页面列表，并定位到当前页
 */
class SlideWindowBackwardTask(
    private val activity: ReadingActivity,
    private val newWindowStart: Int,
    private val pageNumbers: List<Int>,
    private val pagesMap: Map<Int, String>
) {
    fun execute() {
        val localPageIdx = activity.localPageIndex
        // 当前页在新窗口内的相对索引
        val newCurrentIndex = localPageIdx - newWindowStart

        // 更新窗口起始和队列
        activity.windowStart = newWindowStart
        activity.windowPages.clear()
        for (n in pageNumbers) {
            // Pages missing from the map become empty strings, which keeps positions aligned with
            // pageNumbers.
            activity.windowPages.add(pagesMap[n] ?: "")
        }

        val vp = activity.viewPager
        // Notified before setCurrentItem so the pager sees the new page count.
        vp.adapter?.notifyDataSetChanged()

        // 索引在列表范围内才跳转
        if (newCurrentIndex in 0 until activity.windowPages.size) {
            // For example, local page 12 with window start 10 selects item 2, without animation.
            vp.setCurrentItem(newCurrentIndex, false)
        }
    }
}
