/*
 * Defers one of three actions by kind, casting activity to the type that kind needs; a mismatched
 * pairing throws ClassCastException when run.
 */
package com.dornenor.novel

import android.view.View

/**
 * 按 kind 执行的 Runnable：
 * 0=流式加载本地书完成后的回调, 1=传统方式加载本地书完成后的回调,
 * 其他=隐藏 NovelDetailActivity 的状态栏。
 */
class DelayedActionRunnable(val activity: SwipeBackActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ShowPagesBlock.saveHistory(activity as ReadingActivity)
            1 -> ApplyPagesAndScroll.saveHistory(activity as ReadingActivity)
            else -> (activity as NovelDetailActivity).statusBarLayout.visibility = View.GONE
        }
    }
}
