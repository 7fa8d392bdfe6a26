/*
 * Runs the fragment's removal of every book on an IO coroutine, for use as a dialog confirmation
 * callback.
 */
package com.dornenor.novel.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteAllBooksAction(private val fragment: BookshelfFragment) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch { this@DeleteAllBooksAction.fragment.deleteAllBooksInBackground() }
    }
}
