/*
 * Tells MainActivity's status bar logic about any scroll with a delta of 0, because this callback
 * receives no scroll offsets.
 */
package com.dornenor.novel.fragment

import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import com.dornenor.novel.MainActivity

class MainScrollListener(
    private val scrollView: NestedScrollView,
    private val fragment: SettingsFragment,
) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        (this.fragment.activity as? MainActivity)?.updateStatusBarVisibility(0)
    }
}
