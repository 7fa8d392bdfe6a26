/*
 * Reads a UTF-8 text book page by page from disk without loading the whole file. initialize works
 * out how many characters fit on one screen. It then fills offsetIndex with each page's starting
 * byte offset, either from an index file in cacheDir or by scanning the book, and saves a fresh
 * scan. getPage seeks raf to a page's offset, decodes a bounded buffer, drops characters
 * CharFilter skips and cuts the result to charsPerPage, caching pages in an LRU. getPages returns
 * nothing until initialize succeeds; close releases the file and resets that state.
 */
package com.dornenor.novel.utils

import android.content.Context
import android.graphics.Paint
import android.util.Log
import android.util.LruCache
import android.util.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.CharFilter
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class StreamingLocalBookReader(private val context: Context, private val filePath: String) {

    /**
     * One file pointer is shared by every read, so seek and read run under lock to keep them from
     * interleaving.
     */
    private var raf: RandomAccessFile? = null
    /**
     * Count of filtered characters per page, held between 100 and 2000 by computePageSize.
     */
    private var charsPerPage = 0
    var pageCount = 0
        private set
    private var initialized = false

    /**
     * Holds up to 100 pages, counted per entry because sizeOf is not overridden.
     */
    private val pageCache = LruCache<Int, String>(100)

    /**
     * Maps page number to starting byte offset. Its size becomes pageCount, so the keys must run
     * from 0 without gaps.
     */
    private val offsetIndex = mutableMapOf<Int, Long>()

    private val lock = Any()

    companion object {
        // 截掉末尾不完整的UTF-8字符，返回可安全解码的字节数
        fun trimToCharBoundary(count: Int, bytes: ByteArray): Int {
            if (count <= 0) return 0
            val lastByteIndex = count - 1
            // Counts the trailing bytes of the form 10xxxxxx, then checks whether the lead byte
            // before them has all of its continuation bytes.
            var trailingContinuation = 0
            for (i in lastByteIndex downTo 0) {
                val b = bytes[i].toInt() and 0xFF
                if (b in 0x80..0xBF) {
                    trailingContinuation++
                } else {
                    break
                }
            }
            // A buffer made only of continuation bytes has no lead byte to measure against.
            if (trailingContinuation == count) {
                Log.w("StreamingReader", "Buffer全是后续字节，返回0")
                return 0
            }
            val leadByte = bytes[lastByteIndex - trailingContinuation].toInt() and 0xFF
            // The lead byte's high bits give the sequence length; ASCII and invalid leads expect
            // no continuations.
            val expectedContinuation = when {
                leadByte < 0x80 -> 1
                leadByte in 0xC0..0xDF -> 2
                leadByte in 0xE0..0xEF -> 3
                leadByte in 0xF0..0xF7 -> 4
                else -> 1
            } - 1
            // For example, a buffer ending E4 B8 has a 3-byte lead with one continuation. It
            // expects 2 and finds 1, so both bytes are cut.
            if (trailingContinuation >= expectedContinuation) return count
            return count - trailingContinuation - 1
        }

        // Reads back the layout written by saveIndexCache, skipping the offset entries to reach
        // the trailing metadata.
        private fun isIndexCacheStale(
            indexFile: File, bookFile: File,
            fontSize: Int, screenWidth: Int, screenHeight: Int
        ): Boolean {
            try {
                val ins = DataInputStream(FileInputStream(indexFile))
                // Skips the version int; loadIndexCache checks it separately.
                ins.readInt()
                val mapSize = ins.readInt()
                // 每条索引为 int 页码 + long 偏移，共12字节
                ins.skipBytes(mapSize * 12)
                val cachedFileSize = ins.readLong()
                val cachedLastModified = ins.readLong()
                val cachedFontSize = ins.readInt()
                val cachedScreenWidth = ins.readInt()
                val cachedScreenHeight = ins.readInt()
                ins.close()
                // Page boundaries depend on the book's bytes, font size and screen size, so a
                // change to any of them invalidates every offset.
                return cachedFileSize != bookFile.length() ||
                        cachedLastModified != bookFile.lastModified() ||
                        cachedFontSize != fontSize ||
                        cachedScreenWidth != screenWidth ||
                        cachedScreenHeight != screenHeight
            } catch (e: Exception) {
                Log.e("StreamingReader", "检查索引缓存过期失败", e)
                // An unreadable or truncated index counts as stale, so the caller deletes it and
                // rebuilds.
                return true
            }
        }
    }

    /**
     * 初始化：计算页面大小、建立索引并验证
     */
    suspend fun initialize(
        fontSizePx: Int,
        screenWidthPx: Int,
        screenHeightPx: Int
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e("StreamingReader", "文件不存在: $filePath")
                return@withContext false
            }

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

            // On a cache miss the book is scanned and the result written back; a failed save only
            // logs.
            if (!indexLoaded) {
                // 构建索引
                buildIndex(file)
                saveIndexCache(file, fontSizePx, screenWidthPx, screenHeightPx)
            }

            // The page count is the number of entries, not the highest key.
            pageCount = offsetIndex.size
            if (pageCount <= 0) {
                Log.e("StreamingReader", "总页数计算失败")
                return@withContext false
            }

            initialized = true
            return@withContext true

        } catch (e: Exception) {
            Log.e("StreamingReader", "初始化失败", e)
            // close releases the raf opened above, so a failed initialize leaves no open file.
            close()
            return@withContext false
        }
    }

    /**
     * Pages are fetched one at a time. Requests made before initialize, or out of range, are
     * skipped, so the map can hold fewer keys than requested.
     */
    suspend fun getPages(pages: List<Int>): Map<Int, String> {
        val result = mutableMapOf<Int, String>()

        for (pageNum in pages) {
            if (!initialized) {
                Log.e("StreamingReader", "阅读器未初始化")
                continue
            }

            if (pageNum < 0 || pageNum >= pageCount) {
                Log.w("StreamingReader", "页码超出范围: $pageNum, 总页数: $pageCount")
                continue
            }

            val content = withContext(Dispatchers.IO) {
                getPage(pageNum)
            }
            if (content != null) {
                result[pageNum] = content
            }
        }

        return result
    }

    /**
     * 读取指定页（带缓存）
     */
    suspend fun getPage(pageNumber: Int): String? = withContext(Dispatchers.IO) {
        // 检查缓存
        pageCache[pageNumber]?.let { return@withContext it }

        // 获取偏移量
        val offset = offsetIndex[pageNumber]
        // getPage does not check initialized itself; an unindexed page simply yields null.
        if (offset == null) {
            Log.e("StreamingReader", "索引中找不到页码: $pageNumber")
            return@withContext null
        }

        // 读取页面
        synchronized(lock) {
            try {
                // The cache lookup above runs outside lock, since LruCache synchronizes its own
                // methods.
                val text = readPageAt(offset)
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

    /**
     * Reads charsPerPage*4 bytes, the UTF-8 maximum per code point, which covers a full page
     * before filtering unless the file ends first.
     */
    private fun readPageAt(offset: Long): String? {
        try {
            raf?.seek(offset)
            val buf = ByteArray(charsPerPage * 4)
            val bytesRead = raf?.read(buf) ?: 0

            if (bytesRead <= 0) {
                return null
            }

            val safeBytesRead = trimToCharBoundary(bytesRead, buf)
            if (safeBytesRead <= 0) return null

            val rawText = try {
                String(buf, 0, safeBytesRead, Charsets.UTF_8)
            } catch (e: Exception) {
                Log.e("StreamingReader", "UTF-8解码失败 at offset=$offset", e)
                return null
            }
            val filteredText = StringBuilder()
            for (c in rawText) {
                // Same filter as buildIndex, so page offsets and page text count characters the
                // same way.
                if (!CharFilter.shouldSkip(c)) {
                    filteredText.append(c)
                }
            }

            val text = filteredText.toString()
            if (text.isEmpty()) {
                return null
            }

            // Keeps charsPerPage characters, or one more when the last is a high surrogate, so a
            // pair is not split. With 500 and a surrogate at index 499, 501 are returned.
            return text.substring(0, minOf(if (text.getOrNull(charsPerPage - 1)?.isHighSurrogate() == true) charsPerPage + 1 else charsPerPage, text.length))

        } catch (e: Exception) {
            Log.e("StreamingReader", "读取页面内容失败 at offset=$offset", e)
            return null
        }
    }

    private fun computePageSize(
        fontSize: Int, screenWidth: Int, screenHeight: Int
    ): Int {
        // The round-screen setting is read on each call, so it applies the next time initialize
        // runs.
        val isRound = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("is_round_screen", false)

        return if (isRound) {
            val paint = Paint()
            paint.setTextSize(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    fontSize.toFloat(), context.resources.displayMetrics
                )
            )
            val fm = paint.fontMetrics
            val lineHeight = fm.descent - fm.ascent
            val charWidth = paint.measureText("国")
            val cy = screenHeight / 2f
            // Uses a circle of 95% of half the smaller side, centred vertically. Each line adds
            // the characters that fit on its chord.
            val radius = minOf(screenWidth, screenHeight) / 2f * 0.95f
            var totalChars = 0
            var y = cy - radius
            // 逐行累加圆形屏幕内每行可容纳的字符数
            while (y < cy + radius) {
                val dy = abs(y - cy)
                // Half-chord width at this line's height from the Pythagorean relation; lines
                // outside the circle get 0.
                val halfChord = sqrt(max(0f, radius * radius - dy * dy))
                val lineWidth = 2f * halfChord
                val charsInLine = (lineWidth / charWidth).toInt()
                if (charsInLine > 0) totalChars += charsInLine
                y += lineHeight
            }
            totalChars.coerceIn(100, 2000)
        } else {
            // The rectangle case uses fontSize directly as pixels. For example, 400x400 at 20
            // gives 160000*0.7 = 112000, and 112000/400 = 280 characters.
            val effectiveArea = (screenWidth * screenHeight * 0.7).toInt()
            (effectiveArea / (fontSize * fontSize)).coerceIn(100, 2000)
        }
    }

    private fun indexCacheFile(file: File): File {
        // The name comes from the path's hash only; settings and file metadata are stored inside
        // the file.
        val cacheName = file.absolutePath.hashCode().toString() + ".index"
        return File(context.cacheDir, cacheName)
    }

    private fun buildIndex(file: File) {
        var error: Exception? = null
        val fileSize = file.length()
        // Page 0 always starts at byte 0.
        offsetIndex[0] = 0L
        var page = 0
        var offset = 0L

        try {
            val raf = RandomAccessFile(file, "r")

            while (offset < fileSize) {
                // Uses a wider window than readPageAt's 4 bytes per character, leaving room for
                // characters CharFilter drops.
                val buf = ByteArray(charsPerPage * 6)
                raf.seek(offset)
                val bytesRead = raf.read(buf)

                if (bytesRead <= 0) break

                val safeBytesRead = trimToCharBoundary(bytesRead, buf)
                if (safeBytesRead <= 0) break

                val text = try {
                    String(buf, 0, safeBytesRead, Charsets.UTF_8)
                } catch (e: Exception) {
                    Log.e("StreamingReader", "索引构建时解码失败 at offset=$offset", e)
                    break
                }
                val filteredText = StringBuilder()
                for (c in text) {
                    if (!CharFilter.shouldSkip(c)) {
                        filteredText.append(c)
                    }
                }

                val filtered = filteredText.toString()
                // A window with only skipped characters is passed over without starting a page.
                if (filtered.isEmpty()) {
                    offset += safeBytesRead
                    continue
                }

                // 找到第 targetChars 个有效字符在原文中的位置
                val targetChars = minOf(charsPerPage, filtered.length)
                // Walks the unfiltered text to find where the targetChars-th kept character ends,
                // so skipped characters before it belong to this page.
                var filteredCount = 0
                var charsConsumed = 0
                for (i in text.indices) {
                    if (!CharFilter.shouldSkip(text[i])) {
                        filteredCount++
                        if (filteredCount == targetChars) {
                            charsConsumed = if (text[i].isHighSurrogate()) i + 2 else i + 1
                            break
                        }
                    }
                }

                var bytesConsumed = safeBytesRead
                if (charsConsumed > 0) {
                    val consumedText = text.substring(0, charsConsumed)
                    // Re-encodes the consumed prefix to get its byte length. For example, three
                    // CJK characters and one ASCII letter give 10 bytes.
                    bytesConsumed = consumedText.toByteArray(Charsets.UTF_8).size
                } else {
                    bytesConsumed = safeBytesRead
                }

                offset += bytesConsumed.toLong()
                page++
                offsetIndex[page] = offset

                // Fewer than 10 remaining bytes end the scan, and that tail stays as the final
                // page.
                if (fileSize - offset < 10) break
            }

            raf.close()

            // An entry at or past the end of file would be an empty page, so it is removed.
            if (offsetIndex.containsKey(page) && offset >= fileSize) {
                offsetIndex.remove(page)
            }

        } catch (e: Exception) {
            error = e
        }

        if (error != null) {
            Log.e("StreamingReader", "索引构建失败", error)
            Log.w("StreamingReader", "使用降级索引方案")
            val fallbackFileSize = file.length()
            // 按每字符约3字节估算每页的字节偏移
            val bytesPerPage = charsPerPage * 3.0f
            // Estimates offsets at 3 bytes per character, so 500 characters per page gives 0,
            // 1500, 3000 and so on, without regard to character boundaries.
            var fallbackOffset = 0L
            var fallbackPage = 0
            while (fallbackOffset < fallbackFileSize) {
                offsetIndex[fallbackPage] = fallbackOffset
                fallbackPage++
                fallbackOffset = (fallbackPage * bytesPerPage).toLong()
            }
        }

    }

    private fun loadIndexCache(
        file: File, fontSize: Int, screenWidth: Int, screenHeight: Int
    ): Boolean {
        return try {
            val indexFile = indexCacheFile(file)
            if (!indexFile.exists()) return false

            // A stale index is deleted so the rebuild writes a fresh one.
            if (isIndexCacheStale(indexFile, file, fontSize, screenWidth, screenHeight)) {
                indexFile.delete()
                return false
            }

            val dis = DataInputStream(FileInputStream(indexFile))
            val version = dis.readInt()
            // Version 1 is the only layout saveIndexCache writes.
            if (version != 1) {
                Log.w("StreamingReader", "索引版本不匹配: $version")
                dis.close()
                return false
            }

            val mapSize = dis.readInt()

            for (i in 0 until mapSize) {
                val pageNum = dis.readInt()
                val offset = dis.readLong()
                // Entries are added to the existing offsetIndex.
                offsetIndex[pageNum] = offset
            }

            dis.close()

            true
        } catch (e: Exception) {
            Log.e("StreamingReader", "加载索引缓存失败", e)
            false
        }
    }

    private fun saveIndexCache(
        file: File, fontSize: Int, screenWidth: Int, screenHeight: Int
    ) {
        try {
            val indexFile = indexCacheFile(file)
            val dos = DataOutputStream(FileOutputStream(indexFile))

            // Layout: version, entry count, page and offset pairs, then book length, modification
            // time, font size, width and height, in the order isIndexCacheStale reads them.
            dos.writeInt(1)

            dos.writeInt(offsetIndex.size)

            for ((pageNum, offset) in offsetIndex) {
                dos.writeInt(pageNum)
                dos.writeLong(offset)
            }

            dos.writeLong(file.length())
            dos.writeLong(file.lastModified())
            dos.writeInt(fontSize)
            dos.writeInt(screenWidth)
            dos.writeInt(screenHeight)

            dos.close()

        } catch (e: Exception) {
            // A failed save leaves the in-memory index usable for this session.
            Log.e("StreamingReader", "保存索引缓存失败", e)
        }
    }

    fun close() {
        try {
            raf?.close()
            raf = null
            pageCache.evictAll()
            // After close, getPages returns nothing until initialize runs again; offsetIndex and
            // pageCount keep their values.
            initialized = false
        } catch (e: Exception) {
            Log.e("StreamingReader", "清理资源失败", e)
        }
    }
}
