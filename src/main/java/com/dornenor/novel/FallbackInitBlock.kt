/*
 * Handles a failed initialisation: it shows a short notice, closes any loading dialog still held
 * in DialogHolder, and then reloads the requested page through the activity's traditional loader.
 */
package com.dornenor.novel

import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

import ui.DialogHolder

/**
 * 初始化失败兜底协程块：提示、关闭加载弹窗，然后改用 loadLocalBookTraditional 加载。
 */
internal class FallbackInitBlock(
    private val activity: ReadingActivity,
    private val targetPage: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        Toast.makeText(activity, "初始化失败，尝试传统加载方式", Toast.LENGTH_SHORT).show()
        try {
            DialogHolder.dialogRef?.get()?.let { dialog -> if (dialog.isShowing) dialog.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared in finally so that the stale reference is dropped even if dismiss throws.
            DialogHolder.dialogRef = null
        }
        activity.loadLocalBookTraditional(targetPage)
    }
}
