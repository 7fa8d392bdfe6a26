/*
 * Robolectric tests of start-up: the onboarding screen's size controls and confirm dialog, the
 * main screen a later launch opens, the left-edge swipe back, and the crash handler App installs.
 * Each test writes SharedPreferences before building its activity, because the activities read
 * them while being created. Time is driven by idling the main looper, which runs posted and
 * delayed view work; where that alone does not finish the work, a test also sleeps in real time.
 * The shared database is closed and released after every test.
 */
package com.dornenor.novel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.fragment.BookshelfFragment
import com.dornenor.novel.fragment.SettingsFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Clicks the view with the given id repeatedly; the id must be in the activity's layout.
     */
    private fun click(a: android.app.Activity, id: Int, times: Int = 1) = repeat(times) { a.findViewById<View>(id).performClick() }

    @After
    fun closeDb() {
        // The database is one shared instance, so it is closed first and then released with
        // destroyInstance, in that order, after each test.
        AppDatabase.getInstance(app).close()
        AppDatabase.destroyInstance()
    }

    @Test
    fun onboardingSettingsAndConfirm() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val font = a.findViewById<TextView>(R.id.fontSizeValue)
        val scale = a.findViewById<TextView>(R.id.uiScaleValue)
        val preview = a.findViewById<TextView>(R.id.previewText)
        // Twenty presses land on 32 and thirty presses down land on 10, so these bounds cap the
        // font size however many clicks are made.
        click(a, R.id.btnFontSizeIncrease, 20)
        assertEquals("32", font.text.toString())
        assertEquals(32, prefs("app_settings").getInt("font_size", 0))
        click(a, R.id.btnFontSizeDecrease, 30)
        assertEquals("10", font.text.toString())
        // The preview's size is in sp: at 10 it measures 10 times scaledDensity pixels.
        assertEquals(10f * a.resources.displayMetrics.scaledDensity, preview.textSize, 0.01f)
        // Three presses show 115%, and the preview scales by the same factor, scaleX 1.15.
        click(a, R.id.btnUiScaleIncrease, 3)
        assertEquals("115%", scale.text.toString())
        assertEquals(1.15f, preview.scaleX, 0.001f)
        // The scale stops at 150% going up and at 10% going down; the stored value is the whole
        // percent, here 10.
        click(a, R.id.btnUiScaleIncrease, 10)
        assertEquals("150%", scale.text.toString())
        click(a, R.id.btnUiScaleDecrease, 40)
        assertEquals("10%", scale.text.toString())
        assertEquals(10, prefs("app_settings").getInt("ui_scale", 0))

        // Clicking the row, not only the switch, turns round-screen mode on, stores it and shows a
        // toast.
        click(a, R.id.roundScreenRow)
        assertTrue(a.findViewById<SwitchCompat>(R.id.roundScreenSwitch).isChecked)
        assertTrue(prefs("app_settings").getBoolean("is_round_screen", false))
        assertEquals("已开启圆形屏幕模式", ShadowToast.getTextOfLatestToast())

        click(a, R.id.btnConfirm)
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button leaves onboarding open and unsaved, and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling lets the dialog and click work posted to the main looper finish before the checks
        // run.
        ShadowLooper.idleMainLooper()
        assertFalse(a.isFinishing)
        assertFalse(prefs("app_settings").getBoolean("onboarding_completed", false))
        assertNull(shadowOf(app).nextStartedActivity)

        click(a, R.id.btnConfirm)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Confirming saves onboarding_completed, finishes this screen and starts MainActivity with
        // NEW_TASK and CLEAR_TASK, so the task then holds only the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
        assertTrue(prefs("app_settings").getBoolean("onboarding_completed", false))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun laterLaunchOpensMainScreenWithPagerClockAndStatusBar() {
        // ui_scale 150 becomes fontScale 1.5, and default_reading_orientation true becomes a
        // landscape request; both are checked right after setup.
        prefs("app_settings").edit().putBoolean("onboarding_completed", true).putInt("ui_scale", 150)
            .putBoolean("default_reading_orientation", true).commit()
        val dao = AppDatabase.getInstance(app).bookshelfDao()
        // Twenty shelf rows with readTime 1 to 20 are stored before launch, giving the bookshelf
        // list content to scroll.
        runBlocking { repeat(20) { dao.insertBook(Bookshelf(novelName = "书$it", chapterTitle = "", novelId = null, chapterId = 0, readTime = 1L + it)) } }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        assertFalse(main.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertEquals(1.5f, main.resources.configuration.fontScale, 0.001f)
        ShadowLooper.idleMainLooper()

        // The pager has two pages, bookshelf then settings; f0 and f1 are the tags ViewPager2's
        // fragment adapter gives the fragments of items 0 and 1.
        assertEquals(2, main.viewPager.adapter!!.itemCount)
        assertTrue(main.supportFragmentManager.findFragmentByTag("f0") is BookshelfFragment)
        val title = main.findViewById<TextView>(R.id.page_title)
        val dots = main.findViewById<android.widget.LinearLayout>(R.id.page_indicator_layout)
        assertEquals(2, dots.childCount)
        assertEquals("书架", title.text.toString())
        val bar = main.findViewById<View>(R.id.status_bar_layout)
        val shelf = main.findViewById<NestedScrollView>(R.id.bookshelfScrollView)
        val recycler = main.findViewById<View>(R.id.recyclerView)
        // Polls in real time, up to 101 rounds of 50 ms with the looper idled between them, until
        // the shelf list is visible.
        for (i in 0..100) if (recycler.visibility != View.VISIBLE) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // Scrolling the shelf down 300 px hides the status bar, and scrolling back to the top
        // shows it again.
        shelf.scrollTo(0, 300)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, bar.visibility)
        shelf.scrollTo(0, 0)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, bar.visibility)

        main.viewPager.setCurrentItem(1, false)
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentByTag("f1") is SettingsFragment)
        assertEquals("设置", title.text.toString())
        // The page dots show the current page at full alpha and the others at 0.3.
        assertEquals(0.3f, dots.getChildAt(0).alpha, 0.001f)
        assertEquals(1f, dots.getChildAt(1).alpha, 0.001f)
        // On a page change the status bar shows at once and hides again within two seconds of
        // looper time.
        assertEquals(View.VISIBLE, bar.visibility)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.GONE, bar.visibility)

        val clock = main.findViewById<TextView>(R.id.page_time)
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d")))
        // Blanking the clock shows that a refresh repeats within one second and fills it in as
        // HH:mm again.
        clock.text = ""
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d")))
        // After destroy no refresh runs, so the blanked clock is still empty two seconds later.
        controller.pause().stop().destroy()
        clock.text = ""
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("", clock.text.toString())
    }

    /**
     * Sends a down at fromX, a move 40 px to the right at 50 ms and an up at toX at 100 ms, all at
     * y 100; the gesture covers toX minus fromX horizontally.
     */
    private fun swipe(a: android.app.Activity, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, fromX + 40, 100f, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100f, 0))
    }

    @Test
    fun swipeBackFromLeftEdgeExceptOnReadingScreen() {
        prefs("app_settings").edit().putBoolean("onboarding_completed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With watch_swipe_back not yet set, a 295 px swipe from the edge does nothing.
        swipe(main, 5f, 300f)
        assertFalse(main.isFinishing) // switch off
        prefs("weidu_novel_prefs").edit().putBoolean("watch_swipe_back", true).commit()
        val w = main.resources.displayMetrics.widthPixels
        // Together with the later 295 px swipe, these show that the finish threshold lies above
        // 100 px and that the start must be near the left edge.
        swipe(main, w * 0.9f, w * 0.9f + 200f) // outside the left zone
        swipe(main, 5f, 105f) // short of the threshold
        // On the settings page the gesture is ignored; only page 0 lets it finish MainActivity.
        main.viewPager.setCurrentItem(1, false)
        swipe(main, 5f, 300f) // settings page
        assertFalse(main.isFinishing)
        main.viewPager.setCurrentItem(0, false)
        swipe(main, 5f, 300f)
        assertTrue(main.isFinishing)

        val book = File(app.filesDir, "b.txt").apply { writeText("第一章 开端\n正文。\n", Charsets.UTF_8) }
        // A local book file opens ReadingActivity, where the same 295 px edge swipe leaves the
        // screen open.
        val reading = Intent(app, ReadingActivity::class.java).putExtra("is_local", true)
            .putExtra("local_file_path", book.path).putExtra("novelName", "b")
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, reading).setup().get()
        swipe(reader, 5f, 300f)
        assertFalse(reader.isFinishing)
    }

    @Test
    fun uncaughtExceptionIsLoggedThenPassedOn() {
        // The JVM-wide default handler is saved and replaced by a recorder, then restored in
        // finally so that later tests keep the old one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            (app as App).onCreate() // installs the crash handler over the stand-in previous one
            val crash = RuntimeException("boom")
            // Two crashes come in a row: both are written to crash_log.txt in the app's external
            // files dir, and the handler App installed calls on to the recorder, which keeps the
            // last one.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("again"))
            assertEquals("again", passedOn!!.message)
            val log = File(app.getExternalFilesDir(null), "crash_log.txt").readText()
            assertTrue(log.contains("boom") && log.contains("IllegalStateException"))
            val errorLog = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "weidu_novel_error.log")
            // The Downloads error log keeps one Base64 entry per crash, NO_WRAP encoded and
            // separated by a blank line; the first decodes to text naming boom.
            val entries = errorLog.readText().trim().split("\n\n").map { String(Base64.decode(it, Base64.NO_WRAP)) }
            assertTrue(entries[0].contains("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
