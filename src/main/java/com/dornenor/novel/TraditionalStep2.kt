package com.dornenor.novel

// ReadingActivity.kt (loadLocalBookContentTraditional lambda#2)
class TraditionalStep2(
    private val activity: ReadingActivity,
    private val content: String
) {
    suspend fun invokeSuspend(): Unit {
    }
}
