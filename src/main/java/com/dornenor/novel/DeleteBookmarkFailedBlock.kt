/*
 * Shows a short toast telling the reader that deleting a bookmark failed, and does nothing else.
 */
package com.dornenor.novel

import android.widget.Toast
import blocks.CoroutineBlock
import kotlinx.coroutines.CoroutineScope

/**
 * 删除书签失败 Block
 */
class DeleteBookmarkFailedBlock(
    private val activity: ReadingActivity
) : CoroutineBlock {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, "删除书签失败", Toast.LENGTH_SHORT).show()
    }
}
