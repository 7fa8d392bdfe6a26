/*
 * Holds an imported book's name, its full text, an optional path and its chapter list.
 */
package com.dornenor.novel.utils

data class ImportedBookWithChapters(
    val bookName: String,
    val content: String,
    val filePath: String?,
    val chapterIndexes: List<ChapterIndex?> // 章节索引列表
)
