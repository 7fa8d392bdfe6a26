/*
 * A plain value holder. @JvmField exposes each property as a public field, so Java callers read
 * them without getters. Screen only wraps the DisplayMetrics.
 */
package memory

import android.app.ActivityManager
import android.content.Context
import android.util.DisplayMetrics

/**
 * What MemorySizeCalculator sizes its caches from: the device's memory class and its screen, and
 * how many screens' worth of pixels the bitmap cache should hold.
 */
class MemorySizeOptions(
    @JvmField val context: Context,
    @JvmField val activityManager: ActivityManager,
    @JvmField val screen: Screen,
    @JvmField val screenMultiplier: Float
) {
    class Screen(@JvmField val displayMetrics: DisplayMetrics)
}
