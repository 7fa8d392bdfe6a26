/*
 * Handles clicks in the auto-turn dialog: action 0 starts automatic page turning with argument 0,
 * and any other value stops it and shows a toast; the dialog closes in both cases.
 */
package com.dornenor.novel

import android.app.Dialog
import android.view.View

class ReadingDialogClickListener(
    val activity: ReadingActivity,
    val dialog: Dialog,
    val action: Int
) : View.OnClickListener{

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // 立即开启自动翻页
                activity.startAutoTurning(0)
                dialog.dismiss()
            }
            else -> {
                // 停止自动翻页
                activity.cancelAutoTurn()
                android.widget.Toast.makeText(activity, "已停止自动翻页", android.widget.Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
    }
}
