/*
 * Swaps a fully built page list into the activity's pager with streaming off, jumps to the
 * requested page, closes the shared loading dialog and queues a history save.
 */
package com.dornenor.novel

import ui.DialogHolder

/**
 * Shows the pages of a book read without a chapter index and goes to the target page.
 */
class ApplyPagesAndScroll(
    private val activity: ReadingActivity,
    private val allPages: List<String>,
    private val targetPage: Int,
    private val startTime: Long
) {
    suspend fun invoke(): Boolean {
        activity.pageList = allPages
        activity.isStreamingMode = false
        activity.viewPager.adapter = PageAdapter(activity, activity.pageList)
        if (activity.pageList.isNotEmpty()) {
            // Clamps into range, e.g. target 50 with 30 pages opens index 29; an empty list is
            // skipped because the range would be 0..-1.
            val validPageIndex = targetPage.coerceIn(0, activity.pageList.size - 1)
            activity.viewPager.setCurrentItem(validPageIndex, false)
        }
        activity.updatePageTitle(activity.viewPager.currentItem, activity.pageList.size)
        try {
            DialogHolder.dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        // Returns whether the delayed save was queued, not whether it ran.
        return activity.viewPager.postDelayed({ saveHistory(activity) }, 100)
    }

    companion object {
        fun saveHistory(activity: ReadingActivity) {
            activity.novel?.let { localNovel ->
                if (activity.chapter != null) {
                    activity.saveReadingHistory(localNovel)
                }
            }
        }
    }
}
