/*
 * Serializable novel summary; icon must be passed but may be null, while novelid defaults to null.
 */
package com.dornenor.novel.model

import java.io.Serializable

data class Novel(
    val name: String,
    val intro: String,
    val author: String,
    val icon: String?,
    val novelid: Int? = null
) : Serializable
