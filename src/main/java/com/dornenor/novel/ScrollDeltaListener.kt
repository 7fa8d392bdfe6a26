/*
 * Forwards each vertical scroll step to MainActivity as a delta, e.g. scrollY 120 after 100 gives
 * 20.
 */
package com.dornenor.novel

import android.view.View

class ScrollDeltaListener(
    val activity: MainActivity
) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        activity.updateStatusBarVisibility(scrollY - oldScrollY)
    }
}
