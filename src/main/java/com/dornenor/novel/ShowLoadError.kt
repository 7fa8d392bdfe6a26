/*
 * Reports a book-loading failure through the shared error handler, then closes the shared loading
 * dialog and always clears its reference, even if dismissing throws.
 */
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
        ReadErrorHandler.handleReadError(activity, e)
        try {
            DialogHolder.dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        e.printStackTrace()
    }
}
