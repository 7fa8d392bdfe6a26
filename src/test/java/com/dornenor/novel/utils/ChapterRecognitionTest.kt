/*
 * Tests that chapter headings are found in plain-text books, that the index is cached beside the
 * book and reread only while the book is not newer, and that very large books are split without
 * gaps.
 */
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

    /**
     * CRLF lines with a preamble before the first heading and a repeat of 第2章 相遇 near the end.
     */
    private val text = "序\r\n第一章 开端\r\n正文一\r\n第2章 相遇\r\n正文二\r\nChapter 3 The End\r\n正文三\r\n第2章 相遇\r\n尾"

    @Test
    fun recognisesHeadingsAndCachesTheIndex() {
        val book = tmp.newFile("book.txt").apply { writeText(text) }
        val chapters = ChapterRecognition.loadChapterIndexes(book.path)
        // Three chapters with ids 0 to 2; the repeated heading starts no new chapter.
        assertEquals(listOf("第一章 开端", "第2章 相遇", "Chapter 3 The End"), chapters.map { it!!.title })
        assertEquals(listOf(0, 1, 2), chapters.map { it!!.id })
        // Positions are character offsets: 序 plus CRLF puts the first heading at 3. Each chapter
        // ends where the next starts, and the last runs to the end of the text, taking in the
        // repeat and 尾.
        assertEquals(text.indexOf("第一章"), chapters[0]!!.startPosition)
        assertEquals(chapters[1]!!.startPosition, chapters[0]!!.endPosition)
        assertEquals(text.length, chapters[2]!!.endPosition)

        // The index is saved as book.chidx in the book's folder.
        val index = File(tmp.root, "book.chidx")
        assertTrue(index.exists())
        // The cached index is read back as long as the book is not newer.
        index.writeText(index.readText().replace("Chapter 3 The End", "缓存"))
        assertEquals("缓存", ChapterRecognition.loadChapterIndexes(book.path)[2]!!.title)

        // A book two seconds newer than its index is parsed again, which undoes the edit.
        book.setLastModified(index.lastModified() + 2000)
        assertEquals("Chapter 3 The End", ChapterRecognition.loadChapterIndexes(book.path)[2]!!.title)

        // Headings with the enumeration comma or a bare roman numeral.
        val listed = tmp.newFile("listed.txt").apply { writeText("一、 开端\r\n正文\r\n二、 相遇\r\n正文\r\nIV 归来\r\n正文") }
        assertEquals(listOf("一、 开端", "二、 相遇", "IV 归来"), ChapterRecognition.loadChapterIndexes(listed.path).map { it.title })
    }

    @Test
    fun aBookOverFiftyMegabytesIsParsedInChunksWithoutGaps() {
        val book = tmp.newFile("big.txt")
        // Each chapter holds 9000 lines of 100 bytes, 900,000 bytes in all, so 60 chapters pass
        // 54,000,000 bytes, over the 52,428,800 bytes of 50 MiB.
        val filler = ("x".repeat(99) + "\n").repeat(9000)
        book.bufferedWriter().use { w -> for (i in 1..60) w.write("第${i}章 标题\n$filler") }
        assertTrue(book.length() > 50 * 1024 * 1024)
        val chapters = ChapterRecognition.loadChapterIndexes(book.path)
        assertEquals(60, chapters.size)
        // Each chapter ends exactly where the next begins, across chunk borders.
        for (i in 0 until 59) assertEquals(chapters[i + 1].startPosition, chapters[i].endPosition)
    }
}
