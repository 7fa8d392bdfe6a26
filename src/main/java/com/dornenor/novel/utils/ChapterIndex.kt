/*
 * Holds a chapter's id, title and position range, convertible to a Chapter.
 */
package com.dornenor.novel.utils

import com.dornenor.novel.model.Chapter

data class ChapterIndex(val id: Int, val title: String, val startPosition: Int, val endPosition: Int) {
    fun toChapter(): Chapter {
        return Chapter(this.id, this.title)
    }
}
