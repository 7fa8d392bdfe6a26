/*
 * Hides the detail screen's status bar while the list scrolls down and shows it again when it
 * scrolls up. The shared BooleanRef holds the visible state, so repeated callbacks in the same
 * direction start no new animation.
 */
package com.dornenor.novel

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class DetailScrollListener(
    val activity: NovelDetailActivity,
    val isToolbarVisibleRef: Ref.BooleanRef
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Compared with the dy of each callback; with the threshold of 3, a dy of 5 hides the bar,
        // -5 shows it and 2 does nothing.
        val threshold = activity.scrollThreshold
        if (dy > threshold && isToolbarVisibleRef.element) {
            activity.statusBarLayout.animate()
                .translationY(-activity.statusBarLayout.height.toFloat())
                .alpha(0f)
                .setDuration(150)
                .withEndAction(DelayedActionRunnable(activity, 2))
                .start()
            // Cleared when the 150 ms slide starts, not when it ends.
            isToolbarVisibleRef.element = false
        } else if (dy < -threshold && !isToolbarVisibleRef.element) {
            activity.statusBarLayout.setVisibility(View.VISIBLE)
            // Resets position and alpha to the hidden state first, so the slide-in always starts
            // from above the top edge.
            activity.statusBarLayout.translationY = -activity.statusBarLayout.height.toFloat()
            activity.statusBarLayout.alpha = 0f
            activity.statusBarLayout.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(150)
                .start()
            isToolbarVisibleRef.element = true
        }
    }
}
