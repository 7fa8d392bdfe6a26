/*
 * Shows a short toast saying that adding the bookmark failed.
 */
package com.dornenor.novel

import android.widget.Toast

internal fun ReadingActivity.showBookmarkFailedToast() {
    Toast.makeText(this, "添加书签失败", Toast.LENGTH_SHORT).show()
}
