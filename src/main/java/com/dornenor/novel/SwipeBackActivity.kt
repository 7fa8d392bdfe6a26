/*
 * Base activity that keeps the screen on, reapplies the saved orientation on each resume, offers a
 * ui-scale helper and implements an edge swipe-back gesture in dispatchTouchEvent. Touch-down
 * records the start point; a rightward, mostly horizontal move that began in the left part of the
 * screen marks a swipe and adds a red overlay to the decor view, whose width follows the finger;
 * release or cancel decides whether to go back, then removes the overlay. Subclasses opt out
 * through supportsSwipeBack.
 */
package com.dornenor.novel

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * 滑动返回基类Activity
 * 提供从左侧边缘右滑返回上一页的功能
 * 支持手表模式和手机模式（阅读界面除外，阅读界面有左右翻页）
 */
abstract class SwipeBackActivity : AppCompatActivity() {
    
    /**
     * Down-event coordinates in pixels; swiping becomes true once a move qualifies and is reset on
     * the next down or on release.
     */
    private var startX = 0f
    private var startY = 0f
    private var swiping = false
    
    // 半透明阴影视图（覆盖左侧边距）
    private var shadowView: View? = null
    
    /**
     * 检查是否支持滑动返回（阅读界面除外，因为阅读界面有左右翻页功能）
     */
    open fun supportsSwipeBack(): Boolean {
        // 阅读界面有左右翻页，不支持滑动返回
        return this !is ReadingActivity
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 添加窗口标志防止息屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // 每次Activity恢复时都重新应用屏幕方向设置
        applyOrientation()
    }

    override fun onDestroy() {
        super.onDestroy()
        removeShadowView()
    }

    /**
     * Reads the landscape flag from app_settings (default false, so portrait) and locks the
     * orientation; onResume calls it so a changed setting takes effect on return.
     */
    fun applyOrientation() {
        val settingsPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val landscapeMode = settingsPrefs.getBoolean("default_reading_orientation", false)
        
        // 设置屏幕方向
        requestedOrientation = if (landscapeMode) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Scales from the system density, not the current one, so density does not stack across calls:
     * ui_scale 150 with system density 2.0 gives density 3.0 and fontScale 1.5. xdpi and ydpi are
     * multiplied in place, which also shrinks the inch sizes computed in dispatchTouchEvent.
     */
    fun applyFontScale() {
        val settingsPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val uiScale = settingsPrefs.getInt("ui_scale", 100)
        val density = uiScale / 100f
        val dm = resources.displayMetrics
        val config = resources.configuration
        val configuration = android.content.res.Configuration(config)
        val systemDensity = android.content.res.Resources.getSystem().displayMetrics.density
        val scaledDensity = systemDensity * density
        dm.density = scaledDensity
        dm.scaledDensity = scaledDensity
        dm.xdpi *= density
        dm.ydpi *= density
        configuration.fontScale = density
        resources.updateConfiguration(configuration, dm)
        resources.displayMetrics.scaledDensity = scaledDensity
    }
    
    final override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Preferences are read on every touch event, so toggling watch_swipe_back applies at once;
        // disabled or opted-out activities dispatch normally.
        val smartwatchPrefs = getSharedPreferences("weidu_novel_prefs", MODE_PRIVATE)
        val enabled = smartwatchPrefs.getBoolean("watch_swipe_back", false)
        
        if (!enabled || !supportsSwipeBack()) {
            return super.dispatchTouchEvent(ev)
        }
        
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // 记录起始位置
                startX = ev.x
                startY = ev.y
                swiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                val currentX = ev.x
                val currentY = ev.y
                val deltaX = currentX - startX
                val deltaY = currentY - startY
                val screenWidth = resources.displayMetrics.widthPixels
                
                // 如果横向滑动超过纵向，且从左侧边缘开始
                if (!swiping && deltaX > 20 && Math.abs(deltaX) > Math.abs(deltaY)) {
                    // 根据屏幕尺寸动态调整滑动返回区域
                    // 通过获取屏幕物理尺寸计算屏幕对角线长度
                    val displayMetrics = resources.displayMetrics
                    // Physical size is pixels over dpi: 400×400 px at 280 dpi is about 1.43 in per
                    // side and a 2.02 in diagonal, so the 40% start zone applies.
                    val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
                    val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
                    val screenDiagonalInches = kotlin.math.sqrt(widthInches * widthInches + heightInches * heightInches)
                    
                    // 小屏（对角线小于2.5英寸，如手表）使用40%区域，大屏使用30%区域
                    val safeZonePercent = if (screenDiagonalInches < 2.5f) 0.4f else 0.3f
                    // Only the start point is tested: on a 400-px-wide small screen the zone ends
                    // at 160, so a drag starting at x 100 qualifies.
                    if (startX < screenWidth * safeZonePercent) {
                        swiping = true
                        // 创建半透明阴影视图（覆盖左侧边距）
                        if (shadowView == null) {
                            try {
                                val view = View(this).apply {
                                    setBackgroundColor(Color.parseColor("#40FF0000")) // 半透明红色
                                    layoutParams = FrameLayout.LayoutParams(
                                        0, // 宽度为0，会在滑动时更新
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                    ).apply {
                                        leftMargin = 0
                                    }
                                }
                                // Added only while the activity is live; if it fails, shadowView
                                // stays null and the gesture still works without an overlay.
                                val decorView = window.decorView as? ViewGroup
                                if (decorView != null && !isFinishing && !isDestroyed) {
                                    decorView.addView(view)
                                    shadowView = view
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                
                // 更新阴影视图的宽度（根据滑动距离，只覆盖左侧边距）
                if (swiping && deltaX > 0) {
                    // Width equals the rightward drag, e.g. 120 px of drag gives a 120-px overlay;
                    // leftward drags leave the last width.
                    shadowView?.let { shadow ->
                        val layoutParams = shadow.layoutParams as FrameLayout.LayoutParams
                        val shadowWidth = deltaX.toInt()
                        layoutParams.width = shadowWidth
                        shadow.layoutParams = layoutParams
                    }
                }
            }
            // Cancel is handled like release, so a cancelled gesture that already moved far enough
            // still goes back.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (swiping) {
                    val endX = ev.x
                    val endY = ev.y
                    val deltaX = endX - startX
                    val deltaY = endY - startY
                    
                    // 根据屏幕尺寸动态调整滑动距离阈值
                    // 通过获取屏幕物理尺寸计算屏幕对角线长度
                    val displayMetrics = resources.displayMetrics
                    val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
                    val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
                    val screenDiagonalInches = kotlin.math.sqrt(widthInches * widthInches + heightInches * heightInches)
                    
                    // 小屏（如手表）使用较小的阈值（60像素），大屏使用较大的阈值（150像素）
                    val swipeThreshold = if (screenDiagonalInches < 2.5f) 60f else 150f
                    
                    // 如果右滑距离足够，返回上一页
                    if (deltaX > swipeThreshold && deltaX > Math.abs(deltaY)) {
                        // E.g. on a small screen, a release 80 px right and 30 px down passes (80
                        // > 60 and 80 > 30) and runs the normal back handling.
                        onBackPressed()
                    }
                    
                    // 移除阴影视图
                    removeShadowView()
                    
                    // 重置状态
                    swiping = false
                    return true // 已处理，不再传递给子View
                }
            }
        }
        // Down and move events, even during a swipe, and all events outside a swipe still reach
        // the view hierarchy.
        return super.dispatchTouchEvent(ev)
    }
    
    /**
     * 移除阴影视图
     */
    fun removeShadowView() {
        // Also called from onDestroy; the reference is cleared even when removal is skipped for a
        // finishing activity, so later calls do nothing.
        try {
            shadowView?.let { shadow ->
                val decorView = window.decorView as? ViewGroup
                if (decorView != null) {
                    // 添加额外的安全检查
                    if (!isFinishing && !isDestroyed) {
                        try {
                            decorView.removeView(shadow)
                        } catch (e: IllegalArgumentException) {
                            // 视图不在父视图中，忽略
                        }
                    }
                }
                shadowView = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
