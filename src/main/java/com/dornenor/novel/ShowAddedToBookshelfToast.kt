/*
 * Shows a short toast confirming the novel was added to the bookshelf.
 */
package com.dornenor.novel

import android.widget.Toast

internal fun ReadingActivity.showAddedToBookshelfToast() {
    Toast.makeText(this, "已加入书架", Toast.LENGTH_SHORT).show()
}
