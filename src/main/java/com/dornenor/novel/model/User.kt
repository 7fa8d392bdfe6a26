/*
 * Serializable user whose uid, qid, token and vip are non-null, unlike the same fields in
 * LoginResponse.
 */
package com.dornenor.novel.model

import java.io.Serializable

data class User(
    val uid: Int,
    val qid: String,
    val token: String,
    val vip: Int
) : Serializable
