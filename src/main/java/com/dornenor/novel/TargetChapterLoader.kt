/*
 * Opens the given chapter at page zero, whatever the current reading position is.
 */
package com.dornenor.novel

import com.dornenor.novel.utils.ChapterIndex

internal suspend fun ReadingActivity.loadTargetChapter(targetChapter: ChapterIndex) {
    loadLocalChapter(targetChapter, 0) // 从头开始
}
