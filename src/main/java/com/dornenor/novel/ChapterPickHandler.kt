/*
 * Handles a chapter picked on the detail screen by returning the novel, the chapter and the local
 * file path to the caller as an OK result, then closing the screen.
 */
package com.dornenor.novel

import android.app.Activity
import android.content.Intent
import com.dornenor.novel.model.Chapter

class ChapterPickHandler(
    val activity: NovelDetailActivity,
    val localFilePath: String?
) : (Chapter) -> Unit {
    override fun invoke(chapter: Chapter) {
        val currentNovel = activity.novel
        // With no novel loaded, the pick is ignored and the screen stays open.
        if (currentNovel != null) {
            val result = Intent().apply {
                putExtra("novel", currentNovel)
                putExtra("chapter", chapter)
                putExtra("is_local", true)
                putExtra("local_file_path", localFilePath)
                putExtra("novelName", currentNovel.name)
                // indexOf gives -1 when the chapter isn't in the adapter's list, so the index
                // extra is then left out.
                val index = activity.chapterAdapter.chapters.indexOf(chapter)
                if (index >= 0) {
                    putExtra("target_chapter_index", index)
                }
            }
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        }
    }
}
