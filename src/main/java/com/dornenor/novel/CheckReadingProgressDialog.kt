package com.dornenor.novel

import android.app.Dialog
import android.view.View

import com.dornenor.novel.model.Chapter

object CheckReadingProgressDialog {
    /**
     * Handles 从头开始: shows that online reading is removed, then closes the dialog.
     */
    fun onStartFromBeginning(activity: ReadingActivity, chapter: Chapter, dialog: Dialog, view: View?,) {
        // 从头开始阅读
        activity.showOnlineRemovedToast()
        dialog.dismiss()
    }
}
