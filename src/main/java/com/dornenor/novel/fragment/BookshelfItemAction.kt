/*
 * Wraps a bookshelf fragment as a function value that a list can call with the tapped book to open
 * it.
 */
package com.dornenor.novel.fragment

import com.dornenor.novel.data.Bookshelf

class BookshelfItemAction(private val fragment: BookshelfFragment, private val kind: Int) : (Bookshelf) -> Unit {
    /**
     * Every kind opens the book directly.
     */
    override fun invoke(book: Bookshelf): Unit = when (kind) {
        0 -> this.fragment.openBook(book)
        else -> this.fragment.openBook(book)
    }
}
