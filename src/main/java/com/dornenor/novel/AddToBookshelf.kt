/*
 * Saves the current novel and chapter as a bookshelf entry. If the save succeeds, it sets
 * fromOnlineHistory and shows a confirmation toast on the main thread.
 */
package com.dornenor.novel

import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.model.Chapter
import com.dornenor.novel.model.Novel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReadingActivity.addToBookshelf(novel: Novel, chapter: Chapter) {
    try {
        val db = AppDatabase.getInstance(this)
        // An empty icon string becomes null, so the entry stores no cover URL rather than a blank
        // one.
        val coverUrl = novel.icon?.takeIf { it.isNotEmpty() }
        val bookshelf = Bookshelf(
            novelName = novel.name,
            chapterTitle = chapter.chaptertitle,
            novelId = novel.novelid?.toString(),
            chapterId = chapter.chapterid,
            readTime = System.currentTimeMillis(),
            progress = 0,
            coverUrl = coverUrl
        )
        db.bookshelfDao().insertBook(bookshelf)
    } catch (e: Exception) {
        e.printStackTrace()
        // Returning here means a failed insert neither sets fromOnlineHistory nor shows the toast.
        return
    }
    try {
        fromOnlineHistory = true
        // A toast must be shown on the main thread, so the call switches dispatcher in case the
        // caller runs on a background one.
        withContext(Dispatchers.Main) { showAddedToBookshelfToast() }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
