package com.dornenor.novel

import android.widget.Toast
import ui.DialogHolder

/**
 * Tells the reader the book could not be read and closes the screen.
 */
class ShowReadFailureAndFinish(
    private val activity: ReadingActivity
) {
    suspend fun invoke(): Unit {
        // The toast is shown before finish so the user sees why the screen closes.
        Toast.makeText(activity, "读取文件失败", Toast.LENGTH_SHORT).show()
        try {
            DialogHolder.dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }
        // Finishes only after the loading dialog is dismissed and the holder cleared.
        activity.finish()
    }
}
