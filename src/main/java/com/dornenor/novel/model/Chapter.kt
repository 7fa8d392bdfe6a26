/*
 * Serializable chapter entry holding only an integer id and a title.
 */
package com.dornenor.novel.model

import java.io.Serializable

data class Chapter(
    val chapterid: Int,
    val chaptertitle: String
) : Serializable
