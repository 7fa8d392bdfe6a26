/*
 * Rewrites the loading dialog's text to show the activity's total page count, and does nothing
 * when no dialog is held or it is no longer showing.
 */
package com.dornenor.novel

import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

import ui.DialogHolder

/**
 * 更新加载弹窗文案的协程块：显示总页数和「正在加载」提示。
 */
internal class LoadingProgressBlock(
    private val activity: ReadingActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val newMessage = "共${activity.localPageCount}页，正在加载..."
        try {
            val dialog = DialogHolder.dialogRef?.get()
            if (dialog != null && dialog.isShowing) {
                // If the dialog's layout lacks this view, findViewById returns null and no text is
                // set.
                dialog.findViewById<TextView>(R.id.tv_loading_message)?.text = newMessage
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
