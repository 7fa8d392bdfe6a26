/*
 * Exercises SettingsFragment, the second page of MainActivity's pager. It clicks switches and rows
 * and checks what is written to two preference files: app_settings for reading options, and
 * weidu_novel_prefs for the VIP flag and swipe-back. settingsPage commits the VIP flag before
 * building the main screen, so each test calls it first. Rotary-encoder MotionEvents play the role
 * of watch crown input. Robolectric's package manager is seeded with TTS services and with browser
 * or market activities to steer the engine and install flows. Dialogs are driven through
 * ShadowDialog and Ui.clickInDialog, and outcomes are read back from toasts.
 */
package com.dornenor.novel

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.fragment.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reading options live here, including is_round_screen and the crown and TTS keys.
     */
    private val settings = app.getSharedPreferences("app_settings", 0)
    /**
     * Holds offline_vip_activated and watch_swipe_back, so each switch's key must be looked up in
     * the right file.
     */
    private val prefs = app.getSharedPreferences("weidu_novel_prefs", 0)
    private lateinit var main: MainActivity

    @After
    fun close() {
        AppDatabase.getInstance(app).close()
        AppDatabase.destroyInstance()
    }

    /**
     * The VIP flag is committed before the main screen is built, so the fragment sees it when it
     * loads.
     */
    private fun settingsPage(vip: Boolean = false): View {
        prefs.edit().putBoolean("offline_vip_activated", vip).commit()
        main = Ui.mainScreen().get()
        // The fragment sits at pager position 1. Idling lets it attach before single() looks it
        // up, and single() fails if it is missing.
        main.viewPager.setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().requireView()
    }

    /**
     * Drains the main looper so that work posted by the click has run before the test asserts.
     */
    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun orientationAndPlainSwitchesToggleStoreAndToast() {
        val page = settingsPage()
        assertTrue(page.findViewById<TextView>(R.id.get_style).text.startsWith("版本: 1.0"))
        assertEquals("未激活高级版", page.findViewById<TextView>(R.id.vip_status_text).text)
        assertEquals("竖向", page.findViewById<TextView>(R.id.default_orientation_text).text)
        // One tap stores true for landscape and applies the landscape orientation to MainActivity
        // at once.
        click(page.findViewById(R.id.default_orientation_layout))
        assertEquals("横向", page.findViewById<TextView>(R.id.default_orientation_text).text)
        assertTrue(settings.getBoolean("default_reading_orientation", false))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertEquals("已设置为横向", ShadowToast.getTextOfLatestToast())

        // Each entry pairs a switch with its surrounding row and the file and key it writes.
        // Clicking the switch turns it on and clicking the row turns it off, so both entry points
        // are covered.
        for ((ids, stored) in listOf(
            Pair(R.id.toggle to R.id.watch_swipe_back_layout, prefs to "watch_swipe_back"),
            Pair(R.id.circle_image_view to R.id.round_screen_layout, settings to "is_round_screen"),
            Pair(R.id.volume_key_threshold_switch to R.id.volume_key_page_turn_layout, settings to "volume_key_page_turn_enabled"))) {
            val switch = page.findViewById<SwitchCompat>(ids.first)
            click(switch)
            assertTrue(switch.isChecked && stored.first.getBoolean(stored.second, false))
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已开启"))
            click(page.findViewById(ids.second))
            // Reading with a default of true proves the key was written as false rather than
            // removed.
            assertFalse(switch.isChecked || stored.first.getBoolean(stored.second, true))
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已关闭"))
        }
    }

    @Test
    fun vipFeaturesStayOffWithoutVip() {
        val page = settingsPage()
        // Without VIP, each of these switches refuses to turn on: it stays unchecked, its key
        // stays false, and a toast ending with the VIP notice appears.
        for ((switchId, key) in listOf(R.id.collect_book to "auto_jump_local", R.id.crown_page_turn_switch to "crown_page_turn_enabled", R.id.bg_add to "audiobook_enabled")) {
            val before = ShadowToast.shownToastCount()
            click(page.findViewById(switchId))
            assertFalse(page.findViewById<SwitchCompat>(switchId).isChecked)
            assertFalse(settings.getBoolean(key, false))
            // Index before is the first toast this click raised. Its text is read from the
            // shadow's text field because later toasts may follow.
            val toast = ReflectionHelpers.getField<String>(Shadow.extract(shadowOf(app).shownToasts[before]), "text")
            assertTrue(toast.endsWith("是VIP功能，请先开通高级版"))
        }
        assertEquals(View.GONE, page.findViewById<View>(R.id.crown_threshold_layout).visibility)
        // No activity was started, so the refused audiobook switch never reached the engine
        // install screen.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /**
     * Sends one rotary-encoder event with the given action straight to the dialog's decor view.
     */
    private fun crown(dialogRoot: View, action: Int, scroll: Float) {
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, scroll) }
        val now = SystemClock.uptimeMillis()
        dialogRoot.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, action, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0))
    }

    @Test
    fun crownThresholdRisesWithRotationAndIsSaved() {
        val page = settingsPage(vip = true)
        assertEquals("您已激活高级版", page.findViewById<TextView>(R.id.vip_status_text).text)
        click(page.findViewById(R.id.crown_page_turn_layout))
        assertTrue(settings.getBoolean("crown_page_turn_enabled", false))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.crown_threshold_layout).visibility)
        // Each case starts from a stored threshold, and only 195 is written first. A single scroll
        // followed by a hover move leaves the shown value unchanged. Twenty more scrolls raise 100
        // to 110 and 195 to 200, not 205.
        for ((stored, expected) in listOf(100f to "110", 195f to "200")) {
            if (stored > 100f) settings.edit().putFloat("crown_page_turn_threshold", stored).commit()
            click(page.findViewById(R.id.crown_threshold_layout))
            val dialog = ShadowDialog.getLatestDialog()
            val angle = dialog.findViewById<TextView>(R.id.tvRotationAngle)
            assertEquals(stored.toInt().toString(), angle.text)
            val root = dialog.window!!.decorView
            crown(root, MotionEvent.ACTION_SCROLL, -1f)
            crown(root, MotionEvent.ACTION_HOVER_MOVE, 0f)
            assertEquals(stored.toInt().toString(), angle.text)
            repeat(20) { crown(root, MotionEvent.ACTION_SCROLL, -1f) }
            crown(root, MotionEvent.ACTION_HOVER_MOVE, 0f)
            assertEquals(expected, angle.text)
            // Saving stores the shown value as a float and repeats it in a toast.
            Ui.clickInDialog("保存")
            assertEquals(expected.toFloat(), settings.getFloat("crown_page_turn_threshold", 0f))
            assertEquals("表冠翻页阈值已设置为: $expected", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun audiobookNeedsAnEngineAndTheChosenEngineIsStored() {
        val page = settingsPage(vip = true)
        val switch = page.findViewById<SwitchCompat>(R.id.bg_add)
        // A previously chosen engine package is stored so the engine dialog can preselect it.
        settings.edit().putString("tts_engine", "com.example.tts").commit()
        // First pass: only the first package's TTS service is registered, and tapping the row
        // leaves the feature off, opens TTSEngineInstallActivity and toasts that no engine was
        // found. Second pass: a second service is registered and the switch itself is tapped, then
        // the loop breaks before those checks.
        for ((pkg, row) in listOf("com.svox.pico" to R.id.audiobook_layout, "com.example.tts" to R.id.bg_add)) {
            val cn = ComponentName(pkg, "$pkg.Engine")
            shadowOf(app.packageManager).addServiceIfNotPresent(cn)
            shadowOf(app.packageManager).addIntentFilterForService(cn, IntentFilter("android.intent.action.TTS_SERVICE").apply { addCategory(Intent.CATEGORY_DEFAULT) })
            click(page.findViewById(row))
            if (pkg != "com.svox.pico") break
            assertFalse(switch.isChecked || settings.getBoolean("audiobook_enabled", false))
            assertEquals(TTSEngineInstallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertEquals("未检测到可用的TTS引擎，请先安装", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(switch.isChecked && settings.getBoolean("audiobook_enabled", false))
        assertEquals("已开启听书功能", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tts_engine_layout).visibility)

        // The engine dialog lists the system default first and then com.example.tts, with the
        // stored engine checked.
        click(page.findViewById(R.id.tts_engine_layout))
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.rgEngines)
        val choices = (0 until group.childCount).map { group.getChildAt(it) as RadioButton }
        assertEquals(listOf("系统默认引擎", "com.example.tts"), choices.map { it.text.toString() })
        assertTrue(choices[1].isChecked)
        choices[0].performClick()
        Ui.clickInDialog("确定")
        assertEquals("", settings.getString("tts_engine", null))
        assertEquals("系统默认引擎", page.findViewById<TextView>(R.id.tts_engine_text).text)
    }

    @Test
    fun activationRefusesEveryCode() {
        // Fixes ANDROID_ID so the device code shown in the dialog is a value the test can compare.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        var page = settingsPage()
        click(page.findViewById(R.id.about_us_layout))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("4032AF8D61035123906E58E067140CC5", dialog.findViewById<TextView>(R.id.device_code_text).text.toString())
        // An empty input is refused with a request for a code. A 16-character code is refused as
        // invalid, and the VIP flag stays false.
        Ui.clickInDialog("激活")
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.activation_code_input).setText("ABCDEF0123456789")
        Ui.clickInDialog("激活")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("激活码无效"))
        assertFalse(prefs.getBoolean("offline_vip_activated", false))

        // With VIP already on, the about row opens no dialog and instead toasts the same text as
        // the VIP status label.
        page = settingsPage(vip = true)
        val shown = ShadowDialog.getShownDialogs().size
        click(page.findViewById(R.id.about_us_layout))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(page.findViewById<TextView>(R.id.vip_status_text).text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installScreenOpensAMarketOrTheEnginePage() {
        // Built on its own rather than through settings. Each of its buttons either launches
        // something that can open the link or shows a toast asking the user to copy it.
        val screen = org.robolectric.Robolectric.buildActivity(TTSEngineInstallActivity::class.java).setup().get()
        // With no app able to handle it, the button only asks for the link to be copied into a
        // browser.
        click(screen.findViewById(R.id.xunfei_tts))
        assertEquals("请复制链接到浏览器打开下载", ShadowToast.getTextOfLatestToast())

        // Once an activity that views https links is registered, the second button launches
        // ACTION_VIEW with its URL.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("org.browser", "org.browser.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("org.browser", "org.browser.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        click(screen.findViewById(R.id.muti_tts))
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(CopyLinkClickListener.MUTI_TTS_URL, page.dataString)

        // Once this market activity with a launcher filter is present, the first button starts
        // that component instead of showing the copy toast.
        val market = ComponentName("com.wys.appmarket", "com.wys.appmarket.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        shadowOf(app.packageManager).addIntentFilterForActivity(market, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click(screen.findViewById(R.id.xunfei_tts))
        assertEquals(market, shadowOf(app).nextStartedActivity.component)
    }
}
