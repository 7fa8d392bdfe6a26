/*
 * Logs the exception with its stack trace under a fixed tag, then shows a short toast that
 * includes the exception's message.
 */
package common

import android.content.Context
import android.util.Log
import android.widget.Toast

/**
 * Tells the reader that a book could not be read.
 */
object ReadErrorHandler {
    fun handleReadError(context: Context, e: Exception) {
        Log.e("ReadErrorHandler", "读取失败", e)
        Toast.makeText(context, "读取失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
