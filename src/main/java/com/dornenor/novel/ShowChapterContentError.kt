/*
 * Reports a failed chapter read with a toast, closes and forgets the shared waiting dialog, then
 * finishes the activity.
 */
package com.dornenor.novel

import android.widget.Toast
import ui.DialogHolder

suspend fun ReadingActivity.showChapterContentError() {
    Toast.makeText(this, "读取章节内容失败", Toast.LENGTH_SHORT).show()
    try {
        val ref = DialogHolder.dialogRef
        if (ref != null) {
            val dialog = ref.get()
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        DialogHolder.dialogRef = null
    }
    finish()
}
