/*
 * Inserts a bookmark, then shows a success toast. If the insert throws, it shows a failure toast
 * instead, always on the main thread.
 */
package com.dornenor.novel

import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReadingActivity.saveBookmark(bookmark: Bookmark) {
    try {
        AppDatabase.getInstance(this).bookmarkDao().insertBookmark(bookmark)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showBookmarkFailedToast() }
        e.printStackTrace()
        return
    }
    try {
        withContext(Dispatchers.Main) { showBookmarkAddedToast() }
    } catch (e: Exception) {
        // A failure while showing the success toast also falls back to the failure toast.
        withContext(Dispatchers.Main) { showBookmarkFailedToast() }
        e.printStackTrace()
    }
}
