/*
 * Routes a click by the integer action: 0 closes the file picker with a scale transition, 1
 * dismisses a dialog, and any other value stops the web import server and finishes it; a target of
 * the wrong type throws ClassCastException.
 */
package com.dornenor.novel

import android.app.AlertDialog
import android.view.View

/**
 * 根据 action 分发点击事件的通用 Listener。
 */
class ActionClickListener(
    private val action: Int,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                (target as FilePickerActivity).finish()
                target.overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale)
            }
            1 -> {
                (target as AlertDialog).dismiss()
            }
            else -> {
                (target as WebServerImportActivity).apply {
                    isRunning = false
                    try {
                        serverSocket?.close()
                    } catch (e: Exception) {
                        // 忽略
                    }
                    // Cleared even when close threw, so no stale socket reference is kept.
                    serverSocket = null
                    finish()
                }
            }
        }
    }
}
