/*
 * Loads the chapter index for the current book path, then runs the catalog block on the main
 * thread; if loading or that block throws, it runs the failure block with the exception instead.
 */
package com.dornenor.novel

import com.dornenor.novel.utils.ChapterRecognition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReadingActivity.loadCatalog() {
    try {
        // 使用 ChapterRecognition 加载章节索引，传入当前的书籍路径
        localChapters = ChapterRecognition.loadChapterIndexes(localFilePath)

        withContext(Dispatchers.Main) {
            GoToCatalogBlock(this@loadCatalog).execute()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            GoToCatalogFailureBlock(e, this@loadCatalog).execute()
        }
    }
}
