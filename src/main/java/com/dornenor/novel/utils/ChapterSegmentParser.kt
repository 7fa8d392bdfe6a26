/*
 * Parses a segment and shifts every chapter's start and end by the offset, so positions refer to
 * the full text.
 */
package com.dornenor.novel.utils

internal fun parseSegment(segment: String, offset: Int): List<ChapterIndex> {
    val chapters = ChapterRecognition.parseChapters(segment)
    return chapters.map { chapter ->
        chapter!!.copy(
            startPosition = chapter.startPosition + offset,
            endPosition = chapter.endPosition + offset
        )
    }
}
