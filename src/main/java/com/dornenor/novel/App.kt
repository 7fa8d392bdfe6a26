/*
 * Sets up the application process: installs multidex support, runs the startup initializer, then
 * replaces the process-wide uncaught exception handler. The new handler formats each crash with
 * time, thread, exception class, message and stack trace, sends it to ErrorLogger and appends it
 * to a crash log file. It then passes the crash on to whatever handler was installed before.
 */
package com.dornenor.novel

import android.app.Application
import androidx.multidex.MultiDex
import com.dornenor.novel.utils.ErrorLogger
import startup.StartupInitializer
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {
    override fun onCreate() {
        // 初始化多dex支持
        MultiDex.install(this)
        super.onCreate()

        StartupInitializer.init()

        // 设置全局异常处理器
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before being replaced, so the new one can delegate to
        // it without calling itself.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 获取详细的堆栈跟踪
                val stackTrace = StringWriter().apply { 
                    throwable.printStackTrace(PrintWriter(this)) 
                }.toString()
                
                // 构建详细的错误日志
                val errorLog = """
                    |时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}
                    |线程: ${thread.name}
                    |异常: ${throwable.javaClass.name}
                    |消息: ${throwable.message}
                    |堆栈跟踪:
                    |$stackTrace
                    |----------------------------------------
                    |
                """.trimMargin()
                
                // 记录到错误日志
                ErrorLogger.logError(errorLog)
                
                // 同时保存到文件
                val logFile = File(getExternalFilesDir(null), "crash_log.txt")
                // Append mode adds each crash to the same file, and the final margin line makes
                // every entry end with a newline.
                FileOutputStream(logFile, true).use { fos ->
                    fos.write(errorLog.toByteArray())
                }
            } catch (e: Exception) {
                // A failure while logging is swallowed here so that the default handler below
                // still runs.
                ErrorLogger.logError("保存崩溃日志失败: ${e.message}")
            }
            
            // 调用默认的异常处理器
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
