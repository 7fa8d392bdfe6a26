/*
 * Reloads the chapter index for the open book, then on the main thread dismisses any dialog held
 * in DialogHolder and jumps to the bookmark; if anything fails, it dismisses the same dialog and
 * shows a short error toast instead.
 */
package com.dornenor.novel

import android.widget.Toast
import com.dornenor.novel.data.Bookmark
import com.dornenor.novel.utils.ChapterRecognition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.DialogHolder

/**
 * 跳转到指定书签位置
 */
suspend fun ReadingActivity.loadChaptersThenJump(bookmark: Bookmark) {
    // An exception from loading the index or from jumpToBookmark lands in the outer catch, so both
    // show the same toast.
    try {
        // 加载目录数据
        localChapters = ChapterRecognition.loadChapterIndexes(localFilePath)
        
        // Chapters are loaded before switching threads, so jumpToBookmark sees the new
        // localChapters.
        withContext(Dispatchers.Main) {
            // 关闭对话框
            try {
                val dialog = DialogHolder.dialogRef?.get()
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Clearing the reference in finally leaves no stale dialog, even when dismiss
                // throws.
                DialogHolder.dialogRef = null
            }
            
            // 使用jumpToBookmark方法实现跳转
            jumpToBookmark(bookmark)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // 关闭对话框
            try {
                val dialog = DialogHolder.dialogRef?.get()
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                DialogHolder.dialogRef = null
            }
            Toast.makeText(this@loadChaptersThenJump, "加载章节失败", Toast.LENGTH_SHORT).show()
        }
    }
}
