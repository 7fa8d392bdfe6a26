/*
 * Click handler for one menu option: it invokes the BookshelfMenuAction with this option's index,
 * then dismisses the given dialog.
 */
package com.dornenor.novel.utils

import android.app.Dialog
import android.view.View
import com.dornenor.novel.fragment.BookshelfMenuAction

/**
 * 选项点击监听器
 */
class OptionClickListener(
    private val optionListener: BookshelfMenuAction,
    private val optionIndex: Int,
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        optionListener(optionIndex)
        dialog.dismiss()
    }
}
