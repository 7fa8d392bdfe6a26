/*
 * Wraps adding a novel to the bookshelf as a no-argument function object, so it can be passed
 * wherever a plain callback is expected.
 */
package com.dornenor.novel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddToBookshelfAction(
    val activity: MainActivity,
    val novelId: String,
    val novelName: String,
    val chapterTitle: String,
    val chapterIndex: Int,
    val coverUrl: String
) : () -> Unit {
    override fun invoke() {
        // The scope is created here and not kept, so nothing outside can cancel this launch.
        CoroutineScope(Dispatchers.IO).launch {
            activity.addToBookshelf(novelId, novelName, chapterTitle, chapterIndex, coverUrl)
        }
    }
}
