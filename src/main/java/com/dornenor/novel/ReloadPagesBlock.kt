package com.dornenor.novel

import kotlinx.coroutines.CoroutineScope

/**
 * 加载目标页的协程块：调用 preloadPagesAround。
 */
internal class ReloadPagesBlock(
    private val activity: ReadingActivity,
    private val validTargetPage: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Only forwards the page number. The loading work lives in preloadPagesAround.
        activity.preloadPagesAround(validTargetPage)
    }
}
