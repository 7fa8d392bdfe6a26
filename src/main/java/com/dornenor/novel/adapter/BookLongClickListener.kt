/*
 * Passes a long press on a bookshelf row to the adapter's onLongClickListener, with the stored
 * position and book, and returns false (not consumed) when no listener is set.
 */
package com.dornenor.novel.adapter

import android.view.View

import com.dornenor.novel.data.Bookshelf

class BookLongClickListener(
    private val adapter: BookshelfAdapter,
    private val position: Int,
    private val book: Bookshelf
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return this.adapter.onLongClickListener?.invoke(this.position, this.book) ?: false
    }
}
