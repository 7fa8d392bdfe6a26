/*
 * Removes a deleted bookmark's row from the list and confirms with a toast. When the last row is
 * gone, the list is hidden and the empty-state text is shown.
 */
package com.dornenor.novel

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import blocks.CoroutineBlock
import kotlinx.coroutines.CoroutineScope

/**
 * 书签删除后移除列表项 Block
 */
class RemoveBookmarkBlock(
    private val containerBookmarks: LinearLayout,
    private val itemView: View,
    private val activity: ReadingActivity,
    private val tvEmptyBookmarks: TextView
) : CoroutineBlock {

    override suspend fun invoke(scope: CoroutineScope) {
        containerBookmarks.removeView(itemView)
        Toast.makeText(activity, "书签已删除", Toast.LENGTH_SHORT).show()
        // This is checked after removal, so a count of zero means the removed row was the last
        // one.
        if (containerBookmarks.childCount == 0) {
            tvEmptyBookmarks.visibility = View.VISIBLE
            containerBookmarks.visibility = View.GONE
        }
    }
}
