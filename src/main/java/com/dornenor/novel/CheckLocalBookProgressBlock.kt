/*
 * Restores a local book's reading position. It loads the chapter indexes, the bookshelf entry and
 * the latest saved progress, and reads the auto-jump setting. It then passes these to the activity
 * on the main thread. Any exception falls back to loading the book from position 0.
 */
package com.dornenor.novel

import android.content.Context
import android.util.Log

import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.utils.ChapterRecognition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckLocalBookProgressBlock(private val activity:ReadingActivity) {

    suspend fun execute(){
        try{
            val database = AppDatabase.getInstance(activity)

            // Progress for local books is keyed by the file path's hash code written as text.
            val bookId="${activity.localFilePath.hashCode()}"

            activity.localChapters = ChapterRecognition.loadChapterIndexes(activity.localFilePath)

            val book = database.bookshelfDao().getBookByFilePath(activity.localFilePath)

            val progress = database.readingProgressDao().getLatestProgress(bookId)

            // 检查设置是否开启自动跳转
            val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // This is false when the setting was never saved.
            val autoJumpEnabled = prefs.getBoolean("auto_jump_local", false)

            withContext(Dispatchers.Main) {
                activity.restoreLocalBookProgress(autoJumpEnabled, book, progress)
            }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Log.e("ReadingActivity", "恢复本地书籍进度失败", e)
                activity.loadLocalBook(0)
            }
        }
    }
}
