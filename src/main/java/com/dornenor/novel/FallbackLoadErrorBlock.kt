/*
 * Recovers from a load error: it shows the error's message in a short notice, closes any showing
 * loading dialog, and then reloads the target page through loadLocalBookTraditional.
 */
package com.dornenor.novel

import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

import ui.DialogHolder

/**
 * 加载失败兜底协程块：提示错误、关闭加载弹窗，然后调 loadLocalBookTraditional。
 */
internal class FallbackLoadErrorBlock(
    private val activity: ReadingActivity,
    private val error: Exception,
    private val targetPage: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // If the exception has no message, the template prints "null" in its place.
        Toast.makeText(activity, "加载失败: ${error.message}，尝试传统方式", Toast.LENGTH_SHORT).show()
        try {
            DialogHolder.dialogRef?.get()?.let { dialog -> if (dialog.isShowing) dialog.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        activity.loadLocalBookTraditional(targetPage)
    }
}
