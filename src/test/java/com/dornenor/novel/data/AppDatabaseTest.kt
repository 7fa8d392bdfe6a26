/*
 * Room DAO tests for the bookshelf, reading progress and bookmarks; each runs on its own JUnit
 * instance, whose database is closed and released afterwards.
 */
package com.dornenor.novel.data

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun close() {
        db.close()
        AppDatabase.destroyInstance()
    }

    @Test
    fun shelfListsNewestFirst() = runBlocking {
        val dao = db.bookshelfDao()
        dao.insertBook(Bookshelf(novelName = "旧书", chapterTitle = "第1章", novelId = null, chapterId = 0, readTime = 100, localFilePath = "/a.txt", isLocal = true))
        dao.insertBook(Bookshelf(novelName = "新书", chapterTitle = "第2章", novelId = null, chapterId = 0, readTime = 200, localFilePath = "/b.txt", isLocal = true))
        // Rows come back by readTime descending: 200 before 100.
        assertEquals(listOf("新书", "旧书"), dao.getAllBooks().map { it.novelName })
        assertEquals("旧书", dao.getBookByFilePath("/a.txt")?.novelName)
        // Deleting by path removes only that row.
        dao.deleteBookByFilePath("/a.txt")
        assertEquals(listOf("新书"), dao.getAllBooks().map { it.novelName })
    }

    @Test
    fun progressIsOneRowPerNovelAndChapter() = runBlocking {
        val dao = db.readingProgressDao()
        dao.insertProgress(ReadingProgress("n1", 0, 1, 10, 10, 100))
        // A second insert for the same novel and chapter, 0, replaces the first, so currentPage
        // reads 5, not 1.
        dao.insertProgress(ReadingProgress("n1", 0, 5, 10, 50, 200))
        dao.insertProgress(ReadingProgress("n1", 1, 2, 8, 25, 150))
        assertEquals(5, dao.getChapterProgress("n1", 0)?.currentPage)
        // The latest progress is chapter 0, whose last value 200 beats chapter 1's 150;
        // deleteProgress clears every chapter of n1.
        assertEquals(0, dao.getLatestProgress("n1")?.chapterId)
        dao.deleteProgress("n1")
        assertNull(dao.getLatestProgress("n1"))
    }

    @Test
    fun bookmarksFoundByNovelIdOrFilePath() = runBlocking {
        val dao = db.bookmarkDao()
        dao.insertBookmark(Bookmark(novelId = null, localFilePath = "/a.txt", novelName = "A", chapterIndex = 1, chapterTitle = "第2章", pageIndex = 3, note = null, createTime = 1))
        // insertBookmark returns the new row id, which deleteBookmarkById uses; that call returns
        // the count removed, 1.
        val id = dao.insertBookmark(Bookmark(novelId = "n1", localFilePath = null, novelName = "B", chapterIndex = 0, chapterTitle = "第1章", pageIndex = 0, note = null, createTime = 2))
        // A local bookmark is found with a null novel id and its path, and an online one with its
        // id and a null path.
        assertEquals(listOf(3), dao.getBookmarksByNovel(null, "/a.txt").map { it.pageIndex })
        assertEquals(listOf("B"), dao.getBookmarksByNovel("n1", null).map { it.novelName })
        assertEquals(1, dao.deleteBookmarkById(id))
        assertEquals(listOf("A"), dao.getAllBookmarks().map { it.novelName })
    }
}
