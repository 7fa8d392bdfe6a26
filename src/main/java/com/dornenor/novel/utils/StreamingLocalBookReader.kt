package com.dornenor.novel.utils

import android.util.Log
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

/**
 * Pages a local text file through a RandomAccessFile. offsetIndex maps a zero-based page number to
 * its starting byte offset, and pageCache keeps recently read page text in an LruCache.
 */
class StreamingLocalBookReader {
    private var filePath: String = ""
    private var charsPerPage: Int = 0
    private var pageCount: Int = 0
    private var raf: RandomAccessFile? = null
    /**
     * pageCount is taken from the size of this map, so page numbers are expected to run from 0 to
     * pageCount - 1.
     */
    private val offsetIndex = mutableMapOf<Int, Long>()
    private lateinit var pageCache: LruCache<Int, String>
    private val lock = Any()
    private var initialized = false

    /**
     * 初始化：计算页面大小、建立索引并验证
     */
    suspend fun initialize(
        fontSizePx: Int,
        screenWidthPx: Int,
        screenHeightPx: Int
    ): Boolean = withContext(Dispatchers.IO) {
        // Any exception closes the reader and returns false, and initialized stays false.
        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e("StreamingReader", "文件不存在: $filePath")
                return@withContext false
            }

            val fileSizeMB = file.length() / 1024 / 1024

            // 检测编码（结果总是UTF-8）
            val charset = try {
                val input = FileInputStream(file)
                val bom = ByteArray(3)
                val bytesRead = input.read(bom)
                input.close()
                if (bytesRead >= 3 && bom[0].toInt() and 0xFF == 0xEF &&
                    bom[1].toInt() and 0xFF == 0xBB) {
                    val thirdByte = bom[2].toInt() and 0xFF
                }
                Charsets.UTF_8
            } catch (e: Exception) {
                Log.w("StreamingReader", "编码检测失败，使用UTF-8", e)
                Charsets.UTF_8
            }

            // 初始化RandomAccessFile
            raf = RandomAccessFile(file, "r")

            // 计算每页字数
            charsPerPage = computePageSize(fontSizePx, screenWidthPx, screenHeightPx)

            // 尝试加载索引缓存
            val indexLoaded = loadIndexCache(file, fontSizePx, screenWidthPx, screenHeightPx)

            // On a cache miss the index is rebuilt and then saved under the same font size and
            // screen dimensions that loadIndexCache was given.
            if (!indexLoaded) {
                // 构建索引
                buildIndex(file)
                saveIndexCache(file, fontSizePx, screenWidthPx, screenHeightPx)
            }

            pageCount = offsetIndex.size
            // An empty index means the file produced no pages, so initialization reports failure.
            if (pageCount <= 0) {
                Log.e("StreamingReader", "总页数计算失败")
                return@withContext false
            }

            initialized = true
            return@withContext true

        } catch (e: Exception) {
            Log.e("StreamingReader", "初始化失败", e)
            close()
            return@withContext false
        }
    }

    /**
     * 读取指定页（带缓存）
     */
    suspend fun getPage(pageNumber: Int): String? = withContext(Dispatchers.IO) {
        // 检查缓存
        pageCache[pageNumber]?.let { return@withContext it }

        // 获取偏移量
        val offset = offsetIndex[pageNumber]
        // A page number that is not in the index returns null instead of throwing.
        if (offset == null) {
            Log.e("StreamingReader", "索引中找不到页码: $pageNumber")
            return@withContext null
        }

        // 读取页面
        synchronized(lock) {
            try {
                val text = readPageAt(offset)
                // Only non-null text is cached, so a page that failed to read is tried again on
                // the next request.
                if (text != null) {
                    pageCache.put(pageNumber, text)
                } else {
                    Log.w("StreamingReader", "读取失败: 第${pageNumber + 1}页")
                }
                text
            } catch (e: Exception) {
                Log.e("StreamingReader", "读取页面失败: 第${pageNumber + 1}页", e)
                null
            }
        }
    }

}
