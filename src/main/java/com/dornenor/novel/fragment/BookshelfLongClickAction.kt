/*
 * Wraps a bookshelf fragment as a function value that a list calls on a long press, passing the
 * item position and book on to the fragment's book menu.
 */
package com.dornenor.novel.fragment

import com.dornenor.novel.data.Bookshelf

class BookshelfLongClickAction(private val fragment: BookshelfFragment, private val kind: Int) : (Int, Bookshelf) -> Boolean {
    /**
     * Every kind shows the menu and returns true.
     */
    override fun invoke(position: Int, book: Bookshelf): Boolean = when (kind) {
        0 -> { this.fragment.showBookMenu(position, book); true }
        else -> { this.fragment.showBookMenu(position, book); true }
    }
}
