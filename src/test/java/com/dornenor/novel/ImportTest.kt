/*
 * Robolectric tests for getting books into the app: the file picker, importing a picked file into
 * the shelf, and the upload page that WebServerImportActivity serves. The picker tests set the
 * all-files app op, build FilePickerActivity from the intent the main screen started, tap its rows
 * and pass the picked path back to the main screen, then check the toasts, the bookshelf table and
 * the copied file. The upload test sends real HTTP requests over a socket to the running server
 * and checks the status codes, the saved file in the download folder and the screen's feedback.
 * Every test closes the database and calls destroyInstance afterwards.
 */
package com.dornenor.novel

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dornenor.novel.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Files are created in the external storage root, so it is also the folder whose contents the
     * picker lists first.
     */
    private val root = Environment.getExternalStorageDirectory()
    /**
     * Test resource bytes in GBK, used as input that is not UTF-8.
     */
    private val gbk = javaClass.getResource("/gbk.txt")!!.readBytes()

    @After
    fun close() {
        AppDatabase.getInstance(app).close()
        AppDatabase.destroyInstance()
    }

    /** The all-files access the picker asks for on Android 11+, on the emulated storage a device has. */
    private fun allowAllFiles(allowed: Boolean) {
        // Registers an emulated external directory before the access check takes place.
        ShadowEnvironment.addExternalDir("emulated")
        // The app op is set for this app's own uid and package; MODE_ERRORED stands for a refused
        // permission.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    private fun rows(picker: FilePickerActivity): List<List<String>> {
        val list = picker.findViewById<RecyclerView>(R.id.file_list_recycler_view)
        // childCount counts only the rows the RecyclerView has attached, so this reflects what is
        // laid out rather than the whole adapter.
        return (0 until list.childCount).map { Ui.texts(list.getChildAt(it)) }
    }

    @Test
    fun pickAGbkFileAndImportItIntoTheShelf() {
        File(root, "B").mkdirs()
        File(root, "a").mkdirs()
        File(root, "Z.txt").writeText("z")
        File(root, "B/小说.TXT").writeBytes(gbk)
        // 1536 bytes of zeros; the picker shows this size as 1KB.
        File(root, "y.txt").writeBytes(ByteArray(1536))
        File(root, "x.pdf").writeText("x")
        val main = Ui.mainScreen().get()
        main.findViewById<View>(R.id.importButton).performClick()
        val pick = shadowOf(app).nextStartedActivity
        assertEquals(FilePickerActivity::class.java.name, pick.component!!.className)

        allowAllFiles(true)
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, pick).setup().get()
        // Folders come before files and each group sorts without regard to case, so B follows a
        // and Z.txt follows y.txt; x.pdf is not listed.
        assertEquals(listOf(listOf("a"), listOf("B"), listOf("y.txt", "1KB"), listOf("Z.txt", "1B")), rows(picker))
        // Row 1 is folder B; opening it leaves a parent entry and its single file.
        picker.findViewById<RecyclerView>(R.id.file_list_recycler_view).getChildAt(1).performClick()
        Ui.waitFor { rows(picker).size == 2 }
        // The file with the upper-case .TXT extension is still listed, with its size in bytes.
        assertEquals(listOf(listOf(".."), listOf("小说.TXT", "${gbk.size}B")), rows(picker))
        picker.findViewById<RecyclerView>(R.id.file_list_recycler_view).getChildAt(1).performClick()
        // Picking a file finishes the picker, and the path comes back in the selected_file extra.
        assertTrue(picker.isFinishing)
        val picked = shadowOf(picker).resultIntent
        assertEquals(File(root, "B/小说.TXT").path, picked.getStringExtra("selected_file"))

        // The main screen is built outside a real launch, so the result has to be handed back to
        // it by hand.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked)
        // The toast takes the book name from the file name without its extension and counts 2
        // chapters.
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "导入成功：小说（共2章）" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val book = runBlocking { AppDatabase.getInstance(app).bookshelfDao().getAllBooks() }.single()
        assertEquals("第一章 开端", book.chapterTitle)
        // readText reads UTF-8, so this shows that the stored copy is readable as UTF-8 text,
        // starting with a line before the first chapter and keeping the CRLF line breaks.
        assertTrue(File(book.localFilePath!!).readText().startsWith("序言\r\n第一章 开端"))
        Ui.waitFor { main.findViewById<View>(R.id.emptyStateText).visibility == View.GONE }

        // The same file picked again gets its own copy: removing one of the two leaves the other readable.
        main.findViewById<View>(R.id.importButton).performClick()
        shadowOf(main).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, picked)
        val shelf = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Two shelf rows show that the second pick made a second record rather than reusing the
        // first.
        Ui.waitFor { shelf.childCount == 2 }
        // Row 0 is the newer import: once it is removed, the remaining record still points at the
        // first copy's path.
        shelf.getChildAt(0).performLongClick()
        Ui.clickInDialog("移除书籍")
        Ui.clickInDialog("删除")
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "书籍已删除" }
        assertEquals(book.localFilePath, runBlocking { AppDatabase.getInstance(app).bookshelfDao().getAllBooks() }.single().localFilePath)
        Ui.waitFor { shelf.childCount == 1 }
        // Opening the book that is left must still give pages, so removing the other copy left
        // this file in place.
        shelf.getChildAt(0).performClick()
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Ui.idleUntil { reader.pageList.isNotEmpty() }
    }

    @Test
    fun pickerRefusesOtherFilesAndClosesWithoutPermission() {
        allowAllFiles(false)
        // Built without an intent; with the permission refused it goes straight to the settings
        // screen for all-files access.
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java).setup().get()
        val settings = shadowOf(picker).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        // Refusing in settings ends with a toast and a finished picker.
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("需要存储权限才能选择文件", ShadowToast.getTextOfLatestToast())
        assertTrue(picker.isFinishing)

        // Calls the adapter's click handler directly with a pdf entry to check that it is turned
        // down.
        picker.adapter.onItemClick(FileItem("x.pdf", false, File(root, "x.pdf"), "1B"))
        assertEquals("请选择txt文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadableOrUnwritableImportsFail() {
        val main = Ui.mainScreen().get()
        main.findViewById<View>(R.id.importButton).performClick()
        val pick = shadowOf(app).nextStartedActivity
        // A path to a file that does not exist makes the import fail with a toast, and the
        // progress dialog is closed again.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("selected_file", File(root, "none.txt").path))
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "导入失败" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        File(root, "ok.txt").writeText("第一章 开端\n正文")
        // Puts a plain file where filesDir/books would be a folder; the import then ends with the
        // error toast and adds no shelf record.
        File(app.filesDir, "books").writeText("not a folder")
        main.findViewById<View>(R.id.importButton).performClick()
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("selected_file", File(root, "ok.txt").path))
        Ui.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("导入出错：") == true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, runBlocking { AppDatabase.getInstance(app).bookshelfDao().getAllBooks() }.size)
    }

    /**
     * Returns the status code and the body; codes of 400 and up are read from the error stream,
     * and an absent stream gives an empty string.
     */
    private fun http(method: String, type: String? = null, body: ByteArray? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8080/").openConnection() as HttpURLConnection
        c.requestMethod = method
        type?.let { c.setRequestProperty("Content-Type", it) }
        // Setting doOutput before writing turns the request into one with a body.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: "")
    }

    /**
     * Builds a body with a single part in the file field; the XyZ boundary has to match the one
     * given in the Content-Type at each call.
     */
    private fun multipart(name: String, data: ByteArray) =
        "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: text/plain\r\n\r\n".toByteArray() +
            data + "\r\n--XyZ--\r\n".toByteArray()

    private fun startServer(intent: Intent? = null): ActivityController<WebServerImportActivity> {
        val controller = Robolectric.buildActivity(WebServerImportActivity::class.java, intent).setup()
        // The address text appears only once the server is listening, so the requests below cannot
        // be sent before this wait.
        Ui.waitFor { controller.get().findViewById<TextView>(R.id.serverAddressText).text.startsWith("服务器地址: http://") }
        return controller
    }

    @Test
    fun webImportServesTheFormAndSavesUploadsAsUtf8() {
        Ui.mainScreen().get().findViewById<View>(R.id.ftpImportButton).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(WebServerImportActivity::class.java.name, open.component!!.className)
        val screen = startServer(open).get()
        assertTrue(screen.findViewById<TextView>(R.id.serverAddressText).text.endsWith(":8080"))
        assertNotNull(screen.findViewById<android.widget.ImageView>(R.id.qrCodeImageView).drawable)
        // Kept so the test can check afterwards that stopping the screen closed the socket.
        val server = screen.serverSocket!!
        try {
            val (code, form) = http("GET")
            assertEquals(200, code)
            assertTrue(form.contains("<form method=\"POST\" enctype=\"multipart/form-data\">"))

            val text = "第一章 你好"
            // A UTF-16LE upload that begins with its byte order mark.
            val utf16 = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + text.toByteArray(Charsets.UTF_16LE)
            val utf8 = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()
            for ((name, bytes) in listOf("gbk.txt" to gbk, "u16.txt" to utf16, "u8.txt" to utf8)) {
                val (ok, answer) = http("POST", "multipart/form-data; boundary=XyZ", multipart(name, bytes))
                assertEquals(200, ok)
                assertTrue(answer.contains("上传成功"))
                // Whatever the source encoding, the saved file must read as UTF-8; a leading BOM
                // is removed before comparing.
                val saved = File(root, "download/$name").readText(Charsets.UTF_8).trimStart('\uFEFF')
                // GBK input is compared with the same bytes decoded as GBK; the other two must
                // give back the original text.
                assertEquals(if (bytes === gbk) String(gbk, charset("GBK")) else text, saved)
                Ui.waitFor { ShadowToast.getTextOfLatestToast() == "成功导入: $name" }
                assertEquals("收到文件: $name", screen.findViewById<android.widget.TextView>(R.id.statusText).text.toString())
            }
            // Question marks in UTF-8 text are no sign of another charset.
            assertEquals(200, http("POST", "multipart/form-data; boundary=XyZ", multipart("q.txt", "你好?????".toByteArray())).first)
            assertEquals("你好?????", File(root, "download/q.txt").readText())
            // A client that connects and sends nothing does not hold up the next one.
            java.net.Socket("127.0.0.1", 8080).use {
                val c = URL("http://127.0.0.1:8080/").openConnection() as HttpURLConnection
                c.readTimeout = 30000
                assertEquals(200, c.responseCode)
            }
            // A POST that is not multipart gets 400, a multipart body without any part also gets
            // 400, and other methods get 405.
            assertEquals(400, http("POST", "text/plain", "x".toByteArray()).first)
            assertEquals(400, http("POST", "multipart/form-data; boundary=XyZ", "--XyZ--\r\n".toByteArray()).first)
            assertEquals(405, http("PUT", "text/plain", "x".toByteArray()).first)
        } finally {
            // Stopped inside finally so the server and its fixed port are released even when an
            // assertion fails.
            screen.findViewById<View>(R.id.btnStopServer).performClick()
        }
        assertTrue(screen.isFinishing && server.isClosed)

        // The second server has to be closed by the activity's lifecycle alone, without the stop
        // button.
        val again = startServer()
        val second = again.get().serverSocket!!
        again.pause().stop().destroy()
        assertTrue(second.isClosed)
    }
}
