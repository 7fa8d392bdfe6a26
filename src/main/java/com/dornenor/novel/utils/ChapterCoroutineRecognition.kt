/*
 * Splits a text into segments sized by core count and parses each one in parallel on the Default
 * dispatcher. Each segment's chapter positions are shifted by its offset so they point into the
 * whole text. The lists are then flattened and passed to dedupeChapters. A segment end is moved to
 * just past the first line break within the next 8192 characters, so segments usually end on a
 * line boundary.
 */
package com.dornenor.novel.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 使用协程的多线程章节识别
 */
internal suspend fun CoroutineScope.recognizeChaptersWithCoroutines(
    content: String
): List<ChapterIndex> {
    // The count is at least 2, even on a single-core device.
    val availableCores = Runtime.getRuntime().availableProcessors()
        .takeIf { it >= 2 } ?: 2

    // 计算每段大小（最小 512K 字符）
    val segmentSize = (content.length / availableCores).coerceAtLeast(512 * 1024)

    // 生成带偏移量的段
    val segments = buildList<Triple<String, Int, Int>> {
        // Example: 2,000,000 characters on 4 cores gives 500,000 per segment, which the floor
        // raises to 524,288.
        var start = 0
        var index = 0
        while (start < content.length) {
            var end = (start + segmentSize).coerceAtMost(content.length)

            // 尽量在换行符处分割
            if (end < content.length) {
                val windowEnd = (end + 8192).coerceAtMost(content.length)
                var found = false
                for (i in end until windowEnd) {
                    if (content[i] == '\n' || content[i] == '\r') {
                        end = i + 1
                        found = true
                        break
                    }
                }
                // With no break in the window, the end moves another 1024 characters and may fall
                // mid-line. Segments still never overlap, because start becomes the previous end.
                if (!found) {
                    // 没找到换行符，多取 1024 个字符
                    end = (end + 1024).coerceAtMost(content.length)
                }
            }

            val segment = content.substring(start, end)
            add(Triple(segment, start, index++))
            start = end
        }
    }

    // 使用协程并行解析
    val results = segments.map { (segment, offset, _) ->
        async(Dispatchers.Default) {
            parseSegment(segment, offset)
        }
    }.awaitAll()

    // 合并并去重
    val allChapters = results.flatten()
    return ChapterRecognition.dedupeChapters(allChapters)
}
