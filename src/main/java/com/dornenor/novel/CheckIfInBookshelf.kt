/*
 * Looks up the novel on the bookshelf and sets fromOnlineHistory to whether an entry exists. When
 * there is none, it also saves the current novel and chapter, with a need_prompt flag, in shared
 * preferences for a later prompt.
 */
package com.dornenor.novel

import com.dornenor.novel.data.AppDatabase

internal suspend fun ReadingActivity.checkIfInBookshelf(novelId: String) {
    val inShelf = try {
        AppDatabase.getInstance(this).bookshelfDao().getBookByNovelId(novelId)
    } catch (e: Exception) {
        e.printStackTrace()
        // A failed lookup leaves fromOnlineHistory unchanged and writes nothing.
        return
    }
    try {
        if (inShelf == null) {
            fromOnlineHistory = false
            // 不在书架里，持久化待弹提示数据
            val novelData = novel
            val chapterData = chapter
            // A missing novel or chapter is stored as empty strings and chapter id 0. apply writes
            // to disk asynchronously.
            getSharedPreferences("bookshelf_prompt", android.content.Context.MODE_PRIVATE)
                .edit()
                .putBoolean("need_prompt", true)
                .putString("novel_name", novelData?.name ?: "")
                .putString("novel_id", novelId)
                .putString("chapter_title", chapterData?.chaptertitle ?: "")
                .putInt("chapter_id", chapterData?.chapterid ?: 0)
                .putString("cover_url", novelData?.icon ?: "")
                .apply()
        } else {
            fromOnlineHistory = true
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
