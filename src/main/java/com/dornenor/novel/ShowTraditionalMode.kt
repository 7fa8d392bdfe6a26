/*
 * invoke never suspends and returns at once, reading neither the activity nor the content.
 */
package com.dornenor.novel

/**
 * The traditional mode, for a book without chapters, shows nothing before its pages are ready.
 */
class ShowTraditionalMode(
    private val activity: ReadingActivity,
    private val content: String
) {
    suspend fun invoke(): Unit {
    }
}
