/*
 * Generic wrapper pairing a success flag with an optional payload, error and message.
 */
package com.dornenor.novel.model

data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null,
    val message: String? = null
)
