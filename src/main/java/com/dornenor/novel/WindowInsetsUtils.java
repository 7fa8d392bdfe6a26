/*
 * Makes a window's hidden system bars reappear only for a moment, over the content, when the user
 * swipes from an edge; requires API 30.
 */
package com.dornenor.novel;

import android.view.WindowInsetsController;

public abstract class WindowInsetsUtils {
    public static void setTransientBarsBySwipe(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
