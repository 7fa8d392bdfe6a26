/*
 * Finds chapter headings in a book's text and records each one as a ChapterIndex with start and
 * end offsets, then caches the list as JSON next to the book. loadChapterIndexes is the entry
 * point: it reuses the cached index when that index is not older than the book, and otherwise
 * reads the text and picks a parse path by file size. Every path ends in parseChapters, which
 * walks the lines, prefilters them by keyword characters and tests them against the heading
 * patterns through per-thread matchers. Results from chunked parsing are merged afterwards by
 * dedupeChapters.
 */
package com.dornenor.novel.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import textio.TextFileReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.min

/**
 * 章节识别工具类
 * 识别文本中的章节标题，支持多种章节格式，大文件使用多线程解析
 */
object ChapterRecognition {
    // 章节关键词字符集，用于快速预检测
    private val chapterKeywords = charArrayOf('第', '章', '回', '卷', '集', '部', '篇', '序', 'C', 'c', 'P', 'p', '引', '前', '后', '尾', '终', '番', '楔', '跋', '附', '幕', '外', '正', '、', 'I', 'i', 'V', 'v', 'X', 'x', 'L', 'l', 'D', 'd', 'M', 'm')
    
    // 预编译正则表达式，避免重复编译
    private val chapterPatterns: Array<Pattern> = arrayOf(
        // 第一章、第二章等（中文数字）
        Pattern.compile("^(第[零一二三四五六七八九十百千万壹贰叁肆伍陆柒捌玖拾]+[章回卷集部篇])[\\s\u00A0\u3000].{1,50}$"),
        // 第1章、第2章等（阿拉伯数字）
        Pattern.compile("^(第[0-9０-９]+[章回卷集部篇])[\\s\u00A0\u3000].{1,50}$"),
        // 一、二、三等
        Pattern.compile("^([一二三四五六七八九十百千万壹贰叁肆伍陆柒捌玖拾]+、)[\\s\u00A0\u3000].{1,50}$"),
        // 1章、2回等（阿拉伯数字，无“第”）
        Pattern.compile("^([0-9０-９]+[章回卷集部篇])[\\s\u00A0\u3000].{1,50}$"),
        // Chapter 1等（支持不同大小写）
        Pattern.compile("^(Chapter\\s+[0-9０-９]+)[\\s\u00A0\u3000].{1,50}$", Pattern.CASE_INSENSITIVE),
        // Part 1等
        Pattern.compile("^(Part\\s+[0-9０-９]+)[\\s\u00A0\u3000].{1,50}$", Pattern.CASE_INSENSITIVE),
        // 支持Ch.1、Chap 1等变体
        Pattern.compile("^(Ch(ap)?\\.?\\s*[0-9０-９]+)[\\s\u00A0\u3000].{1,50}$", Pattern.CASE_INSENSITIVE),
        // 支持罗马数字
        Pattern.compile("^(第?[IVXLCDM]+[章回卷集部篇]?)[\\s\u00A0\u3000].{1,50}$", Pattern.CASE_INSENSITIVE),
        // 支持特殊章节名称：尾声、后记、楔子、终章等
        Pattern.compile("^(引子|序言|序|前言|后记|尾声|终章|番外|楔子|跋|附录|终幕|序幕|外传|特别篇|后日谈|正文|正文部分|第一卷|第二卷|第三卷|第四卷|第五卷|第六卷|第七卷|第八卷|第九卷|第十卷)[\\s\u00A0\u3000].{1,50}$")
    )
    
    // 使用ThreadLocal缓存Matcher对象，提高性能
    private val matcherCache: ThreadLocal<Array<Matcher?>> = ThreadLocal()
    
    /**
     * 排序后按标题（忽略大小写）去重，并重新编号章节
     */
    fun dedupeChapters(list: List<ChapterIndex>): ArrayList<ChapterIndex> {
        // Receives chapters gathered from separately parsed chunks in completion order, so the
        // list is sorted by ItemComparator first; that order decides which copy of a repeated
        // title is kept and how ids are assigned.
        val sorted = list.sortedWith(ItemComparator())
        val dedupedSet = HashSet<String?>(sorted.size)
        val deduped = ArrayList<ChapterIndex>(sorted.size)
        for (item in sorted) {
            // Titles are compared case-insensitively after trimming, so 'Chapter 1 Start' and
            // 'CHAPTER 1 start' collapse into one entry, and only the first in sorted order
            // survives.
            val key = item.title.lowercase(Locale.ROOT).trim()
            if (dedupedSet.add(key)) {
                deduped.add(item)
            }
        }

        // Ids are reassigned as 0, 1, 2 in sorted order, and each end is stretched to the
        // following start; for example, kept starts 0, 500 and 900 give ends 500, 900 and the last
        // entry's own end.
        val out = ArrayList<ChapterIndex>(deduped.size)
        for (i in deduped.indices) {
            // Each chapter runs to the next one's start; a chunk's last chapter ended at the chunk's end.
            out.add(deduped[i].copy(id = i, endPosition = deduped.getOrNull(i + 1)?.startPosition ?: deduped[i].endPosition))
        }
        return out
    }
    
    val SUFFIX: String
        get() = ".chidx"
    
    /**
     * 获取章节索引文件路径
     */
    fun indexFilePath(path: String): String {
        val f = File(path)
        val parent = f.parent
        val name = f.name
        // Only the last extension is replaced: '/books/a.b.txt' becomes '/books/a.b.chidx', and a
        // name with no dot, such as 'book', simply gets '.chidx' appended.
        val base = name.substringBeforeLast(".")
        return parent + "/" + base + SUFFIX
    }
    
    /**
     * 使用缓存的Matcher对象匹配文本，提高性能
     */
    private fun matchesChapterPattern(line: String?): Boolean {
        // Matcher objects are not thread-safe, and the chunked parse calls this from several
        // Default-dispatcher threads at once, so each thread keeps its own array with one lazily
        // created Matcher per pattern.
        var matchers: Array<Matcher?>? = this.matcherCache.get()
        if (matchers == null) {
            matchers = arrayOfNulls<Matcher>(chapterPatterns.size)
            this.matcherCache.set(matchers)
        }

        var i = 0
        val length = chapterPatterns.size
        while (i < length) {
            var matcher = matchers[i]
            if (matcher == null) {
                matcher = chapterPatterns[i].matcher(line)
                matchers[i] = matcher
            } else {
                matcher.reset(line)
            }
            // Patterns are tried in array order and the first hit wins. Each one needs a heading
            // prefix, one whitespace (including no-break or ideographic space) and then 1 to 50
            // more characters, so a bare '第1章' does not match but '第1章 开始' does.
            if (matcher.find()) {
                return true
            }
            i++
        }
        return false
    }
    
    /**
     * 解析文本内容中的章节
     */
    fun parseChapters(content: String): ArrayList<ChapterIndex?> {
        var start: Int
        var end: Int
        var line: String
        val chapters = ArrayList<ChapterIndex?>()
        val contentLength = content.length
        if (contentLength == 0) {
            return chapters
        }
        var lineStart = 0
        var chapterNumber = 0
        // 扩展初始容量，减少扩容次数
        val seen = HashSet<String?>(64)
        // The index i runs one past the last character so that a final line with no trailing
        // newline is still handled as a complete line.
        var i = 0
        while (i <= contentLength) {
            if (i == contentLength || content[i] == '\n' || content[i] == '\r') {
                // Empty lines, such as the gap between two consecutive newlines, have lineStart ==
                // i and are skipped.
                if (lineStart < i) {
                    // 预先检查行首尾是否有空格，尽早过滤
                    start = lineStart
                    // Trimming drops every character at or below ' ' (spaces, tabs and control
                    // characters) but not no-break or ideographic spaces, because those lie above
                    // that range.
                    end = i
                    // 去除行首空格
                    while (start < end && content[start] <= ' ') {
                        start++
                    }
                    // 去除行尾空格
                    while (end > start && content[end - 1] <= ' ') {
                        end--
                    }

                    // 快速过滤过短行
                    if (end - start >= 3) {
                        line = content.substring(start, end)
                        // 快速检查是否包含章节关键词
                        var containsChapterKeyword = false
                        var j = start
                        while (j < end) {
                            // This keyword scan is a cheap prefilter: a line containing none of
                            // these characters never reaches the regular expressions.
                            if (content[j] in chapterKeywords) {
                                containsChapterKeyword = true
                                break
                            }
                            j++
                        }

                        if (containsChapterKeyword && matchesChapterPattern(line)) {
                            // A repeated heading (same lowercased line) is ignored entirely, so it
                            // neither starts an entry nor closes the previous one.
                            val t = line.lowercase(Locale.ROOT)

                            if (seen.add(t)) {
                                // 更新上一个章节的结束位置
                                if (!chapters.isEmpty()) {
                                    // The open chapter ends where the new heading's line starts,
                                    // so the chapters tile the text with no gaps.
                                    val prev = chapters[chapters.size - 1]
                                    chapters[chapters.size - 1] =
                                        prev!!.copy(endPosition = lineStart)
                                }

                                // The entry records lineStart, the untrimmed start of the line, so
                                // any leading indentation belongs to the new chapter. Each entry's
                                // endPosition is overwritten later, either when the next heading
                                // is accepted or after the loop.
                                val ci = ChapterIndex(chapterNumber, line, lineStart, -1)
                                chapters.add(ci)
                                // The counter advances only on accepted titles.
                                chapterNumber++
                            }
                        }
                    }
                }

                // 处理\r\n换行，确定下一行起始位置
                if (i < contentLength && content[i] == '\r' && i + 1 < contentLength && content[i + 1] == '\n') {
                    // For a \r\n pair, the extra i++ skips the \n so it is not read as a second,
                    // empty line; a lone \r or \n ends a line by itself.
                    lineStart = i + 2
                    i++
                } else {
                    lineStart = i + 1
                }
            }
            i++
        }

        // 处理最后一个章节的结束位置
        if (!chapters.isEmpty()) {
            // The last chapter runs to the end of the content. Example: '第1章 开始\n正文\n第2章 结束' gives
            // chapter 0 spanning 0 to 10 and chapter 1 spanning 10 to 16.
            val last = chapters[chapters.size - 1]
            chapters[chapters.size - 1] = last!!.copy(endPosition = contentLength)
        }

        return chapters
    }

    /**
     * 使用协程识别超大文件中的章节
     */
    private fun recognizeChaptersWithCoroutines(content: String): List<ChapterIndex?> = runBlocking {
        // Runs a single unsplit parse on the Default dispatcher, while runBlocking holds the
        // calling thread until that parse returns.
        withContext(Dispatchers.Default) {
            parseChapters(content)
        }
    }

    /**
     * 使用协程多线程识别各分块中的章节，结果加锁写入results
     */
    private fun recognizeChaptersMultiThread(
        chunks: List<Triple<String, Int, Int>>,
        mutex: Mutex,
        results: ArrayList<ChapterIndex>
    ) {
        runBlocking {
            // Each chunk is parsed as standalone text, so its offsets are shifted by chunk.second,
            // the chunk's start within the whole content; a chunk's last chapter therefore ends at
            // the chunk's end.
            chunks.map { chunk ->
                async(Dispatchers.Default) {
                    // 调整章节位置偏移量
                    val chunkResults = parseChapters(chunk.first).map { chapter ->
                        chapter!!.copy(
                            startPosition = chapter.startPosition + chunk.second,
                            endPosition = chapter.endPosition + chunk.second
                        )
                    }
                    // Jobs finish in any order, so results is unsorted and may hold the same title
                    // from several chunks; awaitAll keeps runBlocking from returning until every
                    // chunk has been added.
                    mutex.withLock {
                        results.addAll(chunkResults)
                    }
                }
            }.awaitAll()
        }
    }
    
    /**
     * 加载章节索引，支持持久化和文件读取
     */
    fun loadChapterIndexes(filePath: String): List<ChapterIndex> {
        try {
            val idx = File(indexFilePath(filePath))
            if (idx.exists()) {
                val f = File(filePath)
                // The cache is used only if the book still exists and was not modified after the
                // index was written; otherwise the text is parsed again and the index is
                // rewritten.
                if (f.exists() && f.lastModified() <= idx.lastModified()) {
                    val json = InputStreamReader(FileInputStream(idx), Charsets.UTF_8).use { r ->
                        r.readText()
                    }
                    val cached = Gson().fromJson<ArrayList<ChapterIndex?>?>(
                        json,
                        object : TypeToken<ArrayList<ChapterIndex?>?>() {}.type
                    )
                    if (cached != null) {
                        return cached.filterNotNull()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while reading or parsing the cache is only logged, and the code falls
            // through to a fresh parse.
            Log.e("ChapterRecognition", "读取章节索引失败", e)
        }

        // If the text cannot be read, the result is an empty list and no index file is written.
        val content = TextFileReader.readFile(filePath)
        if (content == null) {
            return emptyList()
        }

        // 根据文件大小选择合适的解析策略
        val size = File(filePath).length()

        val chapterIndexes: List<ChapterIndex?>
        // The thresholds compare the file's byte length, while the chunking below works on the
        // decoded character count.
        if (size > 100 * 1024 * 1024) { // 100MB以上文件
            chapterIndexes = this.recognizeChaptersWithCoroutines(content)
        } else if (size > 50 * 1024 * 1024) { // 50-100MB文件
            // 对于大型文件，使用多线程解析以提高性能
            val numThreads = min(Runtime.getRuntime().availableProcessors() * 2, 8)
            // Example: 60,000,000 characters with 8 processors gives min(16, 8) = 8 threads and
            // max(7,500,000, 1,048,576) = 7,500,000 characters per chunk.
            val chunkSize = Math.max(content.length / numThreads, 1024 * 1024)

            val chunks = ArrayList<Triple<String, Int, Int>>()
            var start = 0
            var chunkId = 0

            while (start < content.length) {
                val end = Math.min(start + chunkSize, content.length)
                var actualEnd = end

                // 如果不是最后一块，调整结束位置到行尾
                if (end < content.length) {
                    // A non-final chunk is extended to just past the first \r or \n within 2048
                    // characters of its nominal end; if none is found, it is cut at that end.
                    // After a \r\n break, the next chunk starts with \n, which parseChapters skips
                    // as an empty line.
                    val searchLimit = min(end + 2048, content.length)
                    var i = end
                    while (i < searchLimit) {
                        if (content[i] == '\n' || content[i] == '\r') {
                            actualEnd = i + 1
                            break
                        }
                        i++
                    }
                }

                chunks.add(Triple(content.substring(start, actualEnd), start, chunkId++))
                start = actualEnd
            }

            val results = ArrayList<ChapterIndex>()

            // 协程锁，保护结果列表
            val mutex = Mutex()

            // 使用协程多线程识别章节
            recognizeChaptersMultiThread(chunks, mutex, results)

            chapterIndexes = dedupeChapters(results)
        } else if (size > 5 * 1024 * 1024) { // 5-50MB文件
            // 中等大小文件使用基于章节的解析，不使用多线程
            chapterIndexes = this.parseChapters(content)
        } else {
            // 小文件使用基于章节的解析
            chapterIndexes = this.parseChapters(content)
        }

        // 保存章节索引
        try {
            val idxPath = indexFilePath(filePath)
            val idx = File(idxPath)
            val json = Gson().toJson(chapterIndexes)
            FileWriter(idx).use { w ->
                w.write(json)
            }
        } catch (e: Exception) {
            // A failed write is only logged, and the freshly parsed list is still returned.
            Log.e("ChapterRecognition", "保存章节索引失败", e)
        }

        return chapterIndexes.filterNotNull()
    }
}
