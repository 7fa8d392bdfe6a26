package com.dornenor.novel.fragment

import com.dornenor.novel.data.Bookshelf

class BookshelfLongClickAction(private val fragment: BookshelfFragment, private val kind: Int) : (Int, Bookshelf) -> Boolean {
    /**
     * Kind 0 passes on the result of loadBooksRowLongClick; other kinds show the menu and always
     * return true.
     */
    override fun invoke(position: Int, book: Bookshelf): Boolean = when (kind) {
        0 -> { this.fragment.showBookMenu(position, book); true }
        else -> { this.fragment.showBookMenu(position, book); true }
    }
}
