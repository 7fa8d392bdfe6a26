/*
 * Loads a local book, switching to the main dispatcher only for UI steps. A non-empty chapter
 * index hands the work to the activity's chaptered loader. Otherwise a streaming reader is set up
 * from the saved font size and screen size and stored on the activity with its page count, and a
 * window of up to 41 pages around the target is fetched and shown. A failed setup or any thrown
 * exception goes to a fallback block.
 */
package com.dornenor.novel

import android.content.Context
import com.dornenor.novel.utils.StreamingLocalBookReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a large book page by page: its chapters if it has any, else a streamed window of pages.
 */
class StreamingLoadTask(
    private val activity: ReadingActivity,
    private val targetPage: Int
) {
    suspend fun run() {
        try {
            val buildStartTime = System.currentTimeMillis()

            // 先识别章节
            activity.localChapters = com.dornenor.novel.utils.ChapterRecognition.loadChapterIndexes(activity.localFilePath)

            if (activity.localChapters.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    activity.loadLocalBookContentWithChapters(targetPage)
                }
                return
            }

            val streamingReader = StreamingLocalBookReader(activity, activity.localFilePath)
            val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val fontSize = prefs.getInt("font_size", 16)
            val dm = activity.resources.displayMetrics
            val screenWidth = dm.widthPixels
            val screenHeight = dm.heightPixels

            val initSuccess = streamingReader.initialize(fontSize, screenWidth, screenHeight)
            if (!initSuccess) {
                withContext(Dispatchers.Main) {
                    FallbackInitBlock(activity, targetPage).invoke(this)
                }
                return
            }

            activity.localContentLoader = streamingReader
            activity.localPageCount = streamingReader.pageCount
            activity.isStreamingMode = true

            // Clamps the target; if the page count were 0, the range 0..-1 would throw and land in
            // the catch below.
            val validTargetPage = targetPage.coerceIn(0, activity.localPageCount - 1)
            activity.localPageIndex = validTargetPage

            withContext(Dispatchers.Main) {
                LoadingProgressBlock(activity).invoke(this)
            }

            // 以目标页为中心预加载一段页面（共 41 页），靠近末尾时整体前移
            activity.windowStart = (validTargetPage - 20).coerceAtLeast(0)
            // Shifts the window back near the end, e.g. 100 pages and target 95 give start 75,
            // then 59, covering pages 59 to 99.
            if (activity.windowStart + 41 > activity.localPageCount) {
                activity.windowStart = (activity.localPageCount - 41).coerceAtLeast(0)
            }

            val pageRange = activity.windowStart until (activity.windowStart + 41)
            // Drops indices past the end, so a book shorter than 41 pages loads all its pages from
            // 0.
            val pagesToLoad = pageRange.filter { it < activity.localPageCount }.toList()
            val pagesContent = streamingReader.getPages(pagesToLoad)

            withContext(Dispatchers.Main) {
                ShowPagesBlock(activity, pagesToLoad, pagesContent, validTargetPage, buildStartTime).invoke(this)
            }
        } catch (e: Exception) {
            android.util.Log.e("ReadingActivity", "流式加载失败", e)
            withContext(Dispatchers.Main) {
                FallbackLoadErrorBlock(activity, e, targetPage).invoke(this)
            }
        }
    }
}
