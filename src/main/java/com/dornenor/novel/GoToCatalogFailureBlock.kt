/*
 * Handles a failed catalog load. It dismisses and clears the shared loading dialog as
 * GoToCatalogBlock does, then logs the error and shows a short toast.
 */
package com.dornenor.novel

import android.util.Log
import android.widget.Toast

import ui.DialogHolder

class GoToCatalogFailureBlock(private val e:Exception,private val activity:ReadingActivity) {
    suspend fun execute(){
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

        // Logs the exception passed to the constructor, not the one caught above.
        Log.e("ReadingActivity", "加载目录失败", e)
        Toast.makeText(activity, "加载目录失败", Toast.LENGTH_SHORT).show()
    }

}
