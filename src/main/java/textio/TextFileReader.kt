/*
 * Both entry points decode through the same charset detection, so the same bytes always give the
 * same text. readFile works from a path and returns only the text. importFile reads through the
 * content resolver, writes a UTF-8 copy under filesDir/books and rebuilds that copy's chapter
 * index. It returns the name, text, copy path and indexes together.
 */
package textio

import android.content.Context
import android.net.Uri
import android.util.Log
import com.dornenor.novel.WebServerImportActivity
import com.dornenor.novel.utils.ChapterRecognition
import com.dornenor.novel.utils.ImportedBookWithChapters
import java.io.File

/**
 * Reads a local TXT book as one String; null when the file is not there.
 */
object TextFileReader {
    fun readFile(path: String): String? {
        val file = File(path)
        // isFile is false for a directory as well as for a missing path, so both give null.
        if (!file.isFile) return null
        return decode(file.readBytes())
    }

    /**
     * Decodes with the charset WebServerImportActivity.detectCharset finds (UTF-8 with or without
     * BOM, UTF-16LE, GBK); a leading byte order mark is not part of the text.
     */
    private fun decode(bytes: ByteArray): String =
        String(bytes, WebServerImportActivity.detectCharset(bytes)).removePrefix("\uFEFF")

    /**
     * Imports a picked TXT: the text, decoded with its detected charset, is kept as a UTF-8 copy
     * in the app's books folder (the file the shelf opens and removes), and its chapters are
     * recognised, which caches their index beside the copy. Null when the file can't be read.
     */
    fun importFile(context: Context, uri: Uri): ImportedBookWithChapters? {
        val bytes = try {
            // A null stream ends in null through the elvis below, just as an exception does.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            Log.e("TextFileReader", "读取文件失败", e)
            null
        } ?: return null
        // The URI's last segment is reduced to its final name part; a null segment falls back to
        // book.txt.
        val name = File(uri.lastPathSegment ?: "book.txt").name
        // A name without a dot is used whole as the book name.
        val bookName = name.substringBeforeLast(".")
        val content = decode(bytes)
        val dir = File(context.filesDir, "books")
        if (!dir.exists()) dir.mkdirs()
        // Each import keeps its own copy: a name already taken gets a number.
        var copy = File(dir, name)
        var number = 1
        // For a.txt the candidates are a(1).txt, a(2).txt and so on, keeping the extension; a name
        // without a dot becomes a(1), a(2) with nothing after it.
        while (copy.exists()) copy = File(dir, "$bookName(${number++})" + name.removePrefix(bookName))
        copy.writeText(content, Charsets.UTF_8)
        // An index left by an earlier copy of the same name would not match this text.
        File(ChapterRecognition.indexFilePath(copy.absolutePath)).delete()
        // This is loaded only after the stale index has been deleted, so the indexes come from
        // this copy's text.
        val chapterIndexes = ChapterRecognition.loadChapterIndexes(copy.absolutePath)
        return ImportedBookWithChapters(bookName, content, copy.absolutePath, chapterIndexes)
    }
}
