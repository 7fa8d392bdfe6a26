/*
 * Forwards the vertical scroll change of the bookshelf view to MainActivity's status bar logic, if
 * that is the host activity.
 */
package com.dornenor.novel.fragment

import android.view.View
import com.dornenor.novel.MainActivity

class BookshelfScrollListener(private val fragment: BookshelfFragment) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // For example, scrolling from 100 to 140 gives 40, and scrolling back gives -40.
        val deltaY = scrollY - oldScrollY
        (this.fragment.activity as? MainActivity)?.updateStatusBarVisibility(deltaY)
    }
}
