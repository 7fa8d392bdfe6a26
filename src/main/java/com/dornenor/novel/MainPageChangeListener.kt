/*
 * Reacts to main pager page changes. With action 0 it sets the page title, resizes and fades the
 * page indicators, and shows the status bar; a DelayedStatusBarTask hides the bar again 1500 ms
 * later. Any other action only marks the bar as visible.
 */
package com.dornenor.novel

import android.widget.LinearLayout
import kotlin.math.sqrt

class MainPageChangeListener(
    val activity: MainActivity,
    val action: Int
) : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        when (action) {
            // Update title and page indicators, show the status bar briefly
            0 -> {
                // Only positions 0 and 1 set a title; any other position leaves it unchanged.
                when (position) {
                    0 -> activity.pageTitleTextView.text = "书架"
                    1 -> activity.pageTitleTextView.text = "设置"
                }
                val totalPages = activity.pageIndicatorLayout.childCount
                val displayMetrics = activity.getResources().displayMetrics
                // Gives the physical size in inches from pixels and dots per inch, e.g. 1080 px at
                // 400 xdpi is 2.7 in wide.
                val screenWidthInches = displayMetrics.widthPixels / displayMetrics.xdpi
                val screenHeightInches = displayMetrics.heightPixels / displayMetrics.ydpi
                val screenDiagonalInches = sqrt(screenHeightInches * screenHeightInches + screenWidthInches * screenWidthInches)
                // Diagonals under 2.5 inches count as small and get narrower indicators, measured
                // in dp.
                val isSmallScreen = screenDiagonalInches < 2.5f
                val normalSize = if (isSmallScreen) 18 else 24
                val selectedSize = if (isSmallScreen) 28 else 36
                for (i in 0 until totalPages) {
                    val indicator = activity.pageIndicatorLayout.getChildAt(i)
                    val layoutParams = indicator.getLayoutParams() as LinearLayout.LayoutParams
                    if (i == position) {
                        // Turns dp widths into pixels through density, e.g. at density 2.0 the
                        // normal-screen 36 dp selected indicator is 72 px wide.
                        layoutParams.width = (selectedSize * activity.getResources().getDisplayMetrics().density).toInt()
                        indicator.alpha = 1f
                    } else {
                        layoutParams.width = (normalSize * activity.getResources().getDisplayMetrics().density).toInt()
                        indicator.alpha = 0.3f
                    }
                    indicator.setLayoutParams(layoutParams)
                }
                activity.statusBarLayout.setVisibility(android.view.View.VISIBLE)
                activity.statusBarLayout.setTranslationY(0f)
                activity.statusBarLayout.setAlpha(1f)
                activity.statusBarVisible = true
                activity.statusBarLayout.postDelayed(DelayedStatusBarTask(activity, 1), 1500)
            }
            else -> {
                activity.statusBarVisible = true
            }
        }
    }
}
