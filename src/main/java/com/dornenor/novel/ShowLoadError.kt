package com.dornenor.novel

import ui.DialogHolder
import common.ReadErrorHandler

/**
 * Shows why loading the book failed.
 */
class ShowLoadError(
    private val activity: ReadingActivity,
    private val e: Exception
) {
    suspend fun invoke(): Unit {
        // The error is shown first; the holder is cleared in finally even if dismiss throws.
        ReadErrorHandler.showReadError(activity, e)
        try {
            DialogHolder.loadingDialog?.get()?.let { if (it.isShowing) it.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.loadingDialog = null
        }
        e.printStackTrace()
    }
}
