/*
 * Checks BookshelfFragment on MainActivity against rows written straight into the Room database.
 * It covers ordering by readTime, the text each row shows, opening a book, the long-press menu
 * that deletes, rebuilds indexes or clears the shelf, and the pending add-to-shelf prompt kept in
 * bookshelf_prompt. The list loads asynchronously, so assertions wait with Ui.waitFor after each
 * change. Pausing and resuming the main screen makes the shelf reload and the prompt be checked
 * again.
 */
package com.dornenor.novel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.data.ReadingProgress
import com.dornenor.novel.fragment.BookshelfFragment
import com.dornenor.novel.utils.ChapterRecognition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fetched when the test instance is built, which happens after the previous test's teardown
     * dropped the old instance.
     */
    private val db = AppDatabase.getInstance(app)

    @After
    fun close() {
        db.close()
        AppDatabase.destroyInstance()
    }

    /**
     * chapterId is always 3, and a missing novelId marks the row as local. That 3 comes back as
     * the chapterId string extra when the row is opened.
     */
    private fun book(name: String, time: Long, path: String?, chapter: String = "", progress: Int = 0, novelId: String? = null) =
        Bookshelf(novelName = name, chapterTitle = chapter, novelId = novelId, chapterId = 3, readTime = time, progress = progress, isLocal = novelId == null, localFilePath = path)

    /**
     * Writes a one-chapter file into app storage so the file checks made on open and delete find
     * it.
     */
    private fun localFile(name: String) = File(app.filesDir, name).apply { writeText("第一章 开始\n正文") }

    private fun list(main: MainActivity): RecyclerView =
        main.supportFragmentManager.fragments.filterIsInstance<BookshelfFragment>().single().requireView().findViewById(R.id.recyclerView)

    private fun rows(main: MainActivity): List<List<String>> {
        val list = list(main)
        // Each row becomes its visible texts, taken from the on-screen children in order.
        return (0 until list.childCount).map { Ui.texts(list.getChildAt(it)) }
    }

    @Test
    fun shelfListsBooksNewestFirstAndOpensOne() {
        val a = localFile("a.txt")
        runBlocking {
            // readTime values of 100, 300 and 200 are expected to list as 乙, 丙, 甲, newest first.
            db.bookshelfDao().insertBook(book("甲", 100, a.path, "第一章 开始"))
            db.bookshelfDao().insertBook(book("乙", 300, "/gone.txt", progress = 30))
            db.bookshelfDao().insertBook(book("丙", 200, null))
            // Progress for 甲 is page index 4 of 120 pages. It shows below as 第5页/共120页, so the
            // stored page is 0-based.
            db.readingProgressDao().insertProgress(ReadingProgress(a.path.hashCode().toString(), 0, 4, 120, 3, 1))
        }
        val main = Ui.mainScreen().get()
        Ui.waitFor { list(main).childCount == 3 }
        // Every row is tagged [本地] because none has a novelId, and an empty chapter title shows as
        // 全书. 乙's progress of 30 shows as a percentage, 甲's saved page replaces it, and 丙 with
        // neither gets no third line.
        assertEquals(listOf(
            listOf("乙", "[本地] 全书", "阅读进度：30%"),
            listOf("丙", "[本地] 全书"),
            listOf("甲", "[本地] 第一章 开始", "上次退出：第5页/共120页")), rows(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyStateText).visibility)
        val cover = list(main).getChildAt(0).findViewById<ImageView>(R.id.coverView).drawable
        assertEquals(R.drawable.cover_placeholder, shadowOf(cover).createdFromResId)

        // Row 1 is 丙 with a null path, so the tap is refused with 文件不存在.
        list(main).getChildAt(1).performClick()
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast())
        // Row 2 is 甲, whose file exists, so the tap opens the reader with from_history set and the
        // row's chapter.
        list(main).getChildAt(2).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ReadingActivity::class.java.name, open.component!!.className)
        assertEquals(a.path, open.getStringExtra("local_file_path"))
        assertEquals("甲", open.getStringExtra("novelName"))
        assertTrue(open.getBooleanExtra("is_local", false) && open.getBooleanExtra("from_history", false))
        assertEquals("3", open.getStringExtra("chapterId"))
        assertEquals("第一章 开始", open.getStringExtra("chapterTitle"))
    }

    @Test
    fun emptyShelfShowsItsTextAndReloadsOnResume() {
        val controller = Ui.mainScreen()
        val main = controller.get()
        Ui.waitFor { main.findViewById<View>(R.id.emptyStateText).visibility == View.VISIBLE }
        assertEquals(View.GONE, list(main).visibility)
        runBlocking { db.bookshelfDao().insertBook(book("新书", 1, "/x.txt")) }
        // The row is inserted while the screen is already showing, and only the pause and resume
        // makes the shelf pick it up.
        controller.pause().resume()
        Ui.waitFor { list(main).childCount == 1 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyStateText).visibility)
    }

    private fun longPressMenu(main: MainActivity, row: Int, option: String) {
        list(main).getChildAt(row).performLongClick()
        Ui.clickInDialog(option)
    }

    @Test
    fun longPressRemovesRebuildsAndClears() {
        val a = localFile("a.txt")
        val b = localFile("b.txt")
        // Loading b's chapter indexes writes its index file, which the rebuild later deletes.
        val index = File(ChapterRecognition.indexFilePath(b.path))
        ChapterRecognition.loadChapterIndexes(b.path)
        assertTrue(index.exists())
        runBlocking {
            db.bookshelfDao().insertBook(book("甲", 100, a.path))
            db.bookshelfDao().insertBook(book("乙", 200, b.path))
            db.bookshelfDao().insertBook(book("丙", 300, "/gone.txt"))
            db.readingProgressDao().insertProgress(ReadingProgress(a.path.hashCode().toString(), 0, 4, 120, 3, 1))
            db.readingProgressDao().insertProgress(ReadingProgress(b.path.hashCode().toString(), 0, 4, 120, 3, 1))
        }
        val main = Ui.mainScreen().get()
        // The order is 丙 (300), 乙 (200), 甲 (100), so row 2 is 甲.
        Ui.waitFor { list(main).childCount == 3 }

        // Confirming the removal of 甲 deletes its file, its shelf row and its reading progress.
        longPressMenu(main, 2, "移除书籍")
        assertEquals("确认移除", (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle)).text)
        Ui.clickInDialog("删除")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "书籍已删除" }
        assertFalse(a.exists())
        assertEquals(listOf("丙", "乙"), runBlocking { db.bookshelfDao().getAllBooks() }.map { it.novelName })
        assertNull(runBlocking { db.readingProgressDao().getLatestProgress(a.path.hashCode().toString()) })

        // Row 1 is now 乙. Rebuilding deletes its index file and its progress but keeps the book,
        // while row 0, 丙, has no file.
        longPressMenu(main, 1, "重建索引")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "本地小说索引已重建" }
        assertFalse(index.exists())
        assertTrue(b.exists())
        assertNull(runBlocking { db.readingProgressDao().getLatestProgress(b.path.hashCode().toString()) })
        longPressMenu(main, 0, "重建索引")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "文件不存在" }

        // Clearing the shelf also deletes the remaining local file b, and the list hides once
        // empty.
        longPressMenu(main, 0, "删除所有")
        Ui.clickInDialog("移除")
        Ui.waitFor { list(main).visibility == View.GONE }
        assertFalse(b.exists())
        assertEquals(0, runBlocking { db.bookshelfDao().getAllBooks() }.size)
    }

    @Test
    fun pendingPromptAddsOrUpdatesTheBookOnce() {
        val prompt = app.getSharedPreferences("bookshelf_prompt", 0)
        // A pending prompt for n1 shows the 加入书架 dialog as soon as the main screen is built.
        prompt.edit().putBoolean("need_prompt", true).putString("novel_name", "网书").putString("novel_id", "n1")
            .putString("chapter_title", "第2章").putInt("chapter_id", 2).putString("cover_url", "").commit()
        val controller = Ui.mainScreen()
        val main = controller.get()
        assertEquals("加入书架", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text)
        Ui.clickInDialog("加入")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "已加入书架" }
        Ui.waitFor { list(main).childCount == 1 }
        assertEquals(listOf("网书", "第2章"), rows(main)[0])

        // A prompt that has been handled is not shown again on the next resume.
        val shown = ShadowDialog.getShownDialogs().size
        controller.pause().resume()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // The same novel_id with a newer chapter updates the existing row instead of adding a
        // second one.
        prompt.edit().putBoolean("need_prompt", true).putString("novel_name", "网书").putString("novel_id", "n1")
            .putString("chapter_title", "第9章").putInt("chapter_id", 9).commit()
        controller.pause().resume()
        Ui.clickInDialog("加入")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "已更新到最新章节" }
        val row = runBlocking { db.bookshelfDao().getAllBooks() }.single()
        assertEquals("第9章" to 9, row.chapterTitle to row.chapterId)

        // Declining a prompt for another novel leaves the shelf with its single row.
        prompt.edit().putBoolean("need_prompt", true).putString("novel_name", "别书").putString("novel_id", "n2").commit()
        controller.pause().resume()
        Ui.clickInDialog("不加入")
        assertEquals(1, runBlocking { db.bookshelfDao().getAllBooks() }.size)
    }
}
