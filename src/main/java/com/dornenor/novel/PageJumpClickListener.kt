/*
 * Confirms a page-jump dialog: it reads a one-based page number, rejects anything outside
 * 1..maxPage and moves the reader to that page. In streaming mode the jump runs in an IO
 * coroutine; otherwise it goes straight to the ViewPager.
 */
package com.dornenor.novel

import android.app.Dialog
import android.view.View
import android.widget.EditText
import kotlinx.coroutines.launch

class PageJumpClickListener(
    val input: EditText,
    val maxPage: Int,
    val activity: ReadingActivity,
    val dialog: Dialog
) : View.OnClickListener{

    override fun onClick(view: View) {
        val pageStr = input.text.toString()
        val page = pageStr.toIntOrNull()
        
        // Invalid input such as "0" or "abc" only shows a toast and leaves the dialog open.
        if (page == null || page < 1 || page > maxPage) {
            android.widget.Toast.makeText(activity, "请输入有效的页码 (1-$maxPage)", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        
        // ViewPager2从0开始，所以页码需要减1
        val targetPage = page - 1
        
        if (activity.isStreamingMode) {
            // 流式模式：在后台协程中跳转
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                activity.jumpToPageInStreamingMode(targetPage)
            }
        } else {
            // 非流式模式：直接跳转
            activity.viewPager.setCurrentItem(targetPage, true)
        }
        
        // In streaming mode this toast appears before the background jump has finished.
        android.widget.Toast.makeText(activity, "已跳转到第${page}页", android.widget.Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
