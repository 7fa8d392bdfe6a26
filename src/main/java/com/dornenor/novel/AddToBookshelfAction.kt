package com.dornenor.novel

import kotlinx.coroutines.launch

class AddToBookshelfAction(
    val activity: com.dornenor.novel.MainActivity,
    val novelId: String,
    val novelName: String,
    val chapterTitle: String,
    val chapterIndex: Int,
    val coverUrl: String
) : () -> Unit {
    /**
     * Returns at once; addToBookshelf runs later on an IO-dispatcher thread, never on the caller's
     * thread.
     */
    override fun invoke() {
        val url = novelId
        val title = chapterTitle
        val idx = chapterIndex
        val name = novelName
        val cp = coverUrl
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            activity.addToBookshelf(url, name, title, idx, cp)
        }
    }
}
