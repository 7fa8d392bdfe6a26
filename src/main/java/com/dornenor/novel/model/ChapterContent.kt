/*
 * Serializable chapter body with its own success flag, free and VIP flags, and an optional error.
 */
package com.dornenor.novel.model

import java.io.Serializable

data class ChapterContent(
    val success: Boolean,
    val novelid: String,
    val chapterid: String,
    val chaptertitle: String,
    val text: String,
    val is_free: Boolean,
    val vip_required: Boolean,
    val error: String? = null
) : Serializable
