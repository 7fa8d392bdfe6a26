/*
 * Reads the whole local book file, cuts out one chapter's span of text and hands it to the
 * activity on the main thread. A file that reads as null leads to the activity's chapter error
 * display. Any thrown exception goes to LocalLoadErrorBlock, also on the main thread.
 */
package com.dornenor.novel

import com.dornenor.novel.utils.ChapterIndex
import blocks.CoroutineBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import textio.TextFileReader

/**
 * 加载本地章节内容 Block
 */
class LoadLocalChapterContentBlock(
    private val activity: ReadingActivity,
    private val chapterIndex: ChapterIndex,
    private val targetPage: Int
) : CoroutineBlock {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fullText = TextFileReader.readFile(activity.localFilePath)
            if (fullText != null) {
                // 截取当前章节内容
                val start = chapterIndex.startPosition
                val end = chapterIndex.endPosition
                val chapterContent = if (start >= 0 && end >= 0) {
                    // The end is clamped to the text length, so an end past the file's end yields
                    // the rest of the text. A negative start or end gives empty chapter content.
                    fullText.substring(start, minOf(end, fullText.length))
                } else {
                    ""
                }

                // 切回主线程更新UI
                withContext(Dispatchers.Main) {
                    activity.displayChapterContent(chapterContent, chapterIndex, targetPage)
                }
            } else {
                // 文件不存在，跳转错误块
                withContext(Dispatchers.Main) {
                    activity.showChapterContentError()
                }
            }
        } catch (e: Exception) {
            // 加载失败，跳转错误块
            withContext(Dispatchers.Main) {
                LocalLoadErrorBlock(activity, e).invoke(this)
            }
        }
    }
}
