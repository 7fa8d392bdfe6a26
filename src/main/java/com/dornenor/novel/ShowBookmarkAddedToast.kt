/*
 * Shows a short toast confirming that a bookmark was added.
 */
package com.dornenor.novel

import android.widget.Toast

internal fun ReadingActivity.showBookmarkAddedToast() {
    Toast.makeText(this, "书签已添加", Toast.LENGTH_SHORT).show()
}
