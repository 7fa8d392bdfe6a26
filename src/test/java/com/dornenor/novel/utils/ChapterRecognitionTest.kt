package com.dornenor.novel.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChapterRecognitionTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val text = "序\r\n第一章 开端\r\n正文一\r\n第2章 相遇\r\n正文二\r\nChapter 3 The End\r\n正文三\r\n第2章 相遇\r\n尾"

    @Test
    fun recognisesHeadingsAndCachesTheIndex() {
        val book = tmp.newFile("book.txt").apply { writeText(text) }
        val chapters = ChapterRecognition.loadChapterIndexes(book.path)
        assertEquals(listOf("第一章 开端", "第2章 相遇", "Chapter 3 The End"), chapters.map { it!!.title })
        assertEquals(listOf(0, 1, 2), chapters.map { it!!.id })
        assertEquals(text.indexOf("第一章"), chapters[0]!!.startPosition)
        assertEquals(chapters[1]!!.startPosition, chapters[0]!!.endPosition)
        assertEquals(text.length, chapters[2]!!.endPosition)

        val index = File(tmp.root, "book.chidx")
        assertTrue(index.exists())
        // The cached index is read back as long as the book is not newer.
        index.writeText(index.readText().replace("Chapter 3 The End", "缓存"))
        assertEquals("缓存", ChapterRecognition.loadChapterIndexes(book.path)[2]!!.title)

        book.setLastModified(index.lastModified() + 2000)
        assertEquals("Chapter 3 The End", ChapterRecognition.loadChapterIndexes(book.path)[2]!!.title)
    }
}
