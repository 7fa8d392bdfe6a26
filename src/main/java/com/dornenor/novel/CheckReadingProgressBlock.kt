/*
 * Looks up saved reading progress for an online chapter and, when it applies, offers a resume
 * dialog. Every branch ends by showing the notice that online reading is removed, including both
 * dialog buttons and any failure. Progress is queried on the caller's context, then the UI work
 * switches to the main thread. The activity's resumeShown flag is shared state that is read and
 * set here.
 */
package com.dornenor.novel

import android.widget.Button

import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.model.Chapter
import com.dornenor.novel.model.Novel
import com.dornenor.novel.utils.DialogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckReadingProgressBlock(
        private val activity:ReadingActivity,
        private val fromHistory: Boolean,
        private val novel: Novel,
        private val chapter: Chapter,
        )  {
    suspend fun execute() {
        try {
            val db = AppDatabase.getInstance(activity)
            // From history, progress for this exact chapter is fetched. Otherwise the novel's
            // latest progress is fetched, and it must match this chapter to count.
            val progress = if (fromHistory) {
                db.readingProgressDao().getChapterProgress(novel.novelid?.toString() ?: "", chapter.chapterid)
            } else {
                db.readingProgressDao().getLatestProgress(novel.novelid?.toString() ?: "")
            }

            withContext(Dispatchers.Main) {
                // For example, latest progress saved on chapter 5 while opening chapter 7 outside
                // history skips the prompt.
                if (progress != null && (fromHistory || progress.chapterId == chapter.chapterid)){
                    // The flag makes the prompt appear at most once per activity. Later calls skip
                    // straight to the notice that online reading is removed.
                    if (!activity.resumeShown) {
                        activity.resumeShown = true
                        // Stored pages are 0-based, so currentPage 0 with totalPages 12 shows page
                        // 1 of 12.
                        val currentPage = progress.currentPage + 1  // 转换为1-based页码
                        val totalPages = progress.totalPages
                        val message = "检测到您上次阅读到第${currentPage}页（共${totalPages}页），是否继续阅读？"

                        // 使用DialogHelper显示对话框
                        val dialog = DialogHelper.showDialog(
                            activity,
                            "继续阅读",
                            message,
                            "继续阅读",
                            "从头开始"
                        )

                        // 设置按钮点击事件
                        dialog.findViewById<Button>(R.id.positiveButton)?.setOnClickListener {
                            activity.showOnlineRemovedToast()
                            dialog.dismiss()

                        }

                        // Starting from the beginning delegates to CheckReadingProgressDialog,
                        // which also shows the notice and dismisses the dialog.
                        dialog.findViewById<Button>(R.id.negativeButton)?.setOnClickListener { view ->
                            CheckReadingProgressDialog.onStartFromBeginning(activity, chapter, dialog, view)
                        }
                        // chapter：当前章节(Chapter), dialog：对话框实例，view：点击的视图
                    } else {
                        activity.showOnlineRemovedToast()
                    }
                }else {
                    activity.showOnlineRemovedToast()
                }
            }
        } catch (e: Exception) {
            // A failed query only shows the notice, and the exception is not logged.
            withContext(Dispatchers.Main) {
                // 如果查询进度失败，直接加载章节
                activity.showOnlineRemovedToast()
            }
        }
    }


}
