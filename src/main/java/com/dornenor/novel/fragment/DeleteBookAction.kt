/*
 * Runs the fragment's removal of one book on an IO coroutine, for use as a dialog confirmation
 * callback.
 */
package com.dornenor.novel.fragment

import com.dornenor.novel.data.Bookshelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteBookAction(
    private val fragment: BookshelfFragment,
    private val position: Int,
    private val book: Bookshelf,
) : () -> Unit {
    override fun invoke() {
        // The captured book and position are passed on together, so both must still refer to the
        // same shelf entry.
        CoroutineScope(Dispatchers.IO).launch { this@DeleteBookAction.fragment.deleteSingleBook(this@DeleteBookAction.book, this@DeleteBookAction.position) }
    }
}
