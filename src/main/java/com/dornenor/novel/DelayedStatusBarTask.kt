/*
 * Runs the delayed steps for the main screen's status bar, chosen by the action code: attaching
 * the scroll listener to the bookshelf page, or sliding the bar out and then setting it GONE.
 * MainPageChangeListener posts action 1 to run 1500 ms after a page change. The end action of
 * action 1 schedules action 2 once the 200 ms slide finishes. Every code above 4 falls to the else
 * branch and only sets the bar GONE.
 */
package com.dornenor.novel

import androidx.core.widget.NestedScrollView

class DelayedStatusBarTask(
    val activity: MainActivity,
    val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            // Hook scroll tracking on the visible shelf page
            0 -> {
                // Takes the first visible fragment and returns quietly if none is visible yet or
                // the pager isn't on the first page.
                val fragment = activity.supportFragmentManager.fragments.firstOrNull { it.isVisible } ?: return
                val page = activity.viewPager.currentItem
                if (page != MainActivity.FIRST_PAGE) return
                val nestedScrollView = fragment.view?.findViewById<NestedScrollView>(R.id.bookshelfScrollView)
                nestedScrollView?.setOnScrollChangeListener(ScrollDeltaListener(activity))
            }
            // Slide the status bar out, then hide it
            1 -> {
                // statusBarVisible is cleared as soon as the slide starts, not when it ends, so a
                // repeat call during the 200 ms animation does nothing.
                if (activity.statusBarVisible) {
                    activity.statusBarLayout.animate()
                        .translationY(-activity.statusBarLayout.height.toFloat())
                        .alpha(0f).setDuration(200)
                        .withEndAction(DelayedStatusBarTask(activity, 2))
                        .start()
                    activity.statusBarVisible = false
                }
            }
            // Runs as the end action of action 1 and takes the hidden bar out of the layout.
            2 -> {
                activity.statusBarLayout.setVisibility(android.view.View.GONE)
            }
            3 -> {
                activity.statusBarLayout.setVisibility(android.view.View.GONE)
            }
            // Does the same slide as action 1, but its end action uses code 5, which the else
            // branch handles by also setting GONE.
            4 -> {
                if (activity.statusBarVisible) {
                    activity.statusBarLayout.animate()
                        .translationY(-activity.statusBarLayout.height.toFloat())
                        .alpha(0f).setDuration(200)
                        .withEndAction(DelayedStatusBarTask(activity, 5))
                        .start()
                    activity.statusBarVisible = false
                }
            }
            else -> {
                activity.statusBarLayout.setVisibility(android.view.View.GONE)
            }
        }
    }
}
