/*
 * Login result; every field except success defaults to null and needs null-checking.
 */
package com.dornenor.novel.model

data class LoginResponse(
    val success: Boolean,
    val message: String? = null,
    val uid: Int? = null,
    val qid: String? = null,
    val vip: Int? = null,
    val token: String? = null,
    val error: String? = null
)
