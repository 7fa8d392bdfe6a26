/*
 * Handles a choice in a book's menu, with the position of the book and its data captured at
 * creation. It asks for confirmation before removing one book or all books, or rebuilds the index
 * of a local book in the background.
 */
package com.dornenor.novel.fragment

import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.utils.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BookshelfMenuAction(
    private val fragment: BookshelfFragment,
    private val index: Int,
    private val book: Bookshelf,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        when (i) {
            // Removal runs only through DeleteBookAction, passed as the dialog's negative
            // callback.
            0 -> DialogHelper.showDialog(
                this.fragment.requireContext(), "确认移除", "确定要移除《${this.book.novelName}》吗？",
                "取消", "删除", negativeCallback = DeleteBookAction(this.fragment, this.index, this.book)
            )
            // Only local books with a non-empty file path are rebuilt; any other book is ignored
            // for this choice.
            1 -> if (this.book.isLocal) {
                val path = this.book.localFilePath
                if (!path.isNullOrEmpty()) {
                    // The new scope is not bound to the fragment's lifecycle.
                    CoroutineScope(Dispatchers.IO).launch { fragment.rebuildIndex(this@BookshelfMenuAction.book) }
                }
            }
            2 -> DialogHelper.showDialog(
                this.fragment.requireContext(), "确认移除", "确定要移除书架中所有书籍吗？",
                "取消", "移除", negativeCallback = DeleteAllBooksAction(this.fragment)
            )
            else -> {}
        }
    }
}
