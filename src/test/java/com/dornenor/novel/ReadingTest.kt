/*
 * Drives ReadingActivity end to end with native text measuring. A generated text book is put in
 * the Room database and opened, either by tapping its shelf row on MainActivity or by a direct
 * intent. The tests then page it with volume keys, crown rotation, side buttons and auto turning,
 * and check titles, themes, saved progress and prompts. Every test shares the app_settings
 * preferences and the singleton AppDatabase, which is closed and dropped after each test. Helpers
 * idle the main looper until pageList has filled and DialogHolder holds no dialog, because paging
 * finishes asynchronously.
 */
package com.dornenor.novel

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.model.Chapter
import com.dornenor.novel.model.Novel
import com.dornenor.novel.utils.ChapterRecognition
import com.dornenor.novel.utils.CircleTextView
import com.dornenor.novel.utils.SharedPreferencesUtils.PageTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ui.DialogHolder
import java.io.File
import java.time.Duration

// Real text measuring, so that pages hold what they would on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    /**
     * JUnit creates a fresh folder per test and deletes it afterwards, so every book file starts
     * absent.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_settings", 0)
    /**
     * Looked up through getInstance on every access rather than kept in a field, so each use
     * reaches whatever instance is current.
     */
    private val db get() = AppDatabase.getInstance(app)

    @After
    fun closeDatabase() {
        // Closes the shared database first, then drops the singleton, so the next test starts from
        // a new instance.
        db.close()
        AppDatabase.destroyInstance()
    }

    /**
     * Writes numbered chapters joined by CRLF, each a heading line followed by a body of 400
     * repeated characters by default. book(2) gives two headings for chapter detection to split
     * on.
     */
    private fun book(chapters: Int, body: String = "字".repeat(400)) = File(tmp.root, "book.txt").apply {
        writeText((1..chapters).joinToString("\r\n") { "第${it}章 第${it}回目\r\n$body" })
    }

    /** Puts the book on the shelf, taps its row on the main screen and opens the reader it starts. */
    private fun openFromShelf(file: File, row: Bookshelf? = null): ReadingActivity {
        // The default row has title 全书, chapterId 0 and no novelId, which makes it local. A caller
        // passes its own row to test opening at a given chapter.
        runBlocking {
            db.bookshelfDao().insertBook(row ?: Bookshelf(novelName = "书", chapterTitle = "全书", novelId = null, chapterId = 0,
                readTime = 1, isLocal = true, localFilePath = file.path))
        }
        // With onboarding marked done, MainActivity shows the shelf instead of redirecting to
        // onboarding.
        prefs.edit().putBoolean("onboarding_completed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The shelf list fills asynchronously from the database, so the test waits until row 0 is
        // bound before clicking it.
        Ui.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Under Robolectric the click only records the started intent, so the reader is built from
        // that captured intent.
        return open(shadowOf(app).nextStartedActivity)
    }

    /**
     * Kept so a test can drive lifecycle steps, such as pause, on the reader that open() built.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ReadingActivity>

    private fun open(intent: Intent): ReadingActivity {
        controller = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup()
        val reader = controller.get()
        // Returns only once pages exist and no dialog is held. A blank book never meets this
        // condition, so that test builds its activity directly.
        Ui.idleUntil { reader.pageList.isNotEmpty() && DialogHolder.dialogRef == null }
        return reader
    }

    private fun ReadingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sends only ACTION_DOWN and returns whether the activity consumed it. It then waits for any
     * work the turn started, such as loading the next chapter, to settle.
     */
    private fun ReadingActivity.key(code: Int): Boolean {
        val handled = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        Ui.idleUntil { DialogHolder.dialogRef == null && pageList.isNotEmpty() }
        return handled
    }

    @Test
    fun readsChaptersAndTurnsPagesToTheEnd() {
        val file = book(2)
        // Volume keys turn pages only when this preference is on, and it is committed before the
        // reader is built.
        prefs.edit().putBoolean("volume_key_page_turn_enabled", true).commit()
        val reader = openFromShelf(file)
        // Opening the file writes a chapter index at the path ChapterRecognition derives from the
        // book's path.
        assertTrue(File(ChapterRecognition.indexFilePath(file.path)).exists())
        assertEquals("第1章 第1回目", reader.text(R.id.chapterTitleTextView))
        // The counter is 1-based and counts within pageList. pageList holds only the current
        // chapter, as the reset to item 0 in chapter two shows.
        assertEquals("1/${reader.pageList.size}", reader.text(R.id.pageTitleTextView))
        assertTrue(reader.text(R.id.timeTextView).matches(Regex("\\d\\d:\\d\\d")))
        // Volume down turns forward through the chapter into the next one; volume up turns back.
        assertTrue(reader.key(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(1, reader.viewPager.currentItem)
        assertTrue(reader.key(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(0, reader.viewPager.currentItem)
        // Keeps pressing until the title changes, and the next chapter then starts at page 0.
        while (reader.text(R.id.chapterTitleTextView) == "第1章 第1回目") reader.key(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals("第2章 第2回目", reader.text(R.id.chapterTitleTextView))
        assertEquals(0, reader.viewPager.currentItem)
        // At the book's end a turn, and a running auto page turn, change nothing and say nothing.
        val toasts = ShadowToast.shownToastCount()
        // From page 0, size − 1 presses reach the last page and the final press pushes past the
        // end. For example, with 3 pages the item goes 1, 2, 2.
        repeat(reader.pageList.size) { reader.key(KeyEvent.KEYCODE_VOLUME_DOWN) }
        assertEquals(reader.pageList.size - 1, reader.viewPager.currentItem)
        assertEquals(toasts, ShadowToast.shownToastCount())
        reader.findViewById<View>(R.id.btnSettings).performClick()
        // Auto turning is started from the settings dialog with 1 typed into its input. Three
        // idled seconds later it is still running, but it stays on the last page and raises no new
        // toast.
        Ui.clickInDialog("自动翻页")
        ShadowDialog.getLatestDialog().findViewById<android.widget.EditText>(R.id.et_input_content).setText("1")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_save).performClick()
        val started = ShadowToast.shownToastCount()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(reader.autoTurning)
        assertEquals(reader.pageList.size - 1, reader.viewPager.currentItem)
        assertEquals(started, ShadowToast.shownToastCount())
    }

    @Test
    fun aBlankBookOpensWithNoPagesAndNoError() {
        val blank = File(tmp.root, "blank.txt").apply { writeText(" \r\n\r\n ") }
        val intent = Intent(app, ReadingActivity::class.java).putExtra("local_file_path", blank.path)
            .putExtra("novelName", "空").putExtra("is_local", true)
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup().get()
        // Waits for the adapter rather than for pages, because pageList stays empty for this book.
        Ui.idleUntil { reader.viewPager.adapter != null && DialogHolder.dialogRef == null }
        assertEquals(0, reader.pageList.size)
        // orEmpty covers the case where no toast was shown at all; a toast starting with 读取失败 is
        // what this test rules out.
        assertFalse(ShadowToast.getTextOfLatestToast().orEmpty().startsWith("读取失败"))
    }

    @Test
    fun aRecycledPageDropsTheEndOfBookFooter() {
        // A one-chapter book, so the adapter's last position is the end of the book.
        val reader = openFromShelf(book(1))
        val adapter = reader.viewPager.adapter as PageAdapter
        // The pager's first child is the RecyclerView that hosts the pages. It serves as the
        // parent for a holder that the test binds by hand.
        val holder = adapter.createViewHolder(reader.viewPager.getChildAt(0) as RecyclerView, 0)
        adapter.bindViewHolder(holder, adapter.itemCount - 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.footer_layout).visibility)
        // The same holder is rebound to page 0. The footer that the last page made visible must be
        // hidden again when the holder is reused.
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.footer_layout).visibility)
    }

    @Test
    fun crownRotationTurnsOncePastTheThreshold() {
        // The threshold is 100, and both preferences are committed before the reader is opened.
        prefs.edit().putBoolean("crown_page_turn_enabled", true).putFloat("crown_page_turn_threshold", 100f).commit()
        val reader = openFromShelf(book(1))
        fun rotate(amount: Float) {
            val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, amount) }
            val props = MotionEvent.PointerProperties().apply { id = 0 }
            val time = SystemClock.uptimeMillis()
            // A single-pointer ACTION_SCROLL from SOURCE_ROTARY_ENCODER, the source a watch crown
            // reports.
            val event = MotionEvent.obtain(time, time, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(coords),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
            reader.dispatchGenericMotionEvent(event)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // step is chosen so that each axis value times scaledVerticalScrollFactor comes to 60
        // units. Accumulated −60 stays under 100 and −120 passes it, turning one page. A single
        // +120 event then turns back.
        val step = 1f / android.view.ViewConfiguration.get(reader).scaledVerticalScrollFactor
        rotate(-step * 60)
        assertEquals(0, reader.viewPager.currentItem)
        rotate(-step * 60)
        assertEquals(1, reader.viewPager.currentItem)
        rotate(step * 120)
        assertEquals(0, reader.viewPager.currentItem)
    }

    @Test
    fun statusBarAndThemes() {
        val reader = openFromShelf(book(1))
        val bar = reader.findViewById<View>(R.id.statusBarLayout)
        // Each tap toggles the status bar, and after three idle seconds a shown bar hides itself
        // again.
        bar.performClick()
        assertEquals(View.GONE, bar.visibility)
        bar.performClick()
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, bar.visibility)

        // One tap moves to GREEN_BEAN, stores its value under page_theme and relabels the bottom
        // toggle with the theme name.
        reader.findViewById<View>(R.id.btnTheme).performClick()
        assertEquals(PageTheme.GREEN_BEAN.value, prefs.getInt("page_theme", -1))
        assertEquals("豆沙绿", reader.text(R.id.btnBottomToggle))
        // Idles so the visible page rebinds with the new theme before its background colour is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val page = (reader.viewPager.getChildAt(0) as RecyclerView).getChildAt(0)
        assertEquals(PageTheme.GREEN_BEAN.bgColor, (page.background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun roundScreenPagesThroughTheSideZones() {
        // Round-screen mode puts the page text in a CircleTextView and turns pages with the
        // btnNextPage and btnPrevPage buttons.
        prefs.edit().putBoolean("is_round_screen", true).commit()
        val reader = openFromShelf(book(1))
        val page = (reader.viewPager.getChildAt(0) as RecyclerView).getChildAt(0)
        assertEquals(reader.pageList[0], page.findViewById<CircleTextView>(R.id.index_circle).text)
        reader.findViewById<View>(R.id.btnNextPage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, reader.viewPager.currentItem)
        reader.findViewById<View>(R.id.btnPrevPage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, reader.viewPager.currentItem)
    }

    @Test
    fun progressIsSavedWithoutMovingBackUnlessLeaving() {
        val file = book(2)
        val reader = openFromShelf(file)
        // Progress rows are keyed by the path's String.hashCode written as text, and chapter index
        // 0 is the first chapter.
        val key = file.path.hashCode().toString()
        fun saved() = runBlocking { db.readingProgressDao().getChapterProgress(key, 0)?.currentPage }
        Ui.idleUntil { saved() == 0 }
        // Saves run in the background unordered; let the opening page's saves land first.
        Thread.sleep(300)
        // Moving forward is saved at once. Moving back to page 0 during reading is not saved, so 1
        // stays stored.
        reader.viewPager.setCurrentItem(1, false)
        Ui.idleUntil { saved() == 1 }
        reader.viewPager.setCurrentItem(0, false)
        Thread.sleep(300)
        assertEquals(1, saved())
        // Pausing saves the real current page, 0, even though it is behind the stored 1.
        controller.pause()
        Ui.idleUntil { saved() == 0 }
        // The shelf row follows the chapter being read.
        Ui.idleUntil { runBlocking { db.bookshelfDao().getBookByFilePath(file.path) }!!.chapterTitle == "第1章 第1回目" }
    }

    @Test
    fun reopeningResumesOrJumpsToTheShelfChapter() {
        // auto_jump_local lets a local book open at the chapter named on its shelf row.
        prefs.edit().putBoolean("auto_jump_local", true).commit()
        // With a chapter on the shelf row, the book opens there.
        val chaptered = book(3)
        // chapterId 1 pairs with the second chapter's title, so chapter ids count from 0.
        val row = Bookshelf(novelName = "书", chapterTitle = "第2章 第2回目", novelId = null, chapterId = 1, readTime = 1,
            isLocal = true, localFilePath = chaptered.path)
        assertEquals("第2章 第2回目", openFromShelf(chaptered, row).text(R.id.chapterTitleTextView))

        // A book without chapters and with saved progress asks where to start.
        val plain = File(tmp.root, "plain.txt").apply { writeText("字".repeat(4000)) }
        runBlocking {
            // As the shelf display in ShelfTest shows, the third argument is the 0-based page and
            // the fourth the page total. This row is therefore page 3 of 5.
            db.readingProgressDao().insertProgress(com.dornenor.novel.data.ReadingProgress(plain.path.hashCode().toString(), 0, 2, 5, 60, 1))
        }
        // from_history is set on a book without chapters, so the reader asks 继续阅读 before moving.
        val intent = Intent(app, ReadingActivity::class.java).putExtra("local_file_path", plain.path)
            .putExtra("novelName", "plain").putExtra("is_local", true).putExtra("from_history", true)
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup().get()
        Ui.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text.toString() == "继续阅读" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        // 4000 characters give more than two pages, so index 2 exists to land on after confirming.
        Ui.idleUntil { reader.pageList.size > 2 && DialogHolder.dialogRef == null }
        assertEquals(2, reader.viewPager.currentItem)
    }

    @Test
    fun aBookNotOnTheShelfLeavesThePrompt() {
        // An online Novel with id 7 that is not on the shelf. Opening its chapter leaves a pending
        // prompt in bookshelf_prompt.
        val intent = Intent(app, ReadingActivity::class.java)
            .putExtra("novel", Novel("网书", "", "", null, 7)).putExtra("chapter", Chapter(3, "第3章"))
        Robolectric.buildActivity(ReadingActivity::class.java, intent).setup()
        val prompt = app.getSharedPreferences("bookshelf_prompt", 0)
        Ui.idleUntil { prompt.getBoolean("need_prompt", false) }
        // The id is stored as the string "7", not as a number.
        assertEquals("7", prompt.getString("novel_id", null))
        assertEquals("第3章", prompt.getString("chapter_title", null))
    }
}
