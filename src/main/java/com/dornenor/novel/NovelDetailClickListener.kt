/*
 * Handles clicks on the detail screen, chosen by action. Action 0 closes the screen with a
 * slide-out-right transition. Any other action opens a full-screen dialog for typing a chapter
 * number to jump to, which reuses the error-report layout and its views under their existing ids.
 */
package com.dornenor.novel

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

class NovelDetailClickListener(
    val activity: NovelDetailActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            // Close the detail screen
            0 -> {
                activity.finish()
                // overridePendingTransition is called right after finish so that the closing uses
                // these animations.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            }
            // Show the chapter-number jump dialog
            else -> {
                val dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_error_report, null)
                val dialog = AlertDialog.Builder(activity, R.style.Theme_Novel_Dialog_BottomSheet)
                    .setView(dialogView)
                    .create()
                // The window is sized after create() and before show(), which stretches the
                // bottom-sheet themed dialog over the whole screen.
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                val chapterNumberInput = dialogView.findViewById<EditText>(R.id.etErrorContent)
                val jumpButton = dialogView.findViewById<TextView>(R.id.btnCancel)
                val closeButton = dialogView.findViewById<TextView>(R.id.btnSend)
                // btnSend only closes the dialog (action 1); btnCancel (action 2) also gets the
                // input field and the activity, and jumps to the chapter.
                closeButton?.setOnClickListener(ActionClickListener(1, dialog))
                jumpButton.setOnClickListener(ButtonClickListener(chapterNumberInput, activity, dialog, 2))
                dialog.show()
            }
        }
    }
}
