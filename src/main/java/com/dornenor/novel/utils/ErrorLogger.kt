/*
 * Appends error reports to a fixed log file in the public Downloads directory. writeErrorLog
 * formats a timestamped entry with optional exception details, Base64-encodes it as UTF-8 and
 * appends it as one line followed by a blank line; logError forwards its message with a fixed tag.
 * Exceptions raised while writing are swallowed, so logging does not throw to callers.
 */
package com.dornenor.novel.utils

import android.os.Environment
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 错误日志工具类
 * 将错误日志以Base64编码追加到Download目录中的日志文件
 */
object ErrorLogger {

    /**
     * 写日志到文件
     */
    fun writeErrorLog(tag: String?, message: String, exception: Throwable?) {
        try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            
            val logFile = File(downloadDir, "weidu_novel_error.log")
            
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val timestamp = dateFormat.format(Date())
            
            val logContent = StringBuilder()
            logContent.append("[$timestamp] [$tag] $message\n")
            
            // The exception class, message and full stack trace are added only when an exception
            // is passed in.
            if (exception != null) {
                logContent.append("Exception: ${exception.javaClass.name}: ${exception.message}\n")
                logContent.append("Stack Trace:\n${Log.getStackTraceString(exception)}\n")
            }
            
            logContent.append("----------------------------------------\n")
            
            val content = logContent.toString()
            
            // NO_WRAP keeps each encoded entry on a single line, so entries are separated by the
            // blank line and can be decoded one at a time.
            val encodedContent = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

            // 追加日志到文件
            FileOutputStream(logFile, true).use {
                it.write((encodedContent+ "\n\n").toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            // 忽略写日志时的错误
        }
    }

    fun logMessage(tag: String?, message: String){
    }

    /**
     * 简单的日志记录方法
     */
    fun logError(message: String) {
        writeErrorLog("WeiduNovel", message, null)
    }
}
