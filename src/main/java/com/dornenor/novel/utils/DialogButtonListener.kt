/*
 * Click handler for a dialog button: it passes the button's text to ErrorLogger.logMessage, with a
 * positive label for buttonType 0 and a negative label otherwise, runs the optional callback, then
 * dismisses the dialog.
 */
package com.dornenor.novel.utils

import android.app.Dialog
import android.view.View
import android.widget.Button

class DialogButtonListener(
    private val button: Button,
    private val callback: (() -> Unit)?,
    private val dialog: Dialog,
    private val buttonType: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (buttonType == 0) { // 确定按钮
            ErrorLogger.logMessage("CustomDialog", "Positive button clicked: ${button.text}")
            callback?.invoke()
            dialog.dismiss()
        } else { // 取消按钮
            ErrorLogger.logMessage("CustomDialog", "Negative button clicked: ${button.text}")
            callback?.invoke()
            dialog.dismiss()
        }
    }

}
