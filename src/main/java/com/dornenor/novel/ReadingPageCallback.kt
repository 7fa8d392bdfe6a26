/*
 * Drives reading-page behaviour for a ViewPager2 in one of two modes chosen by kind, and reads and
 * writes fields of ReadingActivity. With kind 0, each pager position is offset by windowStart into
 * a page index, window slides are launched near either end, and progress is saved once scrolling
 * goes idle. Other kinds update the title on selection; outside streaming mode they also save
 * progress, except on a trailing "加载下一章" page.
 */
package com.dornenor.novel

import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 阅读页 ViewPager2 的页面监听器
 *
 * @param kind 页面监听器类型，决定具体的行为：
 *   - 0: 滑动窗口分页，页面切换时预加载前后章节，停止滚动时保存进度
 *   - 其他: 按章节分页，处理"加载下一章"按钮页和进度保存
 */
class ReadingPageCallback(
    private val activity: ReadingActivity,
    private val kind: Int
) : ViewPager2.OnPageChangeCallback() {

    /**
     * For kind 0, a selection within 10 pages of either end of windowPages slides the loaded
     * window. With 50 queued pages, positions 41 to 49 move it forward and 0 to 9 move it back.
     */
    override fun onPageSelected(position: Int) {
        when (kind) {
            0 -> {
                // 局部页面索引 = windowStart + 系统页面索引
                activity.localPageIndex = activity.windowStart + position
                
                activity.updatePageTitle(activity.localPageIndex, activity.localPageCount)
                
                // 检测是否需要加载下一章或上一章
                if (position > activity.windowPages.size - 10) {
                    // Every qualifying selection starts its own IO coroutine, so several swipes
                    // near an edge can launch several slides.
                    CoroutineScope(Dispatchers.IO).launch {
                        activity.slideWindowForward()
                    }
                } else if (position < 10) {
                    CoroutineScope(Dispatchers.IO).launch {
                        activity.slideWindowBackward()
                    }
                }
            }
            else -> {
                // In streaming mode the pager position is ignored. The title uses the activity's
                // own index and count, only once both are set, and no progress is saved here.
                if (activity.isStreamingMode) {
                    if (activity.localPageIndex >= 0 && activity.localPageCount > 0) {
                        activity.updatePageTitle(activity.localPageIndex, activity.localPageCount)
                    }
                } else {
                    // 更新页面信息显示
                    activity.updatePageTitle(position, activity.pageList.size)
                    
                    // 在最后一页时检查是否是"加载下一章"按钮页
                    if (position == activity.pageList.size - 1) {
                        val lastLine = activity.pageList.lastOrNull()?.trim()
                        if (lastLine == "加载下一章") {
                            return // 不记录"加载下一章"按钮页面
                        }
                    }
                    
                    // 记录当前页面索引（用于进度保存）
                    activity.saveReadingProgress(position, activity.pageList.size, false)
                }
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        when (kind) {
            0 -> {
                // 页面滚动停止时保存进度
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // In kind 0, progress is written only when scrolling settles, not on each
                    // selection.
                    activity.saveReadingProgress(
                        activity.localPageIndex,
                        activity.localPageCount,
                        false
                    )
                }
            }
        }
    }
}
