/*
 * Opens the first entry of localChapters at page zero; throws if the list is empty.
 */
package com.dornenor.novel

internal suspend fun ReadingActivity.loadFirstChapter() {
    loadLocalChapter(localChapters[0], 0)
}
