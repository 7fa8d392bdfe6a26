/*
 * Runs one of three UI actions, picked by mode. Mode 0 saves chapter history for a
 * ReadingActivity. Mode 1 hides a LinearLayout together with a HorizontalScrollView. Any other
 * mode reports a received file on a WebServerImportActivity. callback and item are cast for each
 * mode, so a caller must pair every mode with the matching types, or run() throws
 * ClassCastException.
 */
package com.dornenor.novel

import android.view.KeyEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import com.dornenor.novel.utils.ChapterIndex

/**
 * 按 mode 执行的轻量动作 Runnable。
 */
class ActionRunnable(
    val callback: KeyEvent.Callback,
    val item: Any,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // 本地章节内容加载完成后的回调
            0 -> saveChapterHistory(callback as ReadingActivity, item as ChapterIndex)
            // 隐藏仍可见的布局及横向滚动视图
            1 -> {
                val layout = callback as LinearLayout
                // The scroll view is hidden only when the layout is still visible; if the layout
                // is already gone, item is left untouched.
                if (layout.visibility == View.VISIBLE) {
                    layout.visibility = View.GONE
                    (item as HorizontalScrollView).visibility = View.GONE
                }
            }
            // WebServer 接收文件成功通知
            else -> {
                val activity = callback as WebServerImportActivity
                val fileName = item as String
                activity.statusText.text = "收到文件: $fileName"
                Toast.makeText(activity, "成功导入: $fileName", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
