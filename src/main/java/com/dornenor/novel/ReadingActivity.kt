/*
 * Shows a book as swipeable pages in a ViewPager2 and turns them from side taps, crown scrolling,
 * the volume keys, a timed auto-turn and an audiobook overlay. onCreate reads the intent into one
 * of three modes: a local file, an online-history entry, or a serialized novel with its chapter
 * list. It then builds the round or rectangular layout, wires the buttons and audiobook panel, and
 * hands loading to blocks that run on Dispatchers.IO. Text is cut into pages by paginateText into
 * pageList; streaming mode instead tracks localPageIndex and localPageCount over a window of
 * pages. Progress is saved on page changes and, when enabled, in onPause, and the destroyed flag
 * stops new loads once the activity is gone.
 */
package com.dornenor.novel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewConfigurationCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.dornenor.novel.data.Bookmark
import com.dornenor.novel.data.ReadingProgress
import com.dornenor.novel.model.Chapter
import com.dornenor.novel.model.Novel
import com.dornenor.novel.utils.AudiobookManager
import com.dornenor.novel.utils.ChapterIndex
import com.dornenor.novel.utils.ClockTextUpdater
import com.dornenor.novel.utils.DialogHelper
import com.dornenor.novel.utils.SharedPreferencesUtils
import com.dornenor.novel.utils.StreamingLocalBookReader

import ui.DialogHolder
import settings.ProgressSettings
import tasks.ScheduledTask

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReadingActivity : SwipeBackActivity() {
    /**
     * Only initialized on rectangular screens; the round layout never touches it.
     */
    private lateinit var timeTextView: TextView
    /**
     * Stays null on rectangular screens, so the safe calls in updateInfoText make it do nothing
     * there.
     */
    private var infoTextView: TextView? = null // 圆形屏幕时间和章节名组合显示
    var chapter: Chapter? = null
    /**
     * In-memory pages for the non-streaming path, as produced by paginateText; turnToNextPage,
     * updateInfoText, jumpToBookmark, onPause and the audiobook text supplier all index it by the
     * ViewPager2 position.
     */
    var pageList: List<String> = listOf()
    var novelId: String = ""
    private var chapterId: String = ""
    var novelName: String = ""
    private var chapterTitle: String = ""
    var localFilePath: String = ""
    var isLocalBook: Boolean = false
    
    // 圆形屏幕相关
    var isRoundScreen: Boolean = false
    /**
     * Set only on round screens in onCreate to half the screen height; paginateText measures each
     * row's distance from it.
     */
    var centerY: Int = 0
    /**
     * Half the shorter screen side, e.g. 227 on a 454x454 display; paginateText uses 95% of it as
     * the text circle.
     */
    var radius: Int = 0
    /**
     * Created in onCreate and stopped, shut down and unregistered in onDestroy.
     */
    var audiobookController: AudiobookManager? = null
    var audiobookControls: View? = null

    var novel: Novel? = null
    private var chapterList: List<Chapter> = emptyList()
    /**
     * Position of chapter inside chapterList; onCreate sets it from the matching chapterid,
     * falling back to 0 when there is no match.
     */
    var chapterListIndex: Int = DEFAULT_INDEX
    /**
     * Set when showResumeDialog offers to continue.
     */
    var resumeShown: Boolean = false
    /**
     * Mirrors chapterList.size from onCreate; nextChapter indexes chapterList under this bound, so
     * the two must change together, and 0 makes hasNextChapter report true.
     */
    private var chapterCount: Int = 0

    private lateinit var pageTitleTextView: TextView

    /**
     * Set in onDestroy; the load methods check it together with isFinishing before showing a
     * dialog or starting work.
     */
    private var destroyed = false
    /**
     * Pages of the streaming window; windowStart gives the book page number of its first entry.
     */
    val windowPages = mutableListOf<String>()
    /**
     * True from startAutoTurning until cancelAutoTurn.
     */
    var autoTurning = false
    /**
     * Taken from the from_history intent extra; it widens hasNextChapter and nextChapter's
     * handling of an empty chapter list.
     */
    private var fromHistory = false
    /**
     * A main-looper Handler made fresh by each startAutoTurning; cancelAutoTurn clears all its
     * pending work and drops it.
     */
    var autoTurnHandler: Handler? = null

    /**
     * Exists only on round screens between onResume and onPause or onDestroy, where it posts one
     * info-text refresh.
     */
    private var rotaryHandler: Handler? = null

    lateinit var viewPager: ViewPager2
    /**
     * Chapter index of a local book; when empty, the whole book counts as one chapter for
     * hasNextChapter and nextChapter.
     */
    var localChapters: List<ChapterIndex> = emptyList()
    
    // 流式加载相关变量
    var localContentLoader: StreamingLocalBookReader? = null
    /**
     * Selects the streaming branch in turnToNextPage, previousPage, updateInfoText and the
     * page-title callback.
     */
    var isStreamingMode: Boolean = false
    /**
     * Zero-based book page shown in streaming mode, compared against localPageCount to decide
     * whether another page exists.
     */
    var localPageIndex: Int = 0
    var localPageCount: Int = 0
    // First page number of the streaming window that windowPages holds
    var windowStart: Int = 0
    
    /**
     * Only created on rectangular screens, so onPause, onResume and onDestroy touch it only when
     * isRoundScreen is false.
     */
    private lateinit var timeUpdater: ClockTextUpdater
    /**
     * Assigned only on rectangular screens; nextChapter writes to it only when isRoundScreen is
     * false.
     */
    lateinit var chapterTitleTextView: TextView
    
    // 目录跳转时恢复到指定页码的临时变量
    var targetRestorePageIndex: Int = 0
    
    // 记录从历史记录进入的页面
    var fromOnlineHistory: Boolean = false
    
    // 掰表翻页开关
    private var crownPageTurnEnabled = false

    /**
     * Default until onCreate replaces it with the theme whose value matches the saved page_theme
     * preference.
     */
    var pageTheme = SharedPreferencesUtils.PageTheme.DARK_BLACK

    /**
     * 更新页码显示（圆形屏幕时更新组合信息文本）
     */
    fun updatePageTitle(position: Int, total: Int) {
        if (isRoundScreen) {
            updateInfoText()
        } else {
            pageTitleTextView.text = if (total > 0) "${position + 1}/$total" else "1/1"
        }
    }

    /**
     * 按屏幕尺寸和字号把文本切分成页面
     */
    fun paginateText(text: String): List<String> {
        val pages = ArrayList<String>()
        // On API 30 and later the size comes from the current window bounds; older versions fill
        // the same DisplayMetrics from the deprecated display call.
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            metrics.widthPixels = windowMetrics.bounds.width()
            metrics.heightPixels = windowMetrics.bounds.height()
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        // Reads the round-screen flag from preferences rather than isRoundScreen; onCreate sets
        // that field from the same key, so the two agree.
        val roundScreen = getSharedPreferences("app_settings", MODE_PRIVATE).getBoolean("is_round_screen", false)
        // 2dp is taken off the top and the bottom before counting lines.
        val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
        val availableHeight = metrics.heightPixels - verticalPadding * 2
        // Rectangular pages lose 2dp on each side, while round pages keep the full width because
        // the circle walk below sets their limits.
        val horizontalPaddingDp = if (roundScreen) 0f else 2f
        val availableWidth = metrics.widthPixels -
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPaddingDp, resources.displayMetrics).toInt() * 2
        // Font size in sp, defaulting to 16; the TextView textSize setter takes sp.
        val fontSize = getSharedPreferences("app_settings", MODE_PRIVATE).getInt("font_size", 16)
        // The view is never attached; only its paint, set to the chosen font size, is used to
        // measure the rectangular layout.
        val measureView = TextView(this)
        measureView.textSize = fontSize.toFloat()
        val lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics)
        measureView.setLineSpacing(lineSpacing, 1f)
        measureView.layoutParams = ViewGroup.LayoutParams(availableWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paint = measureView.paint
        val fontMetrics = paint.fontMetrics
        // Line height is the font's ascent to descent plus the 6dp spacing, rounded up; e.g. 400px
        // of height with a 44px line gives 9 lines per page through integer division.
        val linesPerPage = availableHeight / ceil((fontMetrics.descent - fontMetrics.ascent + lineSpacing).toDouble()).toInt()

        if (roundScreen) {
            // All whitespace, newlines included, is stripped, so paragraph breaks do not survive;
            // text that is only whitespace yields no pages at all, not even the trailing blank
            // one.
            val cleaned = Regex("\\s").replace(text, "")
            if (cleaned.isEmpty()) {
                return emptyList()
            }
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            // The round path converts the sp size to pixels itself instead of reusing the
            // measuring view's paint.
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat(), resources.displayMetrics)
            val roundFontMetrics = textPaint.fontMetrics
            // The width of one wide CJK glyph serves as the width of every character, so narrower
            // characters simply leave space unused.
            val charWidth = textPaint.measureText("国")
            // Using 95% of the radius keeps text off the very edge of the screen.
            val usableRadius = radius * 0.95f
            // Rows are stepped by the bare font height, without the line spacing that the
            // rectangular path adds.
            val lineHeight = roundFontMetrics.descent - roundFontMetrics.ascent
            val center = centerY.toFloat()
            val bottom = center + usableRadius
            // 按圆内每行弦长累计一页可容纳的字数
            var charsPerPage = 0
            // Starting at the top of the circle, each row holds 2·sqrt(r²−dy²)/charWidth
            // characters; e.g. with r=200 and charWidth=20 the middle row (dy=0) holds 20, while
            // the top row (dy=−200) holds 0 and is skipped. The sum becomes one fixed capacity
            // shared by every page.
            var y = center - usableRadius
            while (y < bottom) {
                val dy = y - centerY
                var halfChordSquared = usableRadius * usableRadius - dy * dy
                // Rounding near the circle's edge can push the value slightly below zero, and
                // clamping keeps sqrt from returning NaN.
                if (halfChordSquared < 0f) {
                    halfChordSquared = 0f
                }
                val charsInLine = (sqrt(halfChordSquared) * 2f / charWidth).toInt()
                if (charsInLine > 0) {
                    charsPerPage += charsInLine
                }
                y += lineHeight
            }
            // Cuts the cleaned text into consecutive chunks of charsPerPage characters with no
            // line breaks; e.g. 1,000 characters at 380 per page give pages of 380, 380 and 240.
            var start = 0
            while (start < cleaned.length) {
                val end = minOf(start + charsPerPage, cleaned.length)
                pages.add(cleaned.substring(start, end))
                start = end
            }
            // When hasNextChapter is true, one empty page follows the text, so pageList.size
            // counts it and turnToNextPage reaches it before moving to the next chapter.
            if (hasNextChapter()) {
                pages.add("")
            }
        } else {
            val cleaned = Regex("\\s").replace(text, "")
            if (cleaned.isEmpty()) {
                return emptyList()
            }
            // Characters per line is the usable width divided by one glyph width, truncated; e.g.
            // 400px / 20px = 20 characters per line.
            val charsPerLine = (availableWidth / paint.measureText("国")).toInt()
            val lines = ArrayList<String>()
            var start = 0
            // Lines are fixed-length slices of the cleaned text with no regard for word or
            // punctuation boundaries.
            while (start < cleaned.length) {
                val end = minOf(start + charsPerLine, cleaned.length)
                lines.add(cleaned.substring(start, end))
                start = end
            }
            var lineStart = 0
            // Groups linesPerPage lines into each page joined by newlines; e.g. 45 lines at 9 per
            // page make 5 pages, and a last partial group becomes a shorter page.
            while (lineStart < lines.size) {
                val lineEnd = minOf(lineStart + linesPerPage, lines.size)
                pages.add(lines.subList(lineStart, lineEnd).joinToString("\n"))
                lineStart = lineEnd
            }
            // Same trailing blank page as in the round path, added only when another chapter
            // follows.
            if (hasNextChapter()) {
                pages.add("")
            }
        }
        return pages
    }

    /**
     * 预加载当前页前后各 50 页的流式内容
     */
    suspend fun preloadPagesAround(page: Int) {
        // Without a streaming loader nothing is preloaded.
        val loader = localContentLoader ?: return
        // The range is clamped to the book; e.g. page 10 of 200 asks for pages 0 to 60, and page
        // 30 of 60 asks for 0 to 59. If localPageCount is 0, the end becomes −1 and the list is
        // empty.
        val start = maxOf(page - 50, 0)
        val end = minOf(page + 50, localPageCount - 1)
        loader.getPages((start..end).toList())
    }

    /**
     * 保存阅读历史（历史记录进入或本地书籍）
     */
    fun saveReadingHistory(novel: Novel) {
        // Only online-history entries and local books record history; each call runs the block in
        // a new IO-dispatcher scope.
        if (fromOnlineHistory || isLocalBook) {
            CoroutineScope(Dispatchers.IO).launch {
                SaveReadingHistoryBlock(this@ReadingActivity, novel).invoke(this)
            }
        }
    }

    /**
     * 弹出继续阅读确认框
     */
    fun showResumeDialog(progress: ReadingProgress) {
        // Set before the dialog is built, so it records that the prompt was offered whichever
        // button is then pressed.
        resumeShown = true
        val dialog = DialogHelper.showDialog(
            this,
            "继续阅读",
            "检测到您上次阅读到第${progress.currentPage + 1}页（共${progress.totalPages}页），是否继续阅读？",
            "继续阅读",
            "从头开始"
        )
        // The message shows the saved page one-based, while currentPage stays zero-based;
        // continuing stores it in targetRestorePageIndex before loading, so the loader can return
        // to it.
        dialog.findViewById<Button>(R.id.positiveButton)?.setOnClickListener {
            dialog.dismiss()
            targetRestorePageIndex = progress.currentPage
            loadLocalBook(targetRestorePageIndex)
        }
        // Starting over loads the book at page 0 and leaves targetRestorePageIndex as it was.
        dialog.findViewById<Button>(R.id.negativeButton)?.setOnClickListener {
            dialog.dismiss()
            loadLocalBook(0)
        }
    }

    /**
     * 应用页面主题颜色
     */
    fun applyPageTheme() {
        // 设置ViewPager2背景
        viewPager.setBackgroundColor(pageTheme.bgColor)

        // 遍历ViewPager2内部已创建的页面，更新背景和文字颜色
        val innerRecyclerView = viewPager.getChildAt(0)
        // ViewPager2's first child is its internal RecyclerView, and only the holders now attached
        // to it are recolored directly; the notifyDataSetChanged at the end rebinds the rest.
        if (innerRecyclerView is RecyclerView) {
            for (j in 0 until innerRecyclerView.childCount) {
                val holder = innerRecyclerView.getChildViewHolder(innerRecyclerView.getChildAt(j))
                // Recoloring applies only to ItemViewHolder items; round screens update only
                // indexCircle's paint, and rectangular screens only the TextViews that are direct
                // children of itemLayout.
                if (holder is ItemViewHolder) {
                    // 设置整个列表项的背景
                    holder.itemView.setBackgroundColor(pageTheme.bgColor)

                    if (isRoundScreen) {
                        // 圆形屏幕：更新 CircleTextView 自定义控件内容
                        val circleTextView = holder.indexCircle
                        if (circleTextView != null) {
                            // 设置 CircleTextView 的文字颜色
                            circleTextView.paint.color = pageTheme.textColor
                            circleTextView.invalidate() // 强制重绘
                        }
                    } else {
                        // 直屏模式：更新布局中的 TextView
                        val currentLayout = holder.itemLayout
                        if (currentLayout != null) {
                            // 设置文字颜色
                            val childCount = currentLayout.childCount
                            for (k in 0 until childCount) {
                                val child = currentLayout.getChildAt(k)
                                if (child is TextView) {
                                    child.setTextColor(pageTheme.textColor)
                                }
                            }
                        }
                    }
                }
            }
        }

        // 刷新适配器以确保颜色更新
        viewPager.adapter?.notifyDataSetChanged()
    }
    
    /**
     * 检查是否还有下一页或下一章
     */
    fun hasNextChapter(): Boolean {
        // Local book: an empty chapter index counts as having more, otherwise e.g. 5 chapters at
        // index 3 gives true and at index 4 gives false. Online: having no list from history, or a
        // count of 0, answers true so that nextChapter can show a message.
        return if (isLocalBook) {
            if (localChapters.isEmpty()) true else (localChapterIndex < localChapters.size - 1)
        } else {
            // 从历史记录无目录或章节数为 0 时，认为仍有下一章（点击时再提示）
            if (fromHistory && chapterList.isEmpty()) true
            else if (chapterCount == 0) true
            else (chapterListIndex < chapterCount - 1)
        }
    }
    
    /**
     * Zero-based position in localChapters; nextChapter advances it and jumpToBookmark sets it
     * before loading that chapter.
     */
    var localChapterIndex = 0

    /**
     * 打开目录
     */
    private fun openCatalog() {
        // A local book whose chapters are already indexed goes straight to the detail screen;
        // otherwise a loading dialog is shown and loadCatalog runs on the IO dispatcher.
        if (isLocalBook) {
            // 对齐 NovelDetailActivity 的本地目录查看逻辑
            if (localChapters.isNotEmpty()) {
                openLocalBookDetail()
            } else {
                DialogHolder.show(this, "正在加载目录...")
                CoroutineScope(Dispatchers.IO).launch {
                    loadCatalog()
                }
            }
            return
        }
        // The online path needs a novel and passes the chapter list only when there is one;
        // request code 1001 is the one onActivityResult acts on.
        val currentNovel = novel ?: return
        val intent = Intent(this, NovelDetailActivity::class.java)
        intent.putExtra("novel", currentNovel)
        if (chapterList.isNotEmpty()) {
            intent.putExtra("chapters", ArrayList(chapterList))
        }
        intent.putExtra("from_reading", true)
        startActivityForResult(intent, 1001)
    }
    
    /**
     * Called from onCreate and onResume, so crown settings changed elsewhere apply on return.
     */
    private fun loadTurnSettings() {
        // 加载掰表翻页设置
        crownPageTurnEnabled = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getBoolean("crown_page_turn_enabled", false)

        // The stored threshold, defaulting to 100, replaces the field's initial 50 as soon as
        // onCreate runs.
        crownPageTurnThreshold = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getFloat("crown_page_turn_threshold", 100f)
    }
    
    // 掰表翻页阈值（累计位移达到阈值才触发翻页）
    private var crownPageTurnThreshold = 50f

    // 掰表累计值（用于判断何时触发翻页）
    private var crownAccumulated = 0f

    // 统一处理在线阅读功能已移除的提示
    fun showOnlineRemovedToast() {
        // Shared by the online paths that cannot load content.
        Toast.makeText(this, "在线阅读功能已移除", Toast.LENGTH_SHORT).show()
    }

    /**
     * 加载本地书籍，根据文件大小选择加载方式
     */
    fun loadLocalBook(targetPage: Int) {
        val file = File(localFilePath)
        // Integer megabytes truncate, so a 10.9MB file counts as 10 and loads the traditional way,
        // while 11MB streams; a missing file has length 0 and also takes the traditional path.
        val fileSizeMB = file.length() / (1024 * 1024)
        
        // 文件大于10MB使用流式加载，否则使用传统方式
        if (fileSizeMB > 10) {
            // Both branches refuse to start once the activity is destroyed or finishing, the
            // traditional one inside its own method.
            if (destroyed || isFinishing) return
            DialogHolder.show(this, "正在初始化...")
            CoroutineScope(Dispatchers.IO).launch {
                StreamingLoadTask(this@ReadingActivity, targetPage).run()
            }
        } else {
            loadLocalBookTraditional(targetPage)
        }
    }

    /**
     * 传统方式加载本地书籍
     */
    fun loadLocalBookTraditional(targetPage: Int) {
        // The loading dialog is shown on the calling thread before the IO work starts.
        if (destroyed || isFinishing) return
        DialogHolder.show(this, "正在加载书籍...")
        CoroutineScope(Dispatchers.IO).launch {
            loadLocalBookContentTraditional(targetPage)
        }
    }

    /**
     * 加载本地章节
     */
    fun loadLocalChapter(chapterIndex: ChapterIndex, targetPageIndex: Int) {
        // targetPageIndex is passed through to the block, e.g. 0 from nextChapter or a bookmark's
        // page from jumpToBookmark.
        if (destroyed || isFinishing) return
        DialogHolder.show(this, "正在加载章节...")
        CoroutineScope(Dispatchers.IO).launch {
            LoadLocalChapterContentBlock(this@ReadingActivity, chapterIndex, targetPageIndex).invoke(this)
        }
    }

    /**
     * 更新圆形屏幕的信息文本（时间+章节名+页码）
     */
    fun updateInfoText() {
        // Builds one line such as "21:05  Chapter 3  3/120"; the time comes from the default
        // locale's clock when called, and it is only refreshed when something calls this method
        // again.
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        
        // 本地文件和在线阅读都显示章节名称
        val chapterTitle = chapter?.chaptertitle ?: ""
        
        // Streaming mode shows the book page over the book's page count; otherwise it shows the
        // ViewPager2 position over pageList, with "1/1" when there are no pages.
        val pageInfo = if (isStreamingMode && localPageCount > 0) {
            "${localPageIndex + 1}/$localPageCount"
        } else {
            if (pageList.isEmpty()) "1/1" else "${viewPager.currentItem + 1}/${pageList.size}"
        }
        
        infoTextView?.text = "$timeStr  $chapterTitle  $pageInfo"
    }

    /**
     * 跳转到下一章
     */
    fun nextChapter() {
        // For local books only localChapterIndex moves here; the actual content arrives through
        // loadLocalChapter, starting at page 0.
        if (isLocalBook) {
            if (localChapters.isEmpty()) {
                Toast.makeText(this, "本地书籍只有一章", Toast.LENGTH_SHORT).show()
                return
            }
            if (localChapterIndex + 1 < localChapters.size) {
                localChapterIndex += 1
                val localChapter = localChapters[localChapterIndex]
                if (isRoundScreen) {
                    updateInfoText()
                } else {
                    chapterTitleTextView.text = localChapter.title
                }
                loadLocalChapter(localChapter, 0)
            } else {
                Toast.makeText(this, "没有更多章节", Toast.LENGTH_SHORT).show()
            }
        } else {
            // The online branch advances the index, chapter and title but loads no text, and only
            // shows the removed notice.
            if (chapterListIndex + 1 < chapterCount) {
                val next = chapterList[chapterListIndex + 1]
                chapterListIndex += 1
                chapter = next
                if (isRoundScreen) {
                    updateInfoText()
                } else {
                    chapterTitleTextView.text = next.chaptertitle
                }
                showOnlineRemovedToast()
            } else {
                // At the end of the list, a missing chapter list (from history or with count 0)
                // shows the removed notice, while a real list shows that there are no more
                // chapters.
                val noChapterList = (fromHistory || chapterCount == 0) && chapterList.isEmpty()
                if (noChapterList) {
                    Toast.makeText(this, "在线阅读功能已移除", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "没有更多章节", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 跳转到下一页（核心翻页功能）
     * 逻辑：如果已到末尾则加载下一章，否则跳转到下一页
     */
    fun turnToNextPage() {
        // Streaming mode checks localPageIndex against localPageCount but moves the ViewPager2 by
        // one position; the page-change callbacks then update the counters.
        if (isStreamingMode) {
            // 流式加载模式：直接使用ViewPager的页面索引
            if (localPageIndex + 1 < localPageCount) {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            } else {
                // 到最后一页，尝试下一章
                if (!hasNextChapter()) return
                nextChapter()
            }
        } else {
            // 原有的页面列表模式
            val next = viewPager.currentItem + 1
            // E.g. with 10 pages at position 9, next is 10, which is not less than 10, so the
            // chapter change is tried instead.
            if (next < pageList.size) {
                viewPager.setCurrentItem(next, true)
            } else {
                if (!hasNextChapter()) return
                nextChapter()
            }
        }
        // Vibrates after a page move and also after nextChapter, even when that only showed a
        // toast.
        vibrate()
    }

    /**
     * 跳转到上一页（核心翻页功能）
     * 逻辑：如果已到开头则不处理，否则跳转到上一页
     */
    fun previousPage() {
        // Never crosses back into a previous chapter; at the first page nothing moves and there is
        // no vibration.
        if (isStreamingMode) {
            // 流式加载模式：直接使用ViewPager的页面索引
            if (localPageIndex - 1 < 0) {
                return // 已经是第一页
            }
            viewPager.setCurrentItem(viewPager.currentItem - 1, true)
            vibrate()
        } else {
            // 原有的页面列表模式
            val prev = viewPager.currentItem - 1
            if (prev >= 0) {
                viewPager.setCurrentItem(prev, true)
                vibrate()
            }
        }
    }

    /**
     * 跳转到指定书签位置
     * 支持本地书籍和在线书籍的不同跳转逻辑
     */
    fun jumpToBookmark(bookmark: Bookmark) {
        // The message is chosen at call time, so for local books the success toast appears before
        // the chapter has finished loading in the background.
        val message = if (isLocalBook) {
            // 本地书籍跳转
            if (bookmark.chapterIndex < localChapters.size) {
                val targetChapter = localChapters[bookmark.chapterIndex]
                localChapterIndex = bookmark.chapterIndex
                // The bookmark's zero-based page goes to the loader as the restore target, and the
                // toast shows it one-based.
                loadLocalChapter(targetChapter, bookmark.pageIndex)
                "已跳转到：${bookmark.chapterTitle} 第${bookmark.pageIndex + 1}页"
            } else {
                "章节索引无效"
            }
        } else {
            // 在线书籍跳转到当前页面列表中的页码
            if (bookmark.pageIndex < pageList.size) {
                // Online bookmarks only move within the pages already loaded.
                viewPager.setCurrentItem(bookmark.pageIndex, true)
                "已跳转到：第${bookmark.pageIndex + 1}页"
            } else {
                "页码无效"
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * 保存阅读进度到数据库（在IO线程操作）
     * @param isExit 是否为退出保存
     */
    fun saveReadingProgress(currentPage: Int, totalPages: Int, isExit: Boolean) {
        // Without both a novel and a chapter nothing is saved; local books always have the
        // placeholder chapter set in onCreate.
        val novel = this.novel ?: return
        val chapter = this.chapter ?: return
        
        // 总页数无效或页码为负时跳过保存，避免保存错误进度
        if (totalPages <= 0 || currentPage < 0) {
            Log.w("ReadingActivity", "跳过保存: totalPages=$totalPages, currentPage=$currentPage")
            return
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            // The block runs on the IO dispatcher; isExit is true when called from onPause.
            SaveReadingProgressBlock(this@ReadingActivity, novel, chapter, isExit, currentPage, totalPages).invoke(this)
        }
    }

    /**
     * 跳转到本地书籍详情页
     */
    fun openLocalBookDetail() {
        // A placeholder Novel with fixed intro and author text, because a local file carries only
        // its name.
        val novel = Novel(
            name = novelName,
            intro = "本地书籍",
            author = "本地作者",
            icon = null,
            novelid = null
        )

        val intent = Intent(this, NovelDetailActivity::class.java)
        intent.putExtra("novel", novel)
        intent.putExtra("from_reading", true)
        // The local flag and file path let the detail screen list the file's chapters; its result
        // returns through onActivityResult with code 1001.
        intent.putExtra("is_local_book", true)
        intent.putExtra("local_file_path", localFilePath)
        startActivityForResult(intent, 1001)
    }

    /**
     * Starts the auto page turn with the saved interval; the first turn comes after delaySeconds.
     */
    fun startAutoTurning(delaySeconds: Int) {
        // Any running auto-turn is cancelled first, so only one chain is ever pending; the first
        // task fires after delaySeconds × 1000 ms, e.g. 3 gives 3000 ms.
        val interval = getSharedPreferences("app_settings", MODE_PRIVATE).getInt("auto_page_interval", 5)
        cancelAutoTurn()
        autoTurning = true
        autoTurnHandler = Handler(Looper.getMainLooper())
        autoTurnHandler?.postDelayed(ScheduledTask(interval, 3, this), delaySeconds * 1000L)
    }

    /**
     * The reading settings: the bookmark list, page jump, auto page turn, audiobook and theme. They
     * run through ReadingClickListener, the theme through MultiClickListener.
     */
    fun openLocalSettingsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_options_with_button, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "阅读设置"
        val container = dialogView.findViewById<LinearLayout>(R.id.optionsContainer)
        val dialog = Dialog(this)
        // The theme label shows the theme name as it was when the dialog opened.
        val labels = listOf("书签列表", "跳转页码", "自动翻页", "听书", "切换主题（${pageTheme.displayName}）")
        labels.forEachIndexed { index, label ->
            val option = layoutInflater.inflate(R.layout.item_dialog_option, container, false) as Button
            option.text = label
            option.setOnClickListener { view ->
                dialog.dismiss()
                // Options 0 to 3 map through the list to ReadingClickListener codes 0, 3, 5 and 4
                // (e.g. the fourth option, index 3, uses code 4); the theme option delegates to
                // MultiClickListener with the btnBottomToggle view. The dialog is dismissed before
                // the action runs.
                when (index) {
                    in 0..3 -> ReadingClickListener(this, listOf(0, 3, 5, 4)[index]).onClick(view)
                    else -> MultiClickListener(1, this, findViewById(R.id.btnBottomToggle)).onClick(view)
                }
            }
            container.addView(option)
        }
        dialog.setContentView(dialogView)
        dialog.show()
    }

    // 取消自动翻页，清除Handler和相关状态
    fun cancelAutoTurn() {
        // Passing null removes every pending callback and message of the handler; with no handler,
        // only the flag changes.
        autoTurning = false
        autoTurnHandler?.removeCallbacksAndMessages(null)
        autoTurnHandler = null
    }

    /**
     * The pending auto-hide of the status bar, kept so the next show can remove it.
     */
    private var hideStatusBarTask: Runnable? = null

    /**
     * 切换状态栏和按钮栏的显示状态
     */
    fun toggleStatusBar() {
        // 直接通过ID获取控件，不依赖属性
        val statusBarLayout = findViewById<LinearLayout>(R.id.statusBarLayout)
        // Both bars are looked up on each call and always shown or hidden together.
        val buttonContainer = findViewById<HorizontalScrollView>(R.id.buttonContainerScroll)
        
        if (statusBarLayout == null || buttonContainer == null) {
            Log.e("ReadingActivity", "statusBarLayout或buttonContainerScroll为null")
            return
        }
        
        // Hiding is immediate; showing also re-reads audiobook_enabled and starts a 3-second
        // auto-hide.
        if (statusBarLayout.visibility == View.VISIBLE) {
            statusBarLayout.visibility = View.GONE
            buttonContainer.visibility = View.GONE
        } else {
            statusBarLayout.visibility = View.VISIBLE
            buttonContainer.visibility = View.VISIBLE

            // 听书按钮所在容器按设置显示或隐藏
            val audioBtn = findViewById<LinearLayout>(R.id.buttonContainer)
                .findViewById<ImageButton>(R.id.btnAudiobook)
            val audiobookEnabled = getSharedPreferences("app_settings", MODE_PRIVATE)
                .getBoolean("audiobook_enabled", false)
            // The visibility is set on the audiobook button's parent container, not on the button
            // itself.
            audioBtn?.parent?.let { parent ->
                if (parent is View) {
                    parent.visibility = if (audiobookEnabled) View.VISIBLE else View.GONE
                }
            }

            // 3秒后自动隐藏
            // An earlier show's pending hide is dropped first, so it can't cut this one short.
            statusBarLayout.removeCallbacks(hideStatusBarTask)
            // The runnable is kept in the field so the next show can remove it before posting a
            // new one.
            hideStatusBarTask = Runnable {
                statusBarLayout.visibility = View.GONE
                buttonContainer.visibility = View.GONE
            }
            statusBarLayout.postDelayed(hideStatusBarTask, 3000)
        }
    }
    
    /**
     * 触发震动反馈
     */
    private fun vibrate() {
        try {
            // On API 31 and later the system returns a VibratorManager, and earlier versions
            // return a Vibrator, so the cast below depends on the same version check.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 使用新的震动API
                    val vibrationEffect = VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vibratorManager = vibrator as VibratorManager
                        vibratorManager.defaultVibrator.vibrate(vibrationEffect)
                    } else {
                        (vibrator as Vibrator).vibrate(vibrationEffect)
                    }
                } else {
                    // 使用旧的震动API
                    @Suppress("DEPRECATION")
                    (vibrator as Vibrator).vibrate(80L)
                }
            }
        } catch (e: Exception) {
            // Any failure while vibrating is logged and the page turn still counts.
            Log.e("ReadingActivity", "震动反馈失败", e)
        }
    }
    
    /**
     * 处理表冠旋转（掰表翻页）
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        if (!crownPageTurnEnabled) {
            return super.dispatchGenericMotionEvent(ev)
        }

        // Only scroll events add to the total; other generic events go to the normal dispatch.
        if (ev.action == MotionEvent.ACTION_SCROLL) {
            val rawAxisValue = ev.getAxisValue(MotionEvent.AXIS_SCROLL)

            // 经过 ViewConfiguration 缩放原始值
            val viewConfig = ViewConfiguration.get(this)
            // The scroll factor converts axis units to pixels. After negation, a negative axis
            // value adds a positive amount and leads toward the next page, and opposite turns
            // cancel out in the running total.
            val scaleFactor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewConfig.scaledVerticalScrollFactor
            } else {
                ViewConfigurationCompat.getScaledVerticalScrollFactor(viewConfig, this)
            }

            // 最终位移：取负号，累计为正时翻到下一页
            val scrollDelta = -rawAxisValue * scaleFactor

            // 累计位移（保留浮点精度）
            crownAccumulated += scrollDelta

            // 达到阈值才触发翻页
            if (Math.abs(crownAccumulated) >= crownPageTurnThreshold) {
                // E.g. with a factor of 64 and a threshold of 100, two axis readings of −1 reach
                // +128 and turn forward, then the total resets. The event is consumed only when a
                // page turns.
                if (crownAccumulated > 0) {
                    turnToNextPage()
                } else {
                    previousPage()
                }
                crownAccumulated = 0f
                return true
            }
        }

        return super.dispatchGenericMotionEvent(ev)
    }
    
    /**
     * 拦截音量键事件（在View消费事件之前）
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The preference is read on every key event, so the toggle button takes effect at once.
        val volumeKeyEnabled = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getBoolean("volume_key_page_turn_enabled", false)

        if (volumeKeyEnabled) {
            // Both down and up events of the volume keys are consumed, so the system volume does
            // not change; held keys send repeated down events and turn one page per repeat.
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    // 音量+翻上一页
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        previousPage()
                    }
                    return true // 消费事件，阻止其他View处理
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    // 音量-翻下一页
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        turnToNextPage()
                    }
                    return true // 消费事件，阻止其他View处理
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    
    /**
     * 处理目录跳转后的内容加载
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Acts only on results for request 1001 that carry a local path and a chapter index of 0
        // or more; other results are ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            try {
                val isLocal = data.getBooleanExtra("is_local", false)
                val localPath = data.getStringExtra("local_file_path") ?: ""
                val novelNameFromIntent = data.getStringExtra("novelName") ?: ""
                val targetChapterIndex = data.getIntExtra("target_chapter_index", -1)
                
                if (isLocal && localPath.isNotEmpty() && targetChapterIndex >= 0) {
                    // 重新加载本地书籍并支持目录跳转
                    localFilePath = localPath
                    novelName = novelNameFromIntent

                    // The stored path and name are replaced first, and the book is then re-read on
                    // the IO dispatcher, positioned at the chosen chapter.
                    DialogHolder.show(this, "正在加载书籍并识别章节...")
                    CoroutineScope(Dispatchers.IO).launch {
                        loadLocalBookContentWithChaptersAndTarget(targetChapterIndex)
                    }
                }
            } catch (e: Exception) {
                Log.e("ReadingActivity", "处理章节选择结果失败", e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Font scale and orientation are applied before setContentView so the inflated layout uses
        // them.
        super.onCreate(savedInstanceState)
        
        // 应用字体大小和屏幕方向
        applyFontScale()
        applyOrientation()
        
        // 检测圆形屏幕
        isRoundScreen = getSharedPreferences("app_settings", MODE_PRIVATE).getBoolean("is_round_screen", false)
        
        // 根据屏幕类型加载不同的布局
        setContentView(if (isRoundScreen) R.layout.activity_reading_round else R.layout.activity_reading)
        
        // 全屏显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later both system bars are hidden and come back only briefly when
            // swiped; older versions use the immersive-sticky flags.
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.let {
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        
        // 初始化圆形屏幕信息
        if (isRoundScreen) {
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            // The radius comes from the shorter side; centerY uses the full height, so on a
            // non-square screen the circle touches the top and bottom edges only when height is
            // the shorter side.
            val diameter = minOf(screenWidth, screenHeight)
            centerY = screenHeight / 2
            radius = diameter / 2
        }

        if (isRoundScreen) {
            // The side zones are set to a fixed 25% of the screen width each with zero weight,
            // e.g. 113px on a 454px-wide screen; the cast expects their parent to be a
            // LinearLayout.
            val leftBtn = findViewById<View>(R.id.btnPrevPage)
            val rightBtn = findViewById<View>(R.id.btnNextPage)
            if (leftBtn != null && rightBtn != null) {
                val screenWidth = resources.displayMetrics.widthPixels
                val btnSize = (screenWidth * 0.25).toInt()
                (leftBtn.layoutParams as LinearLayout.LayoutParams).apply {
                    width = btnSize
                    weight = 0f
                    leftBtn.layoutParams = this
                }
                (rightBtn.layoutParams as LinearLayout.LayoutParams).apply {
                    width = btnSize
                    weight = 0f
                    rightBtn.layoutParams = this
                }
                // The side zones turn the page.
                leftBtn.setOnClickListener { previousPage() }
                rightBtn.setOnClickListener { turnToNextPage() }
            }
        }

        // 获取传递的数据
        fromHistory = intent.getBooleanExtra("from_history", false)
        // Reading the mode flags first decides which of the three setup branches fills novel,
        // chapter and chapterList.
        isLocalBook = intent.getBooleanExtra("is_local", false)
        
        if (isLocalBook) {
            // 本地书籍处理逻辑
            localFilePath = intent.getStringExtra("local_file_path") ?: ""
            novelName = intent.getStringExtra("novelName") ?: ""
            
            // 检查是否有targetChapterIndex参数（从目录选择章节）
            val targetChapterIndex = intent.getIntExtra("target_chapter_index", -1)
            
            // Local books get a placeholder Novel so that the checks for a novel later in onCreate
            // and in saveReadingProgress pass.
            novel = Novel(
                name = novelName,
                intro = "",
                author = "",
                icon = null,
                novelid = null
            )
            
            // 如果有targetChapterIndex，直接加载到指定章节
            if (targetChapterIndex >= 0) {
                // A chosen chapter starts loading here at once, before the rest of setup runs.
                DialogHolder.show(this, "正在加载书籍并识别章节...")
                CoroutineScope(Dispatchers.IO).launch {
                    loadLocalBookContentWithChaptersAndTarget(targetChapterIndex)
                }
            }
            
            // A single placeholder chapter and an empty online list, because local chapters live
            // in localChapters.
            chapter = Chapter(0, "全书")
            chapterList = emptyList()
            
        } else if (fromHistory) {
            // 从历史记录进入的处理逻辑
            novelId = intent.getStringExtra("novelId") ?: ""
            chapterId = intent.getStringExtra("chapterId") ?: ""
            novelName = intent.getStringExtra("novelName") ?: ""
            chapterTitle = intent.getStringExtra("chapterTitle") ?: ""
            
            // A non-numeric novelId leaves novelid null, and a non-numeric chapterId becomes
            // chapter 0.
            novel = Novel(
                name = novelName,
                intro = "",
                author = "",
                icon = null,
                novelid = novelId.toIntOrNull()
            )
            chapter = Chapter(chapterId.toIntOrNull() ?: 0, chapterTitle)
            chapterList = emptyList()  // 从历史进入时没有章节列表
            fromOnlineHistory = true  // 标记从在线历史进入
        } else {
            // 正常流程的处理逻辑
            novel = intent.getSerializableExtra("novel") as? Novel
            // Missing or mistyped extras become null or an empty list; a null chapter ends the
            // activity at the bottom of onCreate.
            chapter = intent.getSerializableExtra("chapter") as? Chapter
            @Suppress("UNCHECKED_CAST")
            chapterList = intent.getSerializableExtra("chapters") as? List<Chapter> ?: emptyList()
            
            // 检查是否在书架中
            val novelId = novel?.novelid?.toString()
            // The bookshelf check runs only when the novel has an id.
            if (!novelId.isNullOrEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    checkIfInBookshelf(novelId)
                }
            }
        }
        
        // 初始化UI组件（根据屏幕类型）
        if (isRoundScreen) {
            // On round screens the single info line replaces the separate clock, title and page
            // views.
            infoTextView = findViewById(R.id.infoTextView)
            infoTextView?.isSelected = true
            infoTextView?.requestFocus()
            updateInfoText()
        } else {
            chapterTitleTextView = findViewById(R.id.chapterTitleTextView)
            timeTextView = findViewById(R.id.timeTextView)
            pageTitleTextView = findViewById(R.id.pageTitleTextView)
            pageTitleTextView.text = "1/1"

            // 使用ClockTextUpdater更新时间
            timeUpdater = ClockTextUpdater(timeTextView, 5000L)
            // The clock view is filled at once, and the updater is given a 5000 ms period.
            timeUpdater.updateTime()
        }
        // Must be found before applyPageTheme, the AudiobookManager suppliers and the page
        // callbacks use it.
        viewPager = findViewById(R.id.viewPager)

        // 按钮控制区引用
        val statusBarLayout = findViewById<LinearLayout>(R.id.statusBarLayout)
        val buttonContainerScroll = findViewById<HorizontalScrollView>(R.id.buttonContainerScroll)
        val buttonContainer = findViewById<LinearLayout>(R.id.buttonContainer)
        // btnReturn and btnBookmark are called without null checks, so both layouts are expected
        // to contain them.
        val btnReturn = buttonContainer.findViewById<ImageButton>(R.id.btnReturn)
        val btnVolumeToggle = buttonContainer.findViewById<ImageButton>(R.id.btnVolumeToggle)
        val btnBookmark = buttonContainer.findViewById<ImageButton>(R.id.btnBookmark)
        val btnCatalog = buttonContainer.findViewById<ImageButton>(R.id.btnCatalog)
        val btnAudiobook = buttonContainer.findViewById<ImageButton>(R.id.btnAudiobook)
        val btnSettings = buttonContainer.findViewById<ImageButton>(R.id.btnSettings)
        val btnTheme = buttonContainer.findViewById<ImageButton>(R.id.btnTheme)
        val themeName = buttonContainer.findViewById<TextView>(R.id.btnBottomToggle)

        // 设置按钮的点击事件
        statusBarLayout.setOnClickListener { toggleStatusBar() }
        btnReturn.setOnClickListener { finish() }
        // Bookmark handling goes through ReadingClickListener with code 1.
        btnBookmark.setOnClickListener(ReadingClickListener(this, 1))
        btnAudiobook.setOnClickListener { audiobookController?.show() }
        btnSettings.setOnClickListener {
            openLocalSettingsDialog()
        }
        btnTheme?.setOnClickListener {
            // 切换到下一个页面主题
            val themes = SharedPreferencesUtils.PageTheme.values()
            // Cycles through the themes in declaration order and wraps around, e.g. with 3 themes
            // ordinal 2 returns to 0; the stored key is the theme's value, which onCreate matches
            // on the next launch.
            pageTheme = themes[(pageTheme.ordinal + 1) % themes.size]
            getSharedPreferences("app_settings", MODE_PRIVATE).edit()
                .putInt("page_theme", pageTheme.value).apply()
            applyPageTheme()
            themeName?.text = pageTheme.displayName
        }
        btnVolumeToggle?.setOnClickListener {
            // 切换音量键翻页
            val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
            // Flips the preference that dispatchKeyEvent reads on every key press.
            val enabled = !prefs.getBoolean("volume_key_page_turn_enabled", false)
            prefs.edit().putBoolean("volume_key_page_turn_enabled", enabled).apply()
        }
        btnCatalog?.setOnClickListener { openCatalog() }
        
        // 初始化听书控制面板
        val rootContent = findViewById<ViewGroup>(android.R.id.content)
        // The overlay is added to the root content view, so it sits above the reading layout.
        val controls = layoutInflater.inflate(R.layout.audiobook_controls_overlay, null)
        audiobookControls = controls
        rootContent.addView(controls)
        
        // The text supplier returns the page at the current ViewPager2 position, or an empty
        // string when pageList has no entry there; the other suppliers are ReadingStateSupplier
        // results cast to the shown types, and page jumps go through an animated setCurrentItem.
        val manager = AudiobookManager(
            this,
            { pageList.getOrNull(viewPager.currentItem) ?: "" },
            { ReadingStateSupplier(this, 1)() as Pair<Int, Int> },
            { viewPager.setCurrentItem(it, true) },
            { ReadingStateSupplier(this, 4)() as Boolean },
            { ReadingStateSupplier(this, 5)() as Boolean }
        )
        audiobookController = manager
        manager.controlsView = controls

        // 绑定听书面板控件
        val overlayId = resources.getIdentifier("audiobookOverlay", "id", packageName)
        val playPauseId = resources.getIdentifier("btnPlayPause", "id", packageName)
        val prevPageId = resources.getIdentifier("btnPrevPage", "id", packageName)
        val nextPageId = resources.getIdentifier("btnNextPage", "id", packageName)
        val closeId = resources.getIdentifier("btnCloseAudiobook", "id", packageName)
        val volumeUpId = resources.getIdentifier("btnVolumeUp", "id", packageName)
        val volumeDownId = resources.getIdentifier("btnVolumeDown", "id", packageName)
        val volumeValueViewId = resources.getIdentifier("volumeValue", "id", packageName)
        val loadingIndicatorId = resources.getIdentifier("loadingIndicator", "id", packageName)
        manager.overlayView = controls.findViewById(overlayId)
        manager.playButton = controls.findViewById<ImageButton>(playPauseId)
        manager.previousButton = controls.findViewById<ImageButton>(prevPageId)
        manager.nextButton = controls.findViewById<ImageButton>(nextPageId)
        manager.closeButton = controls.findViewById<ImageButton>(closeId)
        manager.volumeUpButton = controls.findViewById<TextView>(volumeUpId)
        manager.volumeDownButton = controls.findViewById<TextView>(volumeDownId)
        manager.volumeView = controls.findViewById<TextView>(volumeValueViewId)
        manager.loadingIndicator = controls.findViewById<ProgressBar>(loadingIndicatorId)
        
        // 应用缩放到听书控件
        val screenWidth = resources.displayMetrics.widthPixels
        val baseWidth = 384f // 基准宽度
        // The base scale is the screen width over 384; e.g. 454px gives about 1.18, clamped to
        // 1.1, and with ui_scale 120 the final factor is 1.32, within the 0.7 to 1.5 bounds.
        val baseScale = screenWidth / baseWidth
        
        // 获取全局缩放系数（100 为基准）
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val scalePercent = prefs.getInt("ui_scale", 100)
        val globalScaleFactor = scalePercent / 100f
        
        // 计算最终缩放系数（基准缩放 × 全局缩放）
        val scaleFactor = (baseScale.coerceIn(0.9f, 1.1f) * globalScaleFactor).coerceIn(0.7f, 1.5f)
        
        // 缩放内容区域
        val contentLayoutId = resources.getIdentifier("contentLayout", "id", packageName)
        // Paddings, the title height and margins go through dpToPx, so they scale with density as
        // well as with scaleFactor.
        manager.controlsView?.findViewById<View>(contentLayoutId)?.let { contentLayout ->
            val paddingPx = manager.dpToPx(scaleFactor * 16f)
            contentLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }
        
        // 缩放标题栏
        val titleBarLayoutId = resources.getIdentifier("titleBarLayout", "id", packageName)
        manager.controlsView?.findViewById<View>(titleBarLayoutId)?.let { titleBar ->
            val titleBarHeight = manager.dpToPx(56f * scaleFactor)   // 头部高度
            titleBar.layoutParams.height = titleBarHeight
            titleBar.requestLayout()
            val titleBarPadding = manager.dpToPx(scaleFactor * 16f)  // 头部左右内边距
            titleBar.setPadding(titleBarPadding, manager.dpToPx(0f), titleBarPadding, manager.dpToPx(0f))
        }
        
        // 缩放按钮区域（上一页、播放/暂停、关闭）
        val volumeTextSize = 20f * scaleFactor
        // The volume text size value, 20 × scaleFactor, is also reused as the spacing after the
        // previous and play buttons.
        val buttonSpacing = manager.dpToPx(volumeTextSize)
        manager.previousButton?.let { btn ->
            AudiobookManager.setMargins(btn, 0, buttonSpacing, 0)
        }
        manager.playButton?.let { btn ->
            AudiobookManager.setMargins(btn, 0, buttonSpacing, 0)
        }
        manager.closeButton?.let { btn ->
            AudiobookManager.setMargins(btn, 0, 0, 0)
        }
        
        // 缩放音量按钮间距
        val volumeSpacing = manager.dpToPx(12f * scaleFactor)
        manager.volumeDownButton?.let { btn ->
            AudiobookManager.setMargins(btn, 0, volumeSpacing, 0)
        }
        manager.volumeUpButton?.let { btn ->
            AudiobookManager.setMargins(btn, volumeSpacing, 0, 0)
        }
        
        // 播放控制区下边距
        val volumeBottomMargin = manager.dpToPx(16f * scaleFactor)
        val playControlsLayoutId = resources.getIdentifier("playControlsLayout", "id", packageName)
        manager.controlsView?.findViewById<View>(playControlsLayoutId)?.let { volumeSection ->
            AudiobookManager.setMargins(volumeSection, 0, 0, volumeBottomMargin)
        }
        
        // 播放控制按钮尺寸
        manager.playButton?.let { btn ->
            val size = (80 * scaleFactor).toInt()
            // The button sizes are plain pixel counts (80, 60, 40 and 48 × scaleFactor) and do not
            // go through dpToPx, unlike the margins above.
            btn.layoutParams.width = size
            btn.layoutParams.height = size
            btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
            btn.requestLayout()
        }
        manager.previousButton?.let { btn ->
            val size = (60 * scaleFactor).toInt()
            btn.layoutParams.width = size
            btn.layoutParams.height = size
            btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
            btn.requestLayout()
        }
        manager.nextButton?.let { btn ->
            val size = (60 * scaleFactor).toInt()
            btn.layoutParams.width = size
            btn.layoutParams.height = size
            btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
            btn.requestLayout()
        }
        manager.closeButton?.let { btn ->
            val size = (40 * scaleFactor).toInt()
            btn.layoutParams.width = size
            btn.layoutParams.height = size
            btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
            btn.requestLayout()
        }
        
        // 音量按钮尺寸
        manager.volumeUpButton?.let { btn ->
            val size = (48 * scaleFactor).toInt()
            btn.layoutParams.width = size
            btn.layoutParams.height = size
            btn.requestLayout()
        }
        manager.volumeDownButton?.let { btn ->
            val size = (48 * scaleFactor).toInt()
            btn.layoutParams.width = size
            btn.layoutParams.height = size
            btn.requestLayout()
        }
        
        // 缩放音量值显示文字大小
        val volumeValueId = resources.getIdentifier("volumeValue", "id", packageName)
        // The scaled value is a TextView text size, which is in sp.
        manager.controlsView?.findViewById<TextView>(volumeValueId)?.let { volumeText ->
            volumeText.textSize = volumeTextSize
        }
        
        // 音量值显示宽度
        if (manager.volumeUpButton != null) {
            // The value label gets a fixed width only when the volume-up button exists.
            val labelMinWidth = manager.dpToPx(scaleFactor * 60f)
            manager.volumeView?.let { volumeValue ->
                volumeValue.layoutParams.width = labelMinWidth
                volumeValue.requestLayout()
            }
        }
        
        // 设置点击事件
        manager.playButton?.setOnClickListener {
            manager.playPause()
        }
        
        manager.previousButton?.setOnClickListener {
            manager.prev()
        }
        
        manager.nextButton?.setOnClickListener {
            manager.next()
        }
        
        manager.closeButton?.setOnClickListener {
            manager.close()
        }
        
        manager.overlayView?.setOnClickListener {
            manager.hide()
        }
        
        manager.volumeUpButton?.setOnClickListener {
            manager.volumeUp()
        }
        
        manager.volumeDownButton?.setOnClickListener {
            manager.volumeDown()
        }
        
        // 初始化音量信息
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        manager.audioManager = audioManager
        // Maximum and current volume come from the music stream; the 7 fallback applies only if no
        // AudioManager was set.
        manager.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        manager.volume = manager.audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 7
        manager.updateVolumeDisplay()
        
        // 注册广播接收器
        val filter = IntentFilter()
        // A single receiver handles the page-done broadcast and the playback actions.
        filter.addAction("com.dornenor.novel.AUDIOBOOK_PAGE_DONE")
        // The notification's buttons, passed on by AudiobookService.
        filter.addAction("com.dornenor.novel.AUDIOBOOK_PLAY")
        filter.addAction("com.dornenor.novel.AUDIOBOOK_PAUSE")
        filter.addAction("com.dornenor.novel.AUDIOBOOK_NEXT_PAGE")
        filter.addAction("com.dornenor.novel.AUDIOBOOK_PREV_PAGE")
        val pageDoneReceiver = manager.pageDoneReceiver
        // On API 33 and later the not-exported flag is passed; API 26 to 32 try the same call and
        // fall back to the plain registration if it throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pageDoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                registerReceiver(pageDoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } catch (_: Exception) {
                registerReceiver(pageDoneReceiver, filter)
            }
        } else {
            registerReceiver(pageDoneReceiver, filter)
        }
        
        // 加载掰表翻页设置
        loadTurnSettings()
        
        // 加载页面主题
        val themeValue = prefs.getInt("page_theme", 0)
        // An unknown stored value falls back to DARK_BLACK; the theme is applied after the
        // ViewPager2 exists, but before any page is loaded.
        pageTheme = SharedPreferencesUtils.PageTheme.values().find { it.value == themeValue } 
            ?: SharedPreferencesUtils.PageTheme.DARK_BLACK
        applyPageTheme()
        
        // 更新主题按钮文本
        val themeText = findViewById<TextView>(R.id.btnBottomToggle)
        themeText?.text = pageTheme.displayName
        
        // 设置主题按钮文本颜色为白色，突出显示
        themeText?.setTextColor(Color.WHITE)
        
        // 计算初始章节位置
        chapter?.let { ch ->
            // 按章节列表定位
            val index = chapterList.indexOfFirst { it.chapterid == ch.chapterid }
            // A chapter not found in the list, or an empty list from history or a local book,
            // yields index 0, and chapterCount copies the list size.
            chapterListIndex = if (index == -1) 0 else index
            chapterCount = chapterList.size
        }
        
        // 设置 ViewPager2 页面回调，用于更新页码显示
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // The total follows the mode: localPageCount when streaming, otherwise pageList.size.
            override fun onPageSelected(position: Int) {
                updatePageTitle(position, if (isStreamingMode) localPageCount else pageList.size)
            }
        })
        // Each page change of a chapter saves the reading progress.
        viewPager.registerOnPageChangeCallback(ReadingPageCallback(this, 1))
        
        // 检查是否需要直接打开目录
        val autoExpandCatalog = intent.getBooleanExtra("go_to_catalog", false)
        // Opened once the screen is laid out and the intent's book is read.
        if (autoExpandCatalog) {
            // Returning here skips the progress check and the initial load.
            openCatalog()
            return
        }

        // 启动阅读，判断本地/在线两种场景
        val currentChapter = chapter
        // Local books always reach the progress check, because onCreate gave them a Novel; an
        // online chapter with a novel checks progress, and a chapter without one only gets the
        // removed notice.
        if (currentChapter != null) {
            if (isLocalBook) {
                // 有书籍信息时先检查阅读进度，否则直接加载
                if (novel != null) {
                    // The block runs on the IO dispatcher, and onCreate returns right after
                    // launching it.
                    CoroutineScope(Dispatchers.IO).launch { CheckLocalBookProgressBlock(this@ReadingActivity).execute() }
                    return
                }
                // 使用 loadLocalBook 自动选择流式或传统加载
                loadLocalBook(0)
            } else {
                val currentNovel = novel
                if (currentNovel != null) {
                    // 检查是否从历史进入
                    val fromHistory = intent.getBooleanExtra("from_history", false)
                    // from_history is read again from the intent here, giving the same value as
                    // the fromHistory field.
                    CoroutineScope(Dispatchers.IO).launch { CheckReadingProgressBlock(this@ReadingActivity, fromHistory, currentNovel, currentChapter).execute() }
                    return
                }
                showOnlineRemovedToast()
            }
        } else {
            // Without a chapter the activity shows a message and closes.
            Toast.makeText(this, "章节信息加载失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Set right after the superclass call so that later load requests are refused.
        destroyed = true

        // 停止时间更新
        if (!isRoundScreen) {
            // Mirrors onPause: stops the rectangular clock, or drops the round-screen handler.
            timeUpdater.scheduled = false
            timeUpdater.handler.removeCallbacks(timeUpdater.tickRunnable)
        } else {
            rotaryHandler?.removeCallbacksAndMessages(null)
            rotaryHandler = null
        }

        // 取消自动翻页
        cancelAutoTurn()

        // 停止音频播放
        audiobookController?.stop()
        
        // 清理听书控制器
        audiobookController?.let {
            // 取消注册广播接收器
            try {
                // Unregistering throws if the receiver is not registered, which is caught and
                // ignored.
                it.context.unregisterReceiver(it.pageDoneReceiver)
            } catch (e: Exception) {
                // 可能已经被注销
            }
            
            // 清理资源
            it.stop()
            // The speech engine is shut down and the manager's flags cleared after playback stops.
            it.tts?.shutdown()
            it.tts = null
            it.ready = false
            it.playing = false
        }

        // 在Activity销毁前关闭弹窗，防止窗口泄漏
        try {
            // The shared dialog reference is cleared whether or not dismissing succeeded.
            DialogHolder.dialogRef?.get()?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 清理弱引用
            DialogHolder.dialogRef = null
        }

        // The streaming loader is closed last, after playback and dialogs are torn down.
        localContentLoader?.close()
        localContentLoader = null
    }

    override fun onPause() {
        super.onPause()
        // 停止时间更新
        if (!isRoundScreen) {
            // Clock ticks stop while paused; onResume starts them again.
            timeUpdater.scheduled = false
            timeUpdater.handler.removeCallbacks(timeUpdater.tickRunnable)
        } else {
            rotaryHandler?.removeCallbacksAndMessages(null)
            rotaryHandler = null
        }

        // 自动保存进度（如果用户开启了该功能）
        if (ProgressSettings.isAutoSaveEnabled(this)) {
            // The streaming path is chosen when a loader exists rather than by isStreamingMode;
            // e.g. pausing on book page 41 of 900 saves 41 and 900, and saveReadingProgress skips
            // totals of 0.
            if (isLocalBook && localContentLoader != null) {
                // 流式加载使用流式页码
                saveReadingProgress(localPageIndex, localPageCount, true)
            } else {
                saveReadingProgress(viewPager.currentItem, pageList.size, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        
        // Rectangular screens restart the clock; round screens post a single refresh of the info
        // line.
        if (!isRoundScreen) {
            // 启动时间更新
            timeUpdater.updateTime()
        } else {
            // 圆形屏幕刷新信息文本
            rotaryHandler = Handler(Looper.getMainLooper()).apply {
                // Only this one update is posted, and the handler is kept so that onPause can
                // clear it.
                post { updateInfoText() }
            }
        }
        
        // 重新加载掰表翻页设置（用户可能在设置页面修改了）
        loadTurnSettings()
    }

    companion object {
        /**
         * Initial value of chapterListIndex before onCreate locates the chapter.
         */
        const val DEFAULT_INDEX = 0
    }
}
