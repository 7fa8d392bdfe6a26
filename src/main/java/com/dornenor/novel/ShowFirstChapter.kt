package com.dornenor.novel

import ui.DialogHolder

/**
 * Opens the first recognised chapter of a book read whole.
 */
class ShowFirstChapter(
    private val activity: ReadingActivity,
    private val content: String?
) {
    suspend fun invoke(): Unit {
        try {
            // A failed dismiss is only logged; finally clears the holder either way.
            DialogHolder.dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            DialogHolder.dialogRef = null
        }

        activity.localChapterIndex = 0
        // Requires at least one recognized chapter, otherwise this index throws.
        val firstChapter = activity.localChapters[0]
        activity.chapter = firstChapter.toChapter()

        // Round screens show the title through updateInfoText instead of the title view.
        if (activity.isRoundScreen) {
            activity.updateInfoText()
        } else {
            activity.chapterTitleTextView.text = firstChapter.title
        }
        activity.loadLocalChapter(firstChapter, activity.targetRestorePageIndex)
    }
}
