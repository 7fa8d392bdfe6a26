package textio

import java.io.File

/**
 * Reads a local TXT book as one String; null when the file is not there.
 */
object TextFileReader {
    fun readFile(path: String): String? {
        val file = File(path)
        if (!file.isFile) return null
        return file.readText()
    }

    fun read(path: String): String? = readFile(path)

    fun readText(path: String): String? = readFile(path)
}
