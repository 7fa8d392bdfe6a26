/*
 * Shows one chapter that has already been read. It updates the chapter and its title, splits the
 * text into pages off the main thread, installs a fresh PageAdapter and jumps to the requested
 * page. It then closes the shared waiting dialog, syncs localChapterIndex and schedules
 * saveChapterHistory.
 */
package com.dornenor.novel

import com.dornenor.novel.utils.ChapterIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.DialogHolder

suspend fun ReadingActivity.displayChapterContent(chapterContent: String, chapter: ChapterIndex, targetPage: Int): Boolean {
    
    
    // 更新当前章节和标题
    this.chapter = chapter.toChapter()
    if (isRoundScreen) {
        updateInfoText()
    } else {
        chapterTitleTextView.text = chapter.title
    }
    
    // 在IO线程进行分页处理
    val paginatedPages = withContext(Dispatchers.IO) {
        // withContext resumes on the caller's dispatcher, so the view updates below need this
        // function to be called from the main thread.
        paginateText(chapterContent)
    }
    
    // 设置分页数据
    this.pageList = paginatedPages
    this.isStreamingMode = false
    viewPager.adapter = PageAdapter(this, pageList)
    
    // 跳转到目标页
    if (pageList.isNotEmpty()) {
        // The isNotEmpty guard matters because coerceIn(0, -1) would throw. For example, a target
        // of 10 with 4 pages becomes 3, and -1 becomes 0.
        val adjustedTargetPage = targetPage.coerceIn(0, pageList.size - 1)
        viewPager.setCurrentItem(adjustedTargetPage, false)
    }
    
    // 更新页码显示
    updatePageTitle(viewPager.currentItem, pageList.size)
    
    // 安全关闭等待对话框
    try {
        val ref = DialogHolder.dialogRef
        if (ref != null) {
            val dialog = ref.get()
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Clearing the reference in finally means a throwing dismiss still leaves no stale dialog
        // for the next caller.
        DialogHolder.dialogRef = null
    }
    
    // 更新章节索引


    val indexInList = this.localChapters.indexOfFirst { it.id == chapter.id }
    // A chapter that is not in localChapters gives -1 and leaves the previous index untouched.
    if (indexInList >= 0) {
        this.localChapterIndex = indexInList
    }
    
    // 延迟执行一些初始化操作
    return viewPager.postDelayed({ saveChapterHistory(this, chapter) }, 100)
}

fun saveChapterHistory(activity: ReadingActivity, chapter: ChapterIndex) {
    activity.novel?.let { currentNovel ->
        var currentChapter = chapter
        // 章节列表有效时以当前章节索引对应的章节为准
        if (activity.localChapters.isNotEmpty() &&
            activity.localChapterIndex >= 0 &&
            activity.localChapterIndex < activity.localChapters.size) {
            // When the index is in bounds, the list entry takes precedence over the chapter that
            // was passed in.
            currentChapter = activity.localChapters[activity.localChapterIndex]
        }
        currentChapter.toChapter()
        
        activity.saveReadingHistory(currentNovel)
    }
}
