/*
 * Builds and shows a two-button dialog from the dialog_custom layout, and returns it so that
 * callers can dismiss it themselves. Each button gets a DialogButtonListener, which runs that
 * button's callback and then closes the dialog, so a callback cannot keep the dialog open.
 */
package com.dornenor.novel.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dornenor.novel.R

// 对话框工具类
object DialogHelper {

    // 显示对话框
    fun showDialog(
        context: Context,
        title: String?,
        message: String,
        positiveText: String,
        negativeText: String,
        positiveCallback: (() -> Unit)? = null,
        negativeCallback: (() -> Unit)? = null,
    ): Dialog {
        // 创建对话框
        val dialog = Dialog(context)
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 加载布局
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null)

        // 获取组件
        val titleText: TextView = view.findViewById(R.id.dialogTitle)
        val messageText: TextView = view.findViewById(R.id.dialogMessage)
        val positiveButton: Button = view.findViewById(R.id.positiveButton)
        val negativeButton: Button = view.findViewById(R.id.negativeButton)
        val dialogLayout: LinearLayout = view.findViewById(R.id.dialogLayout)

        // 设置内容
        titleText.text = title
        messageText.text = message
        positiveButton.text = positiveText
        negativeButton.text = negativeText
        // The negative button is forced visible, so both buttons are always shown.
        negativeButton.visibility = View.VISIBLE

        // 设置按钮点击事件
        positiveButton.setOnClickListener(
            DialogButtonListener(
                positiveButton,
                callback = positiveCallback,
                dialog,
                buttonType = 0
            )
        )
        negativeButton.setOnClickListener(
            DialogButtonListener(
                negativeButton,
                negativeCallback,
                dialog,
                buttonType = 1
            )
        )

        dialog.setContentView(view)
        // With cancelling disabled, back presses and outside taps do nothing; only the two buttons
        // close the dialog.
        dialog.setCancelable(false)

        // 设置对话框大小
        val params = dialog.window?.attributes
        params?.width = WindowManager.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.CENTER
        // Width and gravity are changed on the attributes object, which is then assigned back to
        // the window so that the changes take effect.
        dialog.window?.attributes = params

        dialog.show()

        return dialog
    }

}
