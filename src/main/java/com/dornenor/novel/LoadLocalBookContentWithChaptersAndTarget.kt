/*
 * Opens a local book at a given chapter. If the file read returns null, it shows a toast, closes
 * the waiting dialog and finishes the activity. Otherwise it rebuilds the chapter list from the
 * file path. With no chapters it falls back to loadLocalBook(0), otherwise it loads the target
 * chapter or the last one. UI work switches to Dispatchers.Main, while the reading runs on the
 * caller's dispatcher.
 */
package com.dornenor.novel

import android.widget.Toast
import com.dornenor.novel.utils.ChapterRecognition
import common.ReadErrorHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.DialogHolder
import textio.TextFileReader

suspend fun ReadingActivity.loadLocalBookContentWithChaptersAndTarget(targetChapterIndex: Int) {
    try {
        
        val text = TextFileReader.readFile(this.localFilePath)
        if (text != null) {
            // 重新建立章节索引
            this.localChapters = ChapterRecognition.loadChapterIndexes(this.localFilePath)
            
            if (this.localChapters.isEmpty()) {
                // 如果没有章节，使用传统方式加载
                withContext(Dispatchers.Main) {
                    loadLocalBook(0)
                }
            } else {
                // 检查目标章节索引是否有效
                if (targetChapterIndex < this.localChapters.size) {
                    val targetChapter = this.localChapters[targetChapterIndex]
                    this.localChapterIndex = targetChapterIndex
                    
                    withContext(Dispatchers.Main) {
                        loadTargetChapter(targetChapter)
                    }
                } else {
                    // 索引超出范围，加载最后一个章节
                    withContext(Dispatchers.Main) {
                        // Unlike the in-range branch, this path does not update localChapterIndex
                        // before loading.
                        loadLocalChapter(localChapters.last(), 0)
                    }
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@loadLocalBookContentWithChaptersAndTarget, "读取文件失败", Toast.LENGTH_SHORT).show()
                try {
                    val ref = DialogHolder.dialogRef
                    if (ref != null) {
                        val dialog = ref.get()
                        if (dialog != null && dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    DialogHolder.dialogRef = null
                }
                // A null read ends the activity, since there is no content to show.
                finish()
            }
        }
        
    } catch (e: Exception) {
        // Any exception from reading, indexing or loading lands here. It is reported and the
        // dialog is closed, but the activity stays open, unlike the null-text branch.
        withContext(Dispatchers.Main) {
            ReadErrorHandler.handleReadError(this@loadLocalBookContentWithChaptersAndTarget, e)
            try {
                val ref = DialogHolder.dialogRef
                if (ref != null) {
                    val dialog = ref.get()
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                DialogHolder.dialogRef = null
            }
            e.printStackTrace()
        }
    }
}
