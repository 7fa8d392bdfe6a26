/*
 * Parses a chunk, shifts each chapter's start and end by the chunk's offset, then appends them to
 * a shared list.
 */
package com.dornenor.novel.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun parseChunkInto(
    chunk: String,
    mutex: Mutex,
    offset: Int,
    allChapters: MutableList<ChapterIndex>
): Boolean {
    val chapters = ChapterRecognition.parseChapters(chunk)
        .map { it!!.copy(startPosition = it.startPosition + offset, endPosition = it.endPosition + offset) }

    // The lock keeps appends from concurrent callers apart.
    mutex.withLock {
        return allChapters.addAll(chapters)
    }
}
