/*
 * Robolectric tests that drive ReadingActivity and NovelDetailActivity the way a reader would,
 * using small books written into a temporary folder. openReader writes a book with one heading
 * line per chapter, starts the reader on it and waits until pages exist and no dialog is held. The
 * tests then tap the reader's buttons or the options of its settings dialog, and check toasts,
 * views and the bookmark and reading-progress tables in AppDatabase. Robolectric never launches
 * the catalog activity itself, so each catalog test builds NovelDetailActivity from the intent the
 * reader started and hands its result back to the reader by hand.
 */
package com.dornenor.novel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.model.Novel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ui.DialogHolder
import java.io.File
import java.time.Duration

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class BookmarksCatalogTest {
    /**
     * Gives each test its own folder, so a book file never carries over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every access goes through AppDatabase.getInstance
     * again instead of keeping one reference.
     */
    private val db get() = AppDatabase.getInstance(app)
    private lateinit var file: File

    @After
    fun closeDatabase() {
        // Runs after each test: the database is closed first and destroyInstance comes after it,
        // both reached through the getter.
        db.close()
        AppDatabase.destroyInstance()
    }

    private fun openReader(chapters: Int = 3): ReadingActivity {
        // Each chapter is a heading line naming its number twice, followed by 800 copies of one
        // character; with the default of 3 the book has headings 1 to 3 and enough text for
        // several pages per chapter.
        file = File(tmp.root, "book.txt").apply { writeText((1..chapters).joinToString("\n") { "第${it}章 第${it}回目\n" + "字".repeat(800) }) }
        val intent = Intent(app, ReadingActivity::class.java).putExtra("local_file_path", file.path)
            .putExtra("novelName", "书").putExtra("is_local", true).putExtra("from_history", true)
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup().get()
        // The reader loads its pages asynchronously, so the test waits until it has pages and no
        // dialog is held before it returns.
        Ui.idleUntil { reader.pageList.isNotEmpty() && DialogHolder.dialogRef == null }
        return reader
    }

    private fun ReadingActivity.title() = findViewById<TextView>(R.id.chapterTitleTextView).text.toString()

    /** Taps an option of the reading settings dialog that the settings button opens. */
    private fun ReadingActivity.setting(label: String): Dialog {
        // The option buttons exist only after the settings dialog opens, so the click on the
        // settings button must come first.
        findViewById<View>(R.id.btnSettings).performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.optionsContainer)
        (0 until options.childCount).map { options.getChildAt(it) as Button }.first { it.text.startsWith(label) }.performClick()
        // Runs the work the option's click posted, so the dialog it opens is the latest one by the
        // time it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun bookmarksAreAddedListedJumpedToAndDeleted() {
        val reader = openReader()
        // Page 1 of chapter 0 is a zero-based index, which the saved bookmark must record as
        // chapterIndex 0 and pageIndex 1.
        reader.viewPager.setCurrentItem(1, false)
        reader.findViewById<View>(R.id.btnBookmark).performClick()
        Ui.idleUntil { ShadowToast.getTextOfLatestToast() == "书签已添加" }
        // single() also fails if the click stored more than one bookmark for this file.
        val saved = runBlocking { db.bookmarkDao().getBookmarksByNovel(null, file.path) }.single()
        assertEquals(listOf(0, 1, "第1章 第1回目"), listOf(saved.chapterIndex, saved.pageIndex, saved.chapterTitle))

        // Moving to chapter 2 first means the later jump back to chapter 1 can be seen in the
        // title.
        reader.nextChapter()
        Ui.idleUntil { reader.title() == "第2章 第2回目" && DialogHolder.dialogRef == null }
        reader.setting("书签列表")
        Ui.idleUntil { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.tvBookmarkTitle) != null }
        val list = ShadowDialog.getLatestDialog()
        // The stored pageIndex 1 is shown one-based in the list row.
        assertEquals("第2页", list.findViewById<TextView>(R.id.tvBookmarkPageInfo).text.toString())
        // Tapping the row must restore both the chapter and the page within it, and close the list
        // dialog.
        list.findViewById<LinearLayout>(R.id.containerBookmarks).getChildAt(0).performClick()
        Ui.idleUntil { reader.title() == "第1章 第1回目" && reader.viewPager.currentItem == 1 }
        assertTrue(!list.isShowing)

        reader.setting("书签列表")
        Ui.idleUntil { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.tvBookmarkTitle) != null }
        val again = ShadowDialog.getLatestDialog()
        // A long press opens a confirmation AlertDialog; only its positive button deletes.
        again.findViewById<LinearLayout>(R.id.containerBookmarks).getChildAt(0).performLongClick()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The empty-list view turns visible in the same list dialog after the deletion, without
        // reopening it.
        Ui.idleUntil { again.findViewById<TextView>(R.id.tvEmptyBookmarks).visibility == View.VISIBLE }
        assertEquals("书签已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(runBlocking { db.bookmarkDao().getAllBookmarks() }.isEmpty())
    }

    @Test
    fun pageJumpAutoTurnAndReadingSettings() {
        val reader = openReader()
        val jump = reader.setting("跳转页码")
        val input = jump.findViewById<EditText>(R.id.edit_input)
        // Both an empty entry and a page past the end must be refused, with a toast naming the
        // valid range 1 to pageList.size.
        for (bad in listOf("", "99")) {
            input.setText(bad)
            // In this dialog the btn_cancel view is the one that submits the number.
            jump.findViewById<View>(R.id.btn_cancel).performClick()
            assertEquals("请输入有效的页码 (1-${reader.pageList.size})", ShadowToast.getTextOfLatestToast())
        }
        input.setText("2")
        jump.findViewById<View>(R.id.btn_cancel).performClick()
        // Page 2 as typed becomes pager item 1, because the pager counts from zero.
        assertEquals(1, reader.viewPager.currentItem)

        val auto = reader.setting("自动翻页")
        auto.findViewById<EditText>(R.id.et_input_content).setText("0")
        auto.findViewById<View>(R.id.btn_save).performClick()
        // Zero seconds is refused, so the interval has to be a positive whole number.
        assertEquals("请输入正整数秒数", ShadowToast.getTextOfLatestToast())
        auto.findViewById<EditText>(R.id.et_input_content).setText("3")
        auto.findViewById<View>(R.id.btn_save).performClick()
        // The accepted interval is stored in the app_settings preferences under
        // auto_page_interval.
        assertEquals(3, app.getSharedPreferences("app_settings", 0).getInt("auto_page_interval", 0))
        reader.viewPager.setCurrentItem(0, false)
        // Moving the main looper's clock forward 3 seconds, one interval, turns exactly one page:
        // item 0 becomes item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, reader.viewPager.currentItem)
        reader.setting("自动翻页").findViewById<View>(R.id.btn_stop).performClick()
        assertEquals("已停止自动翻页", ShadowToast.getTextOfLatestToast())
        // After stopping, six more seconds (two intervals) must not move the pager past item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(1, reader.viewPager.currentItem)

        // The reading settings hold the reader's actions and nothing else.
        reader.findViewById<View>(R.id.btnSettings).performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.optionsContainer)
        // The last option carries the current theme's displayName, so the expected list is built
        // from reader.pageTheme.
        assertEquals(listOf("书签列表", "跳转页码", "自动翻页", "听书", "切换主题（${reader.pageTheme.displayName}）"),
            (0 until options.childCount).map { (options.getChildAt(it) as Button).text.toString() })
    }

    @Test
    fun catalogListsChaptersAndReturnsToThePickedOne() {
        val reader = openReader()
        reader.nextChapter()
        // Progress is stored under the hash code of the file path as a string; chapterId 1 is the
        // second chapter, which nextChapter reached.
        Ui.idleUntil { runBlocking { db.readingProgressDao().getLatestProgress(file.path.hashCode().toString()) }?.chapterId == 1 }
        reader.findViewById<View>(R.id.btnCatalog).performClick()
        // The reader starts the catalog for a result; the test builds the activity from that same
        // intent.
        val request = shadowOf(reader).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(NovelDetailActivity::class.java, request.intent).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.chapterList)
        // Row 1 must also be laid out, not just counted, before its views can be read.
        Ui.idleUntil { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null }
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("第2章", row.findViewById<TextView>(R.id.chapterIndex).text.toString())
        // The row of the chapter being read gets the active background drawable.
        assertEquals(R.drawable.item_chapter_bg_active, shadowOf(row.background).createdFromResId)

        // The chapter-number jump.
        detail.findViewById<View>(R.id.novelTitleInToolbar).performClick()
        // Tapping the toolbar title opens the chapter-number dialog, and its btnCancel view
        // submits the number: 9 is past the 3 chapters and is refused.
        val jump = ShadowDialog.getLatestDialog()
        jump.findViewById<EditText>(R.id.etErrorContent).setText("9")
        jump.findViewById<View>(R.id.btnCancel).performClick()
        assertEquals("章节号超出范围，共 3 章", ShadowToast.getTextOfLatestToast())

        // Picking a row finishes the catalog; its result intent is then delivered to the reader,
        // which goes back to chapter 1.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(detail.isFinishing)
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        Ui.idleUntil { reader.title() == "第1章 第1回目" && DialogHolder.dialogRef == null }
    }

    @Test
    fun catalogFromTheReaderShowsTheCurrentAndTheJumpedToChapter() {
        // Thirty chapters give a catalog longer than the screen, so whether a row is fully on
        // screen actually depends on scrolling.
        val reader = openReader(30)
        // Shared by the local helpers below; openCatalog sets them, so it has to run before jump
        // or pick.
        lateinit var request: Intent
        lateinit var detail: NovelDetailActivity
        lateinit var list: RecyclerView
        // True only when the row at that zero-based index lies between the first and last fully
        // visible positions.
        fun shows(index: Int) = (list.layoutManager as LinearLayoutManager)
            .let { index in it.findFirstCompletelyVisibleItemPosition()..it.findLastCompletelyVisibleItemPosition() }
        fun openCatalog(current: Int) {
            reader.findViewById<View>(R.id.btnCatalog).performClick()
            request = shadowOf(reader).nextStartedActivityForResult.intent
            detail = Robolectric.buildActivity(NovelDetailActivity::class.java, request).setup().get()
            list = detail.findViewById(R.id.chapterList)
            // The catalog is expected to open scrolled so that the current chapter's row is fully
            // visible.
            Ui.idleUntil { list.adapter!!.itemCount == 30 && shows(current) }
        }
        fun jump(number: Int) {
            detail.findViewById<View>(R.id.novelTitleInToolbar).performClick()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etErrorContent).setText("$number")
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
            // The number typed is one-based, so jumping to chapter 30 must bring row 29 into full
            // view.
            Ui.idleUntil { shows(number - 1) }
        }
        fun pick(index: Int) {
            list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
            shadowOf(reader).receiveResult(request, Activity.RESULT_OK, shadowOf(detail).resultIntent)
            // Succeeds once the reader has saved progress at the picked chapter, for example
            // chapterId 14 after picking row 14.
            Ui.idleUntil { runBlocking { db.readingProgressDao().getLatestProgress(file.path.hashCode().toString()) }?.chapterId == index }
        }

        // Jumps to the last, an early and a middle chapter, then picks chapter 15 (row 14) and
        // reopens, expecting that row on screen, and finally does the same for the last chapter.
        openCatalog(0)
        jump(30)
        jump(3)
        jump(15)
        pick(14)
        openCatalog(14)
        jump(30)
        pick(29)
        openCatalog(29)
    }

    @Test
    fun aReaderAskedForTheCatalogOpensIt() {
        // Two chapters are enough here; the test only checks that the catalog is asked for.
        file = File(tmp.root, "book.txt").apply { writeText("第1章 开端\n正文\n第2章 相遇\n正文") }
        val intent = Intent(app, ReadingActivity::class.java).putExtra("local_file_path", file.path)
            .putExtra("novelName", "书").putExtra("is_local", true).putExtra("go_to_catalog", true)
        val controller = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup()
        // The go_to_catalog extra makes the reader start the catalog by itself after setup.
        Ui.idleUntil { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
        // The started catalog intent carries the same local_file_path the reader was given.
        assertEquals(file.path, shadowOf(controller.get()).nextStartedActivityForResult.intent.getStringExtra("local_file_path"))
        // Takes the reader through the rest of its lifecycle, since this test builds no other
        // activity.
        controller.pause().stop().destroy()
    }

    @Test
    fun catalogOpenedFromTheShelfShowsTheBookHeader() {
        file = File(tmp.root, "book.txt").apply { writeText("第1章 开端\n正文") }
        val intent = Intent(app, NovelDetailActivity::class.java).putExtra("local_file_path", file.path)
            .putExtra("novel", Novel("书名", "简介", "作者甲", null))
        val detail = Robolectric.buildActivity(NovelDetailActivity::class.java, intent).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.chapterList)
        // One chapter plus the header row gives 2 items: position 0 is the header and position 1
        // the first chapter.
        Ui.idleUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals("书名", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.novelTitleTextView).text.toString())
        assertEquals("第1章", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.chapterIndex).text.toString())
    }
}
