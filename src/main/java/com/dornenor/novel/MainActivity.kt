/*
 * Hosts the app's main screen as a two-page horizontal ViewPager2 (home and bookshelf), sends
 * first-time users to onboarding, and offers to shelve a novel when the screen resumes. onCreate
 * builds the pager, then registers three page-change callbacks that run in order on each
 * selection: MainPageChangeListener, the indicator updater and the status-bar updater.
 * statusBarVisible is shared by the startup check, updateStatusBarVisibility and the
 * hide-animation end actions. onResume consumes a one-shot preference record and shows a dialog.
 * addToBookshelf writes to the database on the IO dispatcher, then returns to the main thread for
 * toasts and bookshelf refreshes.
 */
package com.dornenor.novel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.viewpager2.widget.ViewPager2
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.fragment.BookshelfFragment
import com.dornenor.novel.utils.ClockTextUpdater
import com.dornenor.novel.utils.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主页面，包含主页和书架
 */
class MainActivity : SwipeBackActivity() {
    companion object {
        /**
         * Used both for the initial indicator highlight and for the swipe-back check, so it must
         * match the home page's adapter position.
         */
        const val FIRST_PAGE = 0  // 第一屏：主页
        
        // 刷新书架 Fragment 以更新阅读进度
        fun refreshBookshelves(activity: MainActivity) {
            // Only fragments held directly by the activity's fragment manager are visited, and
            // each BookshelfFragment among them reloads its books; with none attached nothing
            // happens.
            val fragments = activity.supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is BookshelfFragment) {
                    fragment.loadBooks()
                }
            }
        }
    }
    
    lateinit var viewPager: ViewPager2  // 在 onCreate 中初始化
    lateinit var timeTextView: TextView
    lateinit var pageTitleTextView: TextView  // 顶部显示"主页"等文本
    lateinit var pageIndicatorLayout: LinearLayout  // 底部页面指示器容器
    lateinit var statusBarLayout: LinearLayout  // 顶部状态栏容器
    lateinit var timeUpdater: ClockTextUpdater
    private val swipeThreshold = 3  // 下滑阈值：如果用户下滑的距离长度超过3，则隐藏顶部状态栏，否则继续显示
    /**
     * The show paths set this true as soon as their animation starts. The
     * updateStatusBarVisibility hide path sets it false immediately, while the auto-hide paths
     * clear it only in the animation end action.
     */
    var statusBarVisible = true  // 状态栏可见状态
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 检查是否已完成首次引导
        val hasCompletedOnboarding = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getBoolean("onboarding_completed", false)
        
        // The early return leaves every lateinit field unset, which is why onDestroy guards
        // timeUpdater.
        if (!hasCompletedOnboarding) {
            // 首次启动，跳转到引导页
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        
        // 应用字体大小设置
        applyFontScale()
        
        // 应用屏幕方向设置
        applyOrientation()
        
        setContentView(R.layout.activity_main)

        val displayMetrics: DisplayMetrics = resources.displayMetrics

        // 初始化视图
        viewPager = findViewById(R.id.view_pager)
        timeTextView = findViewById(R.id.page_time)
        pageTitleTextView = findViewById(R.id.page_title)
        pageIndicatorLayout = findViewById(R.id.page_indicator_layout)
        statusBarLayout = findViewById(R.id.status_bar_layout)
        
        // 初始化标题文本
        pageTitleTextView.text = "主页"

        // 初始化时钟更新
        timeUpdater = ClockTextUpdater(timeTextView, 1000)

        // 设置 ViewPager 适配器
        val adapter = MainPagerAdapter(this)
        viewPager.adapter = adapter
        viewPager.registerOnPageChangeCallback(MainPageChangeListener(this, 0))

        // 水平滑动
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        
        // 根据屏幕尺寸自适应指示器大小
        // 先清空布局，稍后根据尺寸重新创建
        pageIndicatorLayout.removeAllViews()
        
        // 判断是否为小屏幕，动态调整尺寸
        val widthInchesForIndicator = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInchesForIndicator = displayMetrics.heightPixels / displayMetrics.ydpi
        // The diagonal is in physical inches, from pixels divided by dpi on each axis. For
        // example, 240×240 px at 160 dpi gives 1.5 × 1.5 in and a diagonal of about 2.12 in, so
        // the screen counts as small; 320×320 px gives about 2.83 in, so it does not.
        val realInchesForIndicator = Math.sqrt((widthInchesForIndicator * widthInchesForIndicator + heightInchesForIndicator * heightInchesForIndicator).toDouble()).toFloat()
        val isSmallScreenForIndicator = realInchesForIndicator < 2.5f
        
        // 小屏幕时减小指示器尺寸
        val indicatorWidth = if (isSmallScreenForIndicator) 18 else 24  // dp
        val indicatorHeight = if (isSmallScreenForIndicator) 2 else 3  // dp
        val indicatorMargin = if (isSmallScreenForIndicator) 4 else 6  // dp
        
        // 创建两个指示器点（主页和书架）
        repeat(2) { index ->
            val indicator = View(this)
            // dp sizes become pixels by multiplying by density and truncating. At density 2.0, a
            // normal screen gets 48×6 px bars with a 12 px end margin.
            val params = LinearLayout.LayoutParams(
                (indicatorWidth * resources.displayMetrics.density).toInt(),
                (indicatorHeight * resources.displayMetrics.density).toInt()
            )
            params.marginEnd = (indicatorMargin * resources.displayMetrics.density).toInt()
            indicator.layoutParams = params
            indicator.setBackgroundResource(R.drawable.page_indicator_dot)
            // Unless the drawable is itself a ColorDrawable, setBackgroundColor replaces it with a
            // plain white fill, so the bars differ only by alpha.
            indicator.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            // Same highlight rule as updatePageIndicator: 1.0 for the selected page, 0.3 for the
            // others.
            indicator.alpha = if (index == FIRST_PAGE) 1.0f else 0.3f
            pageIndicatorLayout.addView(indicator)
        }
        
        // 设置页面切换监听
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // 更新页面指示器
                updatePageIndicator(position)
            }
        })

        // 根据页面切换距离调整顶部状态栏
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Starts at 0 to match the pager's initial page, so the first move to the bookshelf
            // yields dx = +1 and a move back yields -1.
            private var lastPagePosition = 0

            override fun onPageSelected(position: Int) {
                updateStatusBarVisibility(position - lastPagePosition)
                lastPagePosition = position
            }
        })
        
        // 延迟 500ms 后检查顶部状态栏显示
        viewPager.postDelayed({
            if (!statusBarVisible) {
                val targetY = -statusBarLayout.height.toFloat()
                if (statusBarLayout.translationY != targetY) {
                    statusBarLayout.visibility = View.VISIBLE
                    statusBarLayout.translationY = targetY
                    statusBarLayout.alpha = 0f
                    statusBarLayout.animate()
                        .translationY(0f)
                        .alpha(1f)
                        .setDuration(200)
                        .start()
                    statusBarVisible = true
                    // The auto-hide runs only if nothing hid the bar during the 3 s. The flag
                    // stays true through the 200 ms fade and is cleared in the end action.
                    statusBarLayout.postDelayed({
                        if (statusBarVisible) {
                            val finalTargetY = -statusBarLayout.height.toFloat()
                            statusBarLayout.animate()
                                .translationY(finalTargetY)
                                .alpha(0f)
                                .setDuration(200)
                                .withEndAction {
                                    statusBarLayout.visibility = View.GONE
                                    statusBarVisible = false
                                }
                                .start()
                        }
                    }, 3000)
                }
            }
        }, 500)
    }
    
    /**
     * 下滑的距离进行自适应。如果下滑的距离过长，则关闭顶部状态栏；反向滑动足够距离时重新显示
     */
    fun updateStatusBarVisibility(dx: Int) {
        // A dx with magnitude at most swipeThreshold does nothing. Hiding needs a visible bar and
        // showing needs a hidden one, so repeated calls in one direction do not restart the
        // animation.
        when {
            dx > swipeThreshold && statusBarVisible -> {
                val targetY = -statusBarLayout.height.toFloat()
                statusBarLayout.animate()
                    .translationY(targetY)
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        statusBarLayout.visibility = View.GONE
                    }
                    .start()
                // The flag drops at once, although the view becomes GONE only after the 200 ms
                // animation ends.
                statusBarVisible = false
            }
            dx < -swipeThreshold && !statusBarVisible -> {
                statusBarLayout.visibility = View.VISIBLE
                // The bar starts one bar-height above its rest position and fully transparent,
                // then animates to translation 0 and alpha 1.
                statusBarLayout.translationY = -statusBarLayout.height.toFloat()
                statusBarLayout.alpha = 0f
                statusBarLayout.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(200)
                    .start()
                statusBarVisible = true
                // This delayed hide is skipped if the bar was already hidden within the 3 s;
                // otherwise it fades out and clears the flag at the end.
                statusBarLayout.postDelayed({
                    if (statusBarVisible) {
                        val targetY = -statusBarLayout.height.toFloat()
                        statusBarLayout.animate()
                            .translationY(targetY)
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction {
                                statusBarVisible = false
                                statusBarLayout.visibility = View.GONE
                            }
                            .start()
                    }
                }, 3000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate can return before timeUpdater is assigned, when it redirects to onboarding.
        if (::timeUpdater.isInitialized) {
            timeUpdater.stop()
        }
    }

    //功能描述：在页面恢复时检查是否需要从阅读界面返回后加入书架
    override fun onResume() {
        super.onResume()
        
        // 刷新时钟显示（锁屏后返回时更新时间）
        timeUpdater.updateTime()

        // Missing keys fall back to empty strings or 0, and null strings are coerced to empty.
        val promptPrefs = getSharedPreferences("bookshelf_prompt", Context.MODE_PRIVATE)
        val needPrompt = promptPrefs.getBoolean("need_prompt", false)
        if (needPrompt) {
            val novelName = promptPrefs.getString("novel_name", "") ?: ""
            val novelId = promptPrefs.getString("novel_id", "") ?: ""
            val chapterTitle = promptPrefs.getString("chapter_title", "") ?: ""
            val chapterId = promptPrefs.getInt("chapter_id", 0)
            val coverUrl = promptPrefs.getString("cover_url", "") ?: ""

            // The record is cleared before the dialog appears, so one record prompts at most once,
            // whatever the user picks.
            promptPrefs.edit { clear() }

            // A record without both a name and an id is discarded with no dialog.
            val hasValidData = novelName.isNotEmpty() && novelId.isNotEmpty()
            if (hasValidData) {
                DialogHelper.showDialog(
                    context = this,
                    title = "加入书架",
                    message = "是否将《${novelName}》加入书架？\n不加入书架将不会保存阅读进度。",
                    positiveText = "加入",
                    negativeText = "不加入",
                    positiveCallback = AddToBookshelfAction(this, novelId, novelName, chapterTitle, chapterId, coverUrl),
                    negativeCallback = {
                    }
                )
            }
        }
    }

    /**
     * 在后台线程执行书架操作
     */
    fun addToBookshelf(novelId: String, novelName: String, chapterTitle: String, chapterId: Int, coverUrl: String) {
        // Each call launches a new coroutine on the IO dispatcher, so the database calls run off
        // the main thread; the scope is not tied to this activity.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 检查是否已存在
                val db = AppDatabase.getInstance(this@MainActivity)
                val existingBook = db.bookshelfDao().getBookByNovelId(novelId)

                if (existingBook != null) {
                    // 已存在，更新记录
                    val updatedBook = existingBook.copy(
                        chapterTitle = chapterTitle,
                        chapterId = chapterId,
                        readTime = System.currentTimeMillis()
                    )
                    db.bookshelfDao().updateBook(updatedBook)
                    // The toast and fragment reloads touch views, so they run back on the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "已更新到最新章节", Toast.LENGTH_SHORT).show()
                        // 刷新书架 Fragment
                        refreshBookshelves(this@MainActivity)
                    }
                } else {
                    // 不存在，添加新记录
                    val book = Bookshelf(
                        novelName = novelName,
                        chapterTitle = chapterTitle,
                        novelId = novelId,
                        chapterId = chapterId,
                        readTime = System.currentTimeMillis(),
                        progress = 0,
                        coverUrl = coverUrl
                    )
                    db.bookshelfDao().insertBook(book)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "已加入书架", Toast.LENGTH_SHORT).show()
                        // 刷新书架 Fragment
                        refreshBookshelves(this@MainActivity)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the lookup, update or insert ends here: a stack trace and a
                // failure toast, with no bookshelf refresh.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "操作失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 更新页面指示器的状态
     * @param currentPosition 当前页面位置 (0=主页，1=书架)
     */
    private fun updatePageIndicator(currentPosition: Int) {
        // A position outside the child range leaves every bar dimmed.
        for (i in 0 until pageIndicatorLayout.childCount) {
            val child = pageIndicatorLayout.getChildAt(i)

            child.alpha = if (i == currentPosition) 1.0f else 0.3f
        }
    }

    override fun supportsSwipeBack(): Boolean {
        // 仅在首页时返回 true
        return viewPager.currentItem == FIRST_PAGE
    }
}
