/*
 * Closes the shared loading dialog if it is still showing. The holder is cleared even if
 * dismissing throws, and then the local book detail view opens.
 */
package com.dornenor.novel

import ui.DialogHolder

class GoToCatalogBlock(private val activity:ReadingActivity) {
    suspend fun execute() {
        // 关闭Loading
        try {
            DialogHolder.dialogRef?.get()?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        activity.openLocalBookDetail()

    }
}
