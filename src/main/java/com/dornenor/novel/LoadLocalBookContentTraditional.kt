/*
 * Reads the whole book file, loads its chapter indexes, and then takes one of two display paths on
 * the main thread. If there are chapters, the full text goes to ShowFirstChapter and targetPage is
 * not used. Otherwise the text is shown with ShowTraditionalMode, split into pages on the IO
 * dispatcher, and then handed to ApplyPagesAndScroll. A null read or any exception ends in a
 * failure or error handler.
 */
package com.dornenor.novel

import com.dornenor.novel.utils.ChapterRecognition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import textio.TextFileReader

/**
 * 加载本地书籍内容（传统模式）
 */
internal suspend fun ReadingActivity.loadLocalBookContentTraditional(targetPage: Int) {
    try {
        // Taken before the file read so that ApplyPagesAndScroll gets a start time that covers
        // reading and pagination.
        val startTime = System.currentTimeMillis()
        
        // 读取整个文件内容
        val fullContent = TextFileReader.readFile(localFilePath)
        
        // A null result means the read failed, and it goes to ShowReadFailureAndFinish instead of
        // being treated as an empty book.
        if (fullContent != null) {
            // 加载章节索引
            localChapters = ChapterRecognition.loadChapterIndexes(localFilePath)
            
            
            // 如果有章节信息，使用按章节模式
            if (localChapters.isNotEmpty()) {
                // In chapter mode the whole text goes straight to ShowFirstChapter, with no
                // pagination and no call to ApplyPagesAndScroll.
                withContext(Dispatchers.Main) {
                    // 启用章节模式，隐藏按钮
                    ShowFirstChapter(this@loadLocalBookContentTraditional, fullContent).invoke()
                }
            } else {
                // 没有章节信息，使用传统模式
                withContext(Dispatchers.Main) {
                    // 显示旧版本加载界面（没有按钮）
                    ShowTraditionalMode(this@loadLocalBookContentTraditional, fullContent).invoke()
                }
                
                // 在后台线程进行分页计算
                val pages = withContext(Dispatchers.IO) {
                    paginateText(fullContent)
                }
                
                withContext(Dispatchers.Main) {
                    // This is the only place targetPage is used, and it runs only after pagination
                    // has finished.
                    ApplyPagesAndScroll(this@loadLocalBookContentTraditional, pages, targetPage, startTime).invoke()
                }
            }
            
        } else {
            withContext(Dispatchers.Main) {
                ShowReadFailureAndFinish(this@loadLocalBookContentTraditional).invoke()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Every exception in the try block comes here, including ones raised by the
            // main-thread steps.
            ShowLoadError(this@loadLocalBookContentTraditional, e).invoke()
        }
    }
}
