/*
 * Loads the chapter indexes on the caller's dispatcher, then switches to the main thread. It opens
 * the first chapter at targetPage if any chapters exist, and otherwise loads the whole book. If
 * loading fails, it reports the error through ReadErrorHandler and dismisses any dialog held in
 * DialogHolder.
 */
package com.dornenor.novel

import common.ReadErrorHandler
import com.dornenor.novel.utils.ChapterRecognition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.DialogHolder

internal suspend fun ReadingActivity.loadLocalBookContentWithChapters(targetPage: Int) {
    try {
        
        // 先尝试加载章节索引
        localChapters = ChapterRecognition.loadChapterIndexes(localFilePath)
        
        
        // 如果章节索引存在，使用新的按章节加载方式
        if (localChapters.isNotEmpty()) {
            
            // 加载第一章
            withContext(Dispatchers.Main) {
                // Passes targetPage to the first chapter, unlike loadFirstChapter, which always
                // starts at zero.
                loadLocalChapter(localChapters[0], targetPage)
            }
        } else {
            // 如果章节索引不存在，使用旧的方式（整本书）
            withContext(Dispatchers.Main) {
                loadLocalBook(targetPage)
            }
        }
        
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ReadErrorHandler.handleReadError(this@loadLocalBookContentWithChapters, e)
            // 关闭dialog
            try {
                // The dialog is dismissed only when the reference still points to a dialog that is
                // showing.
                DialogHolder.dialogRef?.get()?.let { dialog ->
                    if (dialog.isShowing) dialog.dismiss()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // The finally block clears the reference even when dismiss throws, so a stale
                // dialog is never reused.
                DialogHolder.dialogRef = null
            }
            e.printStackTrace()
        }
    }
}
