/*
 * Robolectric tests of listening from end to end. A real ReadingActivity opens a three-chapter
 * TXT, the audiobook panel's buttons drive the shadow TextToSpeech, and AudiobookService's
 * notification buttons return to the reader as broadcasts. The helpers set the audiobook
 * preference, register a TTS engine with the package manager, open the book and wait for its pages
 * and loading dialog to settle, start the service, and fire the engine's init callback. Each test
 * checks spoken text, page positions, started service actions and toasts. The database singleton
 * is closed and reset after each test, so the next test opens a fresh one.
 */
package com.dornenor.novel

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dornenor.novel.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import ui.DialogHolder
import java.time.Duration

// Real text measuring, so that a long chapter spans pages as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AudiobookTest {
    /**
     * Each test gets a fresh directory for its book file, deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so every read sees the main looper's shadow and the latest toast at that
     * moment, which the waiting lambdas rely on.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * commit writes synchronously, so the reader sees the setting as soon as it opens.
     */
    private fun enableAudiobook() =
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("audiobook_enabled", true).commit()

    private fun installEngine(pkg: String) {
        val engine = ComponentName(pkg, "$pkg.Engine")
        shadowOf(app.packageManager).addServiceIfNotPresent(engine)
        // The TTS_SERVICE filter with the default category is what makes the package manager
        // report this service as an engine.
        shadowOf(app.packageManager).addIntentFilterForService(engine,
            IntentFilter("android.intent.action.TTS_SERVICE").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @After
    fun closeDatabase() {
        // Closing and destroying the instance keeps one test's database from leaking into the
        // next.
        AppDatabase.getInstance(app).close()
        AppDatabase.destroyInstance()
    }

    /**
     * Kept so that a test can later deliver a new intent to the same activity.
     */
    private lateinit var readerController: ActivityController<ReadingActivity>

    /** Opens a three-chapter book the way the shelf does; each chapter but the last ends on an empty page. */
    private fun openBook(first: String = "甲。"): ReadingActivity {
        // Each chapter is a heading line followed by one line of text; first replaces chapter 1's
        // text, so a long value spans several pages.
        val book = tmp.newFile("书.txt").apply { writeText("第1章 一\n$first\n第2章 二\n乙。\n第3章 三\n丙。\n") }
        // These extras open a local book by path, as the shelf's history entry does.
        val intent = Intent(app, ReadingActivity::class.java).putExtra("local_file_path", book.path)
            .putExtra("novelName", "书").putExtra("is_local", true).putExtra("from_history", true)
        readerController = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup()
        val reader = readerController.get()
        // The book is ready when the chapter has more than one page, ends on the empty closing
        // page, and its loading dialog has been cleared.
        Ui.idleUntil { reader.pageList.size > 1 && reader.pageList.last() == "" && DialogHolder.dialogRef == null }
        return reader
    }

    /**
     * Runs the service that the reader's play starts, with the page it speaks. It is started before
     * play: Robolectric's engine ends each page at once, and starting a service lets the looper run.
     */
    private fun playService(page: String): ServiceController<AudiobookService> {
        val play = Intent(app, AudiobookService::class.java).setAction("com.dornenor.novel.ACTION_PLAY").putExtra("extra_content", page)
        // Creates the service and delivers the play intent with start id 1.
        return Robolectric.buildService(AudiobookService::class.java, play).create().startCommand(0, 1)
    }

    /** Taps a button of the service's notification; the service gets its intent. */
    private fun ServiceController<AudiobookService>.press(title: String) {
        // Clearing first ensures that nextStartedService returns the intent this button sends.
        shadowOf(app).clearStartedServices()
        shadowOf(get()).lastForegroundNotification.actions.first { it.title == title }.actionIntent.send()
        // The button's intent goes to the same service instance with start id 2.
        withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        looper.idle()
    }

    private fun initEngine(): ShadowTextToSpeech =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }

    /**
     * Covers the panel, volume, play, pause and listening from the first chapter through to the
     * book's end.
     */
    @Test
    fun listensThroughTheBookFromThePanel() {
        enableAudiobook()
        installEngine("com.example.tts")
        val reader = openBook()
        val page = reader.findViewById<View>(R.id.item_layout)
        // The first tap hides the bar shown on opening, the second shows it with the audiobook button.
        page.performClick()
        // The second tap shows the bar again.
        page.performClick()
        val play = reader.findViewById<View>(R.id.btnPlayPause)
        reader.findViewById<View>(R.id.btnAudiobook).apply { assertTrue(isShown) }.performClick()
        assertTrue(play.isShown)
        reader.findViewById<View>(R.id.btnCloseAudiobook).performClick()
        // 300 ms of looper time lets the panel's fade-out finish before checking visibility.
        looper.idleFor(Duration.ofMillis(300))
        assertFalse(play.isShown)
        reader.findViewById<View>(R.id.btnAudiobook).performClick()
        assertTrue(play.isShown)

        // Music volume 0 of 15: +10% sets 1 (shown truncated as 6%), -10% sets 0 again.
        val volume = reader.findViewById<TextView>(R.id.volumeValue)
        val audio = app.getSystemService(AudioManager::class.java)
        reader.findViewById<View>(R.id.btnVolumeUp).performClick()
        // The label and the stream level are compared together as one pair.
        assertEquals("6%" to 1, volume.text.toString() to audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        reader.findViewById<View>(R.id.btnVolumeDown).performClick()
        assertEquals("0%" to 0, volume.text.toString() to audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        play.performClick()
        val tts = initEngine()
        // The page text is spoken without its whitespace: the heading "第1章 一" and the line "甲。"
        // become "第1章一甲。".
        assertEquals("第1章一甲。", tts.lastSpokenText)
        val started = shadowOf(app).nextStartedService
        assertEquals("com.dornenor.novel.ACTION_PLAY", started.action)
        assertEquals("第1章一甲。", started.getStringExtra("extra_content"))

        // A second tap pauses: the engine stops and the service is started with ACTION_PAUSE.
        play.performClick()
        assertTrue(tts.isStopped)
        assertEquals("com.dornenor.novel.ACTION_PAUSE", shadowOf(app).nextStartedService.action)
        // The utterance that finished while pausing turns no page.
        looper.idle()
        // The page stays at 0, so the utterance cut short by the pause is not counted as done.
        assertEquals(0, reader.viewPager.currentItem)

        // Next page: the chapter's empty closing page, where play loads the next chapter and speaks
        // it; then each finished page turns the page and speaks on to the book's end.
        reader.findViewById<View>(R.id.btnNextPage).performClick()
        // The waiting condition is the toast that playback shows when the book runs out.
        Ui.idleUntil { toast == "所有章节播放完毕" }
        assertEquals(listOf("第1章一甲。", "第2章二乙。", "第3章三丙。"), tts.spokenTextList)
        // This drains every started service intent, and the last one must be the stop.
        assertEquals("com.dornenor.novel.ACTION_STOP", generateSequence { shadowOf(app).nextStartedService }.last().action)
        assertFalse(play.isShown)
    }

    /**
     * Play must refuse without the setting, send the user to install an engine when only
     * com.svox.pico is present, and then work once another engine exists.
     */
    @Test
    fun playNeedsTheSettingAnEngineAndAPageWithText() {
        installEngine("com.svox.pico")
        val reader = openBook()
        // With the setting off, the bar's audiobook button stays hidden.
        assertFalse(reader.findViewById<View>(R.id.btnAudiobook).isShown)
        // The reading settings' 听书 entry opens the panel all the same.
        reader.findViewById<View>(R.id.btnSettings).performClick()
        // The 听书 entry is found among the settings dialog's options by its label.
        val options = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.optionsContainer)
        (0 until options.childCount).map { options.getChildAt(it) as Button }.first { it.text == "听书" }.performClick()
        val play = reader.findViewById<View>(R.id.btnPlayPause)
        assertTrue(play.isShown)
        play.performClick()
        assertEquals("听书功能未开启，请在设置中启用", toast)

        enableAudiobook()
        play.performClick()
        // With the setting on but only com.svox.pico installed, play opens
        // TTSEngineInstallActivity.
        assertEquals(TTSEngineInstallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // On the chapter's empty closing page play loads the next chapter and speaks its first page.
        installEngine("com.example.tts")
        // Page 1 is chapter 1's empty closing page.
        reader.viewPager.currentItem = 1
        play.performClick()
        val tts = initEngine()
        // With no listener, the engine's immediate finish sends no page-done broadcast, so the
        // reader stays on the page that play chose.
        reader.audiobookController!!.tts!!.setOnUtteranceProgressListener(null) // the engine is still speaking
        Ui.idleUntil { tts.spokenTextList == listOf("第2章二乙。") }
        // Chapter 2 replaces the pages, and the position returns to its first page.
        assertEquals(0, reader.viewPager.currentItem)

        // Next page says so on the last page; previous goes back a page and speaks it.
        reader.viewPager.currentItem = 1
        reader.findViewById<View>(R.id.btnNextPage).performClick()
        // Page 1 is also the last page of chapter 2's two pages, so the next-page button only
        // shows the toast.
        assertEquals("已经是最后一页", toast)
        reader.findViewById<View>(R.id.btnPrevPage).performClick()
        assertEquals(0, reader.viewPager.currentItem)
        // 100 ms lets the delayed playback run after the page change.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf("第2章二乙。", "第2章二乙。"), tts.spokenTextList)
    }

    /**
     * The service alone, without a reader, must build its notification and relay its buttons as
     * broadcasts.
     */
    @Test
    fun notificationButtonsReachTheServiceWhichRelaysThemToTheReader() {
        val play = Intent(app, AudiobookService::class.java).setAction("com.dornenor.novel.ACTION_PLAY").putExtra("extra_content", "甲")
        val controller = Robolectric.buildService(AudiobookService::class.java, play).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        var notification = service.lastForegroundNotification
        assertEquals("audiobook_channel", notification.channelId)
        assertEquals("听书中", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("暂停", "上一页", "下一页"), notification.actions.map { it.title.toString() })
        // Starting playback sends no broadcast; only button presses do.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        // 暂停 reaches the service, which shows 播放 and tells the reader; 播放 does the reverse.
        for ((button, relayed) in listOf("暂停" to "AUDIOBOOK_PAUSE", "播放" to "AUDIOBOOK_PLAY")) {
            assertEquals(button, notification.actions[0].title.toString())
            notification.actions[0].actionIntent.send()
            // The pending intent is delivered back to the running service with start id 2.
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertEquals("com.dornenor.novel.$relayed", shadowOf(app).broadcastIntents.last().action)
            // The notification is read again, because each press posts a new one with the opposite
            // label.
            notification = service.lastForegroundNotification
        }
        assertEquals("暂停", notification.actions[0].title.toString())

        // The reader's stop ends the service and its notification.
        controller.withIntent(Intent(app, AudiobookService::class.java).setAction("com.dornenor.novel.ACTION_STOP")).startCommand(0, 3)
        // A stop intent makes the service stop itself and leave the foreground.
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
    }

    /**
     * The notification's page buttons must move the reader and speak, and tapping the notification
     * must return to the same listening reader.
     */
    @Test
    fun theNotificationsPageButtonsTurnTheReaderAndItsTapKeepsIt() {
        enableAudiobook()
        installEngine("com.example.tts")
        // 400 characters make chapter 1 span more than two pages.
        val reader = openBook("字".repeat(400))
        assertTrue(reader.pageList.size > 2)
        val service = playService(reader.pageList[0])
        reader.findViewById<View>(R.id.btnPlayPause).performClick()
        val tts = initEngine()
        reader.audiobookController!!.tts!!.setOnUtteranceProgressListener(null) // the engine is still speaking

        service.press("下一页")
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(1, reader.viewPager.currentItem)
        // The new page is spoken after the notification's next-page press.
        assertEquals(reader.pageList[1], tts.lastSpokenText)
        service.press("上一页")
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(0, reader.viewPager.currentItem)
        // The engine has spoken page 0, then 1, then 0 again.
        assertEquals(listOf(0, 1, 0).map { reader.pageList[it] }, tts.spokenTextList)

        // The tap brings back the reader that is listening, which Android hands the intent.
        shadowOf(service.get()).lastForegroundNotification.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(ReadingActivity::class.java.name, tap.component!!.className)
        // These flags bring back the existing reader instead of stacking a new one.
        val flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        assertEquals(flags, tap.flags and flags)
        // The tap's intent is handed to the reader that is already open.
        readerController.newIntent(tap)
        looper.idle()
        assertFalse(reader.isFinishing)
        assertTrue(reader.audiobookController!!.playing)
        // The tap neither finishes the reader nor stops playback or the foreground service.
        assertFalse(shadowOf(service.get()).isForegroundStopped)
    }

    /**
     * A pause that arrives while chapter 2 is loading must keep the new chapter silent once it
     * arrives.
     */
    @Test
    fun aPauseFromTheNotificationWhileTheNextChapterLoadsHolds() {
        enableAudiobook()
        installEngine("com.example.tts")
        val reader = openBook()
        val service = playService("第1章一甲。")
        reader.findViewById<View>(R.id.btnPlayPause).performClick()
        val tts = initEngine()
        // The page ends and the reader turns to the empty closing page; the pause arrives once it
        // has started loading chapter 2 and waits for it.
        while (reader.viewPager.currentItem != 1) looper.runOneTask()
        // Stepping one task at a time stopped right at the turn, so the pause lands before chapter
        // 2 is ready.
        service.press("暂停")
        assertTrue(tts.isStopped)
        // Chapter 2 still loads after the pause.
        Ui.idleUntil { reader.pageList.first() == "第2章二乙。" }
        looper.idleFor(Duration.ofSeconds(1))
        // After a further second of looper time, only chapter 1 has been spoken.
        assertEquals(listOf("第1章一甲。"), tts.spokenTextList)
    }
}
