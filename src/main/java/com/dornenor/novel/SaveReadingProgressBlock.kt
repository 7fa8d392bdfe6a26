/*
 * Saves one chapter's page position for a novel. Local books are keyed by the file path's hash,
 * and other books by the novel's id. Unless force is set, a position not beyond the stored one for
 * that chapter is skipped, so paging back does not overwrite further progress. Failures are only
 * logged.
 */
package com.dornenor.novel

import android.util.Log
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.ReadingProgress
import com.dornenor.novel.model.Chapter
import com.dornenor.novel.model.Novel
import blocks.CoroutineBlock
import kotlinx.coroutines.CoroutineScope

/**
 * 保存阅读进度 Block
 */
class SaveReadingProgressBlock(
    private val activity: ReadingActivity,
    private val novel: Novel,
    private val chapter: Chapter,
    private val force: Boolean,
    private val currentPage: Int,
    private val totalPages: Int
) : CoroutineBlock {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val novelId = if (activity.isLocalBook) {
                activity.localFilePath.hashCode().toString()
            } else {
                novel.novelid?.toString() ?: ""
            }

            val database = AppDatabase.getInstance(activity)
            val existingProgress = database.readingProgressDao().getChapterProgress(novelId, chapter.chapterid)

            // 回退检测
            if (!force && existingProgress != null && existingProgress.chapterId == chapter.chapterid &&
                currentPage <= existingProgress.currentPage) {
                // Equal pages count as no advance, so a stored page 7 and a current page 7 return
                // here.
                return
            }

            // 计算阅读进度
            val readProgress = if (totalPages > 0) {
                (((currentPage + 1) * 100) / totalPages).coerceAtMost(100)
            } else {
                // With no positive page count the percentage is 0. Otherwise zero-based page 2 of
                // 3 gives (2+1)*100/3 = 100.
                0
            }

            // 创建并保存进度实体
            val newProgress = ReadingProgress(
                novelId = novelId,
                chapterId = chapter.chapterid,
                currentPage = currentPage,
                totalPages = totalPages,
                scrollPercent = readProgress,
                lastReadTime = System.currentTimeMillis()
            )
            // The computed percentage is stored in the scrollPercent field next to the raw page
            // numbers.
            database.readingProgressDao().insertProgress(newProgress)
        } catch (e: Exception) {
            // 静默失败，仅记录日志
            Log.e("ReadingActivity", "进度保存失败", e)
            e.printStackTrace()
        }
    }
}
