/*
 * Picks where to resume a local book. With autoJumpLocal it tries the shelved chapter, then a
 * one-time resume dialog, then the first detected chapter or the whole book from page 0. Without
 * it, it shows a loading dialog and reloads the book with chapter detection on an IO coroutine.
 */
package com.dornenor.novel

import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.data.ReadingProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.DialogHolder

internal fun ReadingActivity.restoreLocalBookProgress(autoJumpLocal: Boolean, bookRecord: Bookshelf?, progress: ReadingProgress?) {
    if (autoJumpLocal) {
        // A jump to the stored chapter needs both a positive chapter id and a non-empty chapter
        // list.
        if (bookRecord != null && bookRecord.chapterId > 0 && localChapters.isNotEmpty()) {
            val targetIndex = localChapters.indexOfFirst { it.id == bookRecord.chapterId }
            if (targetIndex >= 0) {
                localChapterIndex = targetIndex
                // The saved page is used only when the progress has a positive page count.
                // Otherwise reading starts at page 0.
                loadLocalChapter(localChapters[targetIndex], (progress?.takeIf { it.totalPages > 0 }?.currentPage ?: 0))
            } else if (progress != null && !resumeShown) {
                showResumeDialog(progress)
            } else {
                loadLocalBook(0)
            }
            return
        }
        if (progress != null && !resumeShown) {
            showResumeDialog(progress); return
        } else if (localChapters.isNotEmpty()) {
            localChapterIndex = 0
            val firstChapter = localChapters[0]
            // The chosen chapter's title goes to the info text on round screens and to the title
            // view otherwise.
            chapter = firstChapter.toChapter()
            if (isRoundScreen) updateInfoText() else chapterTitleTextView.setText(firstChapter.title)
            loadLocalChapter(firstChapter, 0)
        } else {
            loadLocalBook(0)
        }
        return
    }
    DialogHolder.show(this, "正在加载书籍并识别章节...")
    // The new scope keeps loading off the main thread and is not tied to the activity's lifecycle.
    CoroutineScope(Dispatchers.IO).launch { loadLocalBookContentWithChapters(targetPage = 0) }
}
