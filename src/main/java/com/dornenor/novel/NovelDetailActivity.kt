/*
 * Shows one novel's details and its chapter list, and loads those chapters from a local text file.
 * onCreate reads the intent extras, fills the info views, and either hides the info block or moves
 * it into the chapter list as its header row. Chapter indexes are parsed on an IO coroutine and
 * handed to the adapter on the main thread. A second IO query then finds the last-read chapter and
 * scrolls to its row. A clock in the toolbar is started here and stopped in onDestroy.
 */
package com.dornenor.novel

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dornenor.novel.adapter.ChapterAdapter
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.model.Chapter
import com.dornenor.novel.model.Novel
import com.dornenor.novel.utils.ChapterRecognition
import com.dornenor.novel.utils.ClockTextUpdater
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.DialogHolder

class NovelDetailActivity : SwipeBackActivity() {
    companion object {
        const val NO_FLAG: Int = 0
    }

    private lateinit var novelCoverImageView: ImageView
    private lateinit var novelTitleTextView: TextView
    private lateinit var novelAuthorTextView: TextView
    private lateinit var novelIntroTextView: TextView
    private lateinit var novelInfoLayout: LinearLayout
    lateinit var chapterListRecyclerView: RecyclerView
    lateinit var chapterAdapter: ChapterAdapter
    private lateinit var novelTitleInToolbar: TextView
    lateinit var statusBarLayout: LinearLayout
    private lateinit var timeTextView: TextView
    private lateinit var timeUpdater: ClockTextUpdater
    /**
     * Read with a safe cast, so a missing or differently typed "novel" extra leaves this null and
     * the title, author, intro and cover are never filled.
     */
    var novel: Novel? = null
    private var fromReading: Boolean = false
    val scrollThreshold = 3
    // 抽取出的信息布局（非来自阅读页时作为章节列表的 header 使用）
    private var detachedInfoLayout: LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Font scale and orientation are applied before setContentView, so the layout is inflated
        // with them already in effect.
        applyFontScale()
        applyOrientation()
        setContentView(R.layout.activity_novel_detail)
        novel = intent.getSerializableExtra("novel") as? Novel
        // 获取是否来自阅读页的标志
        fromReading = intent.getBooleanExtra("from_reading", false)
        // 初始化视图
        novelTitleInToolbar = findViewById(R.id.novelTitleInToolbar)
        timeTextView = findViewById(R.id.timeTextView)
        statusBarLayout = findViewById(R.id.toolBarLayout)



        novelCoverImageView = findViewById(R.id.novelCoverImageView)
        novelTitleTextView = findViewById(R.id.novelTitleTextView)
        novelAuthorTextView = findViewById(R.id.novelAuthorTextView)
        novelIntroTextView = findViewById(R.id.novelIntroTextView)
        novelInfoLayout = findViewById(R.id.novelInfoLayout)

        // The list is only assigned further down, but a click can only arrive after onCreate
        // returns, so the lateinit field is set by then.
        statusBarLayout.setOnClickListener {
            chapterListRecyclerView.scrollToPosition(0)
        }
        // The updater is given the clock view and a 1000 ms interval; updateTime is called once
        // here so the view shows a time at once, and onDestroy cancels its pending tick.
        timeUpdater = ClockTextUpdater(timeTextView, 1000L)
        timeUpdater.updateTime()

        // 显示书籍信息
        novel?.let {
            novelTitleTextView.text = it.name
            novelTitleInToolbar.text = it.name
            novelAuthorTextView.text = "作者: ${it.author}"
            novelIntroTextView.text = it.intro

            // 启用跑马灯效果
            novelTitleTextView.isSelected = true
            novelTitleInToolbar.isSelected = true

            // 加载封面图片
            if (!it.icon.isNullOrBlank()) {
                Glide.with(this)
                    .load(it.icon)
                    .placeholder(R.drawable.icon)
                    .error(R.drawable.icon)
                    .into(novelCoverImageView)
            }

        }

        // 如果来自阅读页，隐藏信息布局
        if (fromReading) {
            // From the reading page the info block stays in the layout but takes no space, and it
            // is not used as a header below.
            novelInfoLayout.visibility = View.GONE
        }

        // 分离 novelInfoLayout，以便作为 RecyclerView 的 header 使用
        detachedInfoLayout = if (!fromReading) {
            // A View can have only one parent, so it must leave its layout before the adapter can
            // add it as a header row; without this, adding it to the list would throw an
            // IllegalStateException.
            val parent = novelInfoLayout.parent as? ViewGroup
            parent?.removeView(novelInfoLayout)
            novelInfoLayout
        } else null

        // 初始化章节列表
        chapterListRecyclerView = findViewById(R.id.chapterList)
        chapterListRecyclerView.layoutManager = LinearLayoutManager(this)
        // A mutable flag shared with the scroll listener, which can change it across scroll
        // events; it starts as true, meaning the toolbar is shown.
        val isToolbarVisibleRef = Ref.BooleanRef()
        isToolbarVisibleRef.element = true
        chapterListRecyclerView.addOnScrollListener(DetailScrollListener(this, isToolbarVisibleRef))
        // Tapping the title asks for a chapter number to jump to.
        novelTitleInToolbar.setOnClickListener(NovelDetailClickListener(this, 1))
        findViewById<TextView>(R.id.shelf).setOnClickListener {
            finish()
        }
        // 本地小说模式：加载本地文件的章节
        val localFilePath = intent.getStringExtra("local_file_path")
        
        // The click handler gets the same path, which may be null here.
        val chapterPickHandler = ChapterPickHandler(this, localFilePath)

        // 初始化适配器，传入 headerView
        chapterAdapter = ChapterAdapter(
            this,
            emptyList(),
            headerView = detachedInfoLayout,
            onChapterClick = chapterPickHandler
        )

        // With no item animator, replacing the chapter list applies without change animations.
        chapterListRecyclerView.itemAnimator = null

        chapterListRecyclerView.adapter = chapterAdapter
        chapterListRecyclerView.setHasFixedSize(true)
        // A null or empty path only shows a toast, and the list keeps just its header row, if it
        // has one.
        if (!localFilePath.isNullOrEmpty()) {
            // 显示加载提示
            DialogHolder.show(this, "加载章节列表...")
            
            // 在IO线程中解析本地文件的章节
            CoroutineScope(Dispatchers.IO).launch {
                // Any exception from parsing or mapping lands in the catch below, which dismisses
                // the dialog and reports the error on the main thread.
                try {
                    // 使用ChapterRecognition扫描本地文件并提取章节索引
                    val indexes = ChapterRecognition.loadChapterIndexes(localFilePath)
                    // 将章节索引转换为Chapter对象
                    val standardChapters = indexes.map { index ->
                        Chapter(
                            chapterid = index.id,
                            chaptertitle = index.title
                        )
                    }
                    
                    // 切换到主线程更新UI
                    withContext(Dispatchers.Main) {
                        // 强制关闭加载提示
                        try {
                            // The dialog is held through a weak reference, so it may already be
                            // gone; the finally block clears the reference whether dismissing
                            // works or fails.
                            val dialog = DialogHolder.dialogRef?.get()
                            if (dialog != null && dialog.isShowing) {
                                dialog.dismiss()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            DialogHolder.dialogRef = null
                        }
                        
                        // 更新适配器数据
                        chapterAdapter.chapters = standardChapters
                        // The book id is the path's hash code as a string, so the same path always
                        // gives the same id; the progress query below builds it the same way. A
                        // negative hash gives an id starting with "-".
                        chapterAdapter.novelId = localFilePath.hashCode().toString()
                        chapterAdapter.loadReadChapters()
                        
                            // 恢复上次阅读位置：从数据库查询上次阅读章节并滚动到对应位置
                            if (localFilePath.isNotEmpty()) {
                                // The progress lookup runs on its own IO coroutine, so the chapter
                                // list is shown before the database answers.
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        val db = AppDatabase.getInstance(this@NovelDetailActivity)

                                        val novelId = localFilePath.hashCode().toString()

                                        val progress = db.readingProgressDao().getLatestProgress(novelId)
                                        if (progress != null) {
                                            val lastChapterId = progress.chapterId

                                            // 在 standardChapters 中找到对应的索引
                                            val position = standardChapters.indexOfFirst { it.chapterid == lastChapterId }
                                            if (position >= 0) {
                                                // 在主线程滚动
                                                withContext(Dispatchers.Main) {
                                                    // The scroll waits 300 ms after the list was filled.
                                                    // With a header and 50 chapters, itemCount is 51, so
                                                    // index 10 scrolls to row 11; without a header the
                                                    // offset is 0.
                                                    chapterListRecyclerView.postDelayed({
                                                        // The chapter's index in standardChapters is shifted
                                                        // by the header row when the list has one.
                                                        chapterListRecyclerView.scrollToPosition(position + chapterAdapter.itemCount - standardChapters.size)
                                                    }, 300L)
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                    }
                    
                } catch (e: Exception) {
                    // 切换到主线程显示错误
                    withContext(Dispatchers.Main) {
                        // 强制关闭加载提示
                        try {
                            val dialog = DialogHolder.dialogRef?.get()
                            if (dialog != null && dialog.isShowing) {
                                dialog.dismiss()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        } finally {
                            DialogHolder.dialogRef = null
                        }
                        
                        // The toast shows the exception's message, which may read "null" when the
                        // exception carries none; the full trace goes to the log.
                        Toast.makeText(this@NovelDetailActivity, "加载章节失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        android.util.Log.e("NovelDetailActivity", "加载本地书籍章节失败", e)
                    }
                }
            }
        } else {
            Toast.makeText(this, "文件路径无效", Toast.LENGTH_SHORT).show()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag and removing the pending tick keeps the updater from posting again
        // after the activity is gone.
        timeUpdater.scheduled = false
        timeUpdater.handler.removeCallbacks(timeUpdater.tickRunnable)
    }

}
