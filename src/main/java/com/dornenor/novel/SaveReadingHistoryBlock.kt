/*
 * Creates or updates the bookshelf entry for the local book open in ReadingActivity. It looks the
 * book up by file path and works out a percentage progress and the current chapter's title and id.
 * An existing row is copied with these values and a fresh read time. Otherwise a new row is
 * inserted and the activity's fromOnlineHistory flag is set. Any exception is logged and
 * swallowed.
 */
package com.dornenor.novel

import android.util.Log
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.model.Novel
import blocks.CoroutineBlock
import kotlinx.coroutines.CoroutineScope

/**
 * 保存阅读历史到书架 Block
 */
class SaveReadingHistoryBlock(
    private val activity: ReadingActivity,
    private val novel: Novel
) : CoroutineBlock {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val db = AppDatabase.getInstance(activity)
            val existingBook = db.bookshelfDao().getBookByFilePath(activity.localFilePath)

            // This uses the same id scheme as the local branch of SaveReadingProgressBlock, the
            // file path's hash code as text, so the saved progress for this book can be found
            // here.
            val bookId = activity.localFilePath.hashCode().toString()
            val latestProgress = db.readingProgressDao().getLatestProgress(bookId)

            // 计算进度
            val progress: Int = when {
                // Progress takes the first source that applies: saved progress, then the local
                // loader's page counter, then the ViewPager position. Pages are zero-based, so
                // page index 4 of 10 gives (4+1)*100/10 = 50, and every result is capped at 100.
                latestProgress != null && latestProgress.totalPages > 0 ->
                    ((latestProgress.currentPage + 1) * 100 / latestProgress.totalPages).coerceAtMost(100)
                activity.localContentLoader != null -> {
                    val total = activity.localPageCount
                    if (total <= 0) 0 else ((activity.localPageIndex + 1) * 100 / total).coerceAtMost(100)
                }
                activity.pageList.isEmpty() -> 0
                else -> {
                    val currentPos = activity.viewPager.currentItem
                    (((currentPos + 1) * 100) / activity.pageList.size).coerceAtMost(100)
                }
            }

            // 获取章节标题
            val chapterIndex = activity.localChapterIndex
            // An out-of-range chapter index falls back to the title 全书 and chapter id 0.
            val currentChapter = if (chapterIndex >= 0 && chapterIndex < activity.localChapters.size) {
                activity.localChapters[chapterIndex]
            } else {
                null
            }
            val chapterTitle = currentChapter?.title ?: "全书"
            val chapterId = currentChapter?.id ?: 0 // 明确指定 0 为 Int 类型

            if (existingBook != null) {
                val updatedBook = existingBook.copy(
                    chapterTitle = chapterTitle,
                    chapterId = chapterId,
                    readTime = System.currentTimeMillis(),
                    progress = progress
                )
                db.bookshelfDao().updateBook(updatedBook)
            } else {
                val newBook = Bookshelf(
                    0L,
                    novel.name,
                    chapterTitle,
                    null,
                    chapterId,
                    System.currentTimeMillis(),
                    progress,
                    null,
                    true,
                    activity.localFilePath
                )
                db.bookshelfDao().insertBook(newBook)
                activity.fromOnlineHistory = true
            }
        } catch (e: Exception) {
            Log.e("ReadingActivity", "保存书架记录失败", e)
            e.printStackTrace()
        }
    }
}
