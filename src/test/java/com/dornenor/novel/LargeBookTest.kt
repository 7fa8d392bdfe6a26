/*
 * Checks that a text file over ten megabytes is read in streaming mode: only a window of pages
 * sits in windowPages, windowStart gives its offset into the whole book, and localPageIndex and
 * localPageCount count across the whole book. Paging, the page jump and saved progress are driven
 * through the reader and checked against these fields. An index file in the cache folder is kept
 * between opens and written again once the book changes.
 */
package com.dornenor.novel

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.dornenor.novel.data.AppDatabase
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
import ui.DialogHolder
import java.io.File
import java.time.Duration

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LargeBookTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        AppDatabase.getInstance(app).close()
        AppDatabase.destroyInstance()
    }

    private fun open(file: File): ReadingActivity {
        val intent = Intent(app, ReadingActivity::class.java).putExtra("local_file_path", file.path)
            .putExtra("novelName", "大书").putExtra("is_local", true).putExtra("from_history", true)
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup().get()
        // A big book is ready only once streaming mode is on and the first window of pages is
        // loaded.
        Ui.idleUntil { reader.isStreamingMode && reader.windowPages.isNotEmpty() && DialogHolder.dialogRef == null }
        return reader
    }

    /**
     * Searches the whole cache folder, because the index file may be in a subfolder.
     */
    private fun indexFiles() = app.cacheDir.walk().filter { it.name.endsWith(".index") }.toList()

    @Test
    fun aBookOverTenMegabytesStreamsPageByPage() {
        // 11.5 MB of text with no chapter headings: every line is "段落N" and Chinese text.
        val line = "这是一个很长的故事，讲述了许多人的命运与选择。".repeat(20)
        val file = File(tmp.root, "big.txt")
        // The loop stops at a multiple of 100 lines once the size passes 11.5 million bytes;
        // flushing every 1000 lines keeps file.length() close to what has been written, because
        // the writer buffers.
        file.bufferedWriter().use { w -> var n = 0; while (file.length() < 11_500_000 || n % 100 != 0) { w.write("段落$n $line\n"); n++; if (n % 1000 == 0) w.flush() } }
        val reader = open(file)
        val total = reader.localPageCount
        assertTrue(total > 1000)
        assertEquals("1/$total", reader.findViewById<TextView>(R.id.pageTitleTextView).text.toString())
        // Pages follow on without a gap, with the spaces and line breaks left out.
        val text = file.bufferedReader().use { r -> CharArray(20000).let { String(it, 0, r.read(it)) } }
        // The first 20000 characters, filtered the same way, must start with the first ten pages
        // joined together.
        assertTrue(text.filterNot { util.CharFilter.shouldSkip(it) }.startsWith(reader.windowPages.take(10).joinToString("")))
        assertEquals(1, indexFiles().size)
        val indexTime = indexFiles()[0].lastModified()

        // Paging near the end of the loaded window slides it forward.
        repeat(35) { reader.turnToNextPage(); shadowOf(Looper.getMainLooper()).idle() }
        // After 35 turns the window has moved, so windowStart is no longer 0.
        Ui.idleUntil { reader.windowStart > 0 }
        assertEquals(35, reader.localPageIndex)
        // The pager item is an index into the window: with windowStart at 20, page 35 would be
        // item 15.
        assertEquals(reader.windowPages[reader.viewPager.currentItem], reader.windowPages[35 - reader.windowStart])
        val key = file.path.hashCode().toString()
        Ui.idleUntil { runBlocking { AppDatabase.getInstance(app).readingProgressDao().getLatestProgress(key) }?.currentPage == 35 }

        // Page jump reaches any page of the whole book.
        ReadingClickListener(reader, 3).onClick(reader.viewPager)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_input).setText("${total - 2}")
        dialog.findViewById<android.view.View>(R.id.btn_cancel).performClick()
        // The entry is one-based: with 1200 pages, typing 1198 gives localPageIndex 1197, and the
        // window moves to within 100 pages of the end.
        Ui.idleUntil { reader.localPageIndex == total - 3 && reader.windowStart > total - 100 }
        assertEquals("${total - 2}/$total", reader.findViewById<TextView>(R.id.pageTitleTextView).text.toString())

        // A second open reuses the index; a changed book rebuilds it.
        open(file)
        // Reopening the unchanged book leaves the index file's modification time as it was.
        assertEquals(indexTime, indexFiles()[0].lastModified())
        file.appendText("尾声\n")
        // Appending changes the size, and setLastModified puts the book's time 5 seconds after the
        // index's; the next open writes the index again.
        file.setLastModified(indexTime + 5000)
        open(file)
        assertTrue(indexFiles()[0].lastModified() != indexTime)
    }
}
