/*
 * Reports a chapter read failure through ReadErrorHandler, then dismisses any loading dialog still
 * held in DialogHolder.
 */
package com.dornenor.novel

import common.ReadErrorHandler
import android.app.Dialog
import blocks.CoroutineBlock
import kotlinx.coroutines.CoroutineScope
import ui.DialogHolder

/**
 * 本地章节加载失败 Block：处理异常并关闭加载弹窗
 */
class LocalLoadErrorBlock(
    private val activity: ReadingActivity,
    private val e: Exception
) : CoroutineBlock {

    override suspend fun invoke(scope: CoroutineScope) {
        ReadErrorHandler.handleReadError(activity, e)
        // 关闭加载弹窗
        try {
            // The holder may have no reference, or a reference whose dialog is already gone.
            DialogHolder.dialogRef?.get()?.let { dialog: Dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // This is cleared in finally so the reference is dropped even when dismissing throws.
            DialogHolder.dialogRef = null
        }
        e.printStackTrace()
    }
}
