/*
 * Builds the settings screen. onCreateView inflates the layout, binds each switch and row to a
 * field, loads each saved value into its widget, and only then attaches the listeners. The
 * listener classes receive this fragment and call back into its public fields and helpers, such as
 * requireVip, updateTtsEngineText and ttsEngineLayout. Most values live in app_settings, while
 * watch_swipe_back is read from weidu_novel_prefs. The lateinit views are assigned only inside
 * onCreateView, so reading them before it runs throws.
 */
package com.dornenor.novel.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.dornenor.novel.R
import util.CharFilter
import kotlin.jvm.internal.Ref

class SettingsFragment : Fragment() {
    /**
     * These are assigned in onCreateView and reached directly by the listener classes through the
     * fragment. For example, AudiobookSwitchListener resets audiobookSwitch and toggles
     * ttsEngineLayout.
     */
    lateinit var watchSwipeBackSwitch: SwitchCompat
    lateinit var roundScreenSwitch: SwitchCompat
    lateinit var autoJumpLocalSwitch: SwitchCompat
    lateinit var audiobookSwitch: SwitchCompat
    lateinit var watchSwipeBackLayout: LinearLayout
    lateinit var roundScreenLayout: LinearLayout
    lateinit var autoJumpLocalLayout: LinearLayout
    lateinit var audiobookLayout: LinearLayout
    lateinit var defaultOrientationLayout: LinearLayout
    lateinit var defaultOrientationText: TextView
    lateinit var ttsEngineLayout: LinearLayout
    lateinit var ttsEngineText: TextView
    lateinit var crownPageTurnLayout: LinearLayout
    lateinit var crownPageTurnSwitch: SwitchCompat
    lateinit var crownThresholdLayout: LinearLayout
    lateinit var crownThresholdText: TextView
    lateinit var volumeKeyPageTurnLayout: LinearLayout
    lateinit var volumeKeyPageTurnSwitch: SwitchCompat

    /**
     * Returns true with no side effect when CharFilter.isVip accepts the context. Otherwise it
     * shows a short toast naming the feature and returns false, leaving the caller to undo its UI
     * change.
     */
    fun requireVip(functionName: String): Boolean {
        if (CharFilter.isVip(requireContext())) return true
        Toast.makeText(requireContext(), "$functionName${"是VIP功能"}${"，请先开通高级版"}", Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * Resolves an installed package's user-facing label. Any failure, such as the package not
     * being found, falls back to returning the package name itself.
     */
    fun getAppLabel(packageName: String): String {
        return try {
            val packageManager = requireContext().packageManager
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            packageName
        }
    }

    /**
     * Only the VIP case changes the two views; for anyone else they keep whatever text and colour
     * the layout gave them.
     */
    fun updateVipStatus(vipStatusText: TextView, vipStatusDesc: TextView) {
        if (CharFilter.isVip(requireContext())) {
            vipStatusText.text = "您已激活高级版"
            vipStatusText.setTextColor(Color.parseColor("#00FF00")) // 绿色表示已激活
            vipStatusDesc.text = "享受高级版全部功能"
        }
    }

    /**
     * An empty name is the value stored for the system default engine, so it gets a fixed label
     * instead of a package lookup. Any other value is treated as a package name: it shows the app
     * label, or the raw name if the lookup fails.
     */
    fun updateTtsEngineText(engineName: String) {
        if (engineName.length == 0) {
            ttsEngineText.text = "系统默认引擎"
            return
        }
        val appName = getAppLabel(engineName)
        ttsEngineText.text = appName
    }

    /**
     * For each setting, the stored value is applied to the widget before its listener is attached.
     * This way the initial isChecked assignment cannot trigger a save, a toast or a VIP check.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.preview_window, container, false)
        val appVersion: TextView = view.findViewById(R.id.get_style)
        watchSwipeBackSwitch = view.findViewById(R.id.toggle)
        roundScreenSwitch = view.findViewById(R.id.circle_image_view)
        autoJumpLocalSwitch = view.findViewById(R.id.collect_book)
        audiobookSwitch = view.findViewById(R.id.bg_add)
        watchSwipeBackLayout = view.findViewById(R.id.watch_swipe_back_layout)
        roundScreenLayout = view.findViewById(R.id.round_screen_layout)
        autoJumpLocalLayout = view.findViewById(R.id.auto_jump_local_layout)
        audiobookLayout = view.findViewById(R.id.audiobook_layout)
        defaultOrientationLayout = view.findViewById(R.id.default_orientation_layout)
        defaultOrientationText = view.findViewById(R.id.default_orientation_text)
        ttsEngineLayout = view.findViewById(R.id.tts_engine_layout)
        ttsEngineText = view.findViewById(R.id.tts_engine_text)
        crownPageTurnLayout = view.findViewById(R.id.crown_page_turn_layout)
        crownPageTurnSwitch = view.findViewById(R.id.crown_page_turn_switch)
        crownThresholdLayout = view.findViewById(R.id.crown_threshold_layout)
        crownThresholdText = view.findViewById(R.id.crown_threshold_text)
        volumeKeyPageTurnLayout = view.findViewById(R.id.volume_key_page_turn_layout)
        volumeKeyPageTurnSwitch = view.findViewById(R.id.volume_key_threshold_switch)
        try {
            // longVersionCode exists from API 28 (P), and older releases fall back to versionCode.
            // A null versionName prints the unknown marker, and any lookup failure shows a dash
            // placeholder instead of crashing.
            val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            appVersion.text = "版本: ${packageInfo.versionName ?: "未知"} (Build ${if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode})"
        } catch (e: Exception) {
            appVersion.text = "版本: --"
            Log.e("SettingsFragment", "获取版本信息失败", e)
        }
        val aboutLayout = view.findViewById<LinearLayout>(R.id.about_us_layout)
        val vipStatusText: TextView = view.findViewById(R.id.vip_status_text)
        val vipStatusDesc: TextView = view.findViewById(R.id.vip_status_desc)
        // Runs before the click listener is attached, so the VIP labels are right on first
        // display. The same two views are also passed to SettingsClickListener.
        updateVipStatus(vipStatusText, vipStatusDesc)
        aboutLayout.setOnClickListener(SettingsClickListener(this, vipStatusText, vipStatusDesc))
        val defaultOrientation = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("default_reading_orientation", false)
        defaultOrientationText.text = "${if (defaultOrientation) "横向" else "竖向"}"
        defaultOrientationLayout.setOnClickListener(SettingsClickListener(this, 0))
        // Unlike the other settings here, this flag comes from weidu_novel_prefs.
        val watchSwipeBack = requireContext().getSharedPreferences("weidu_novel_prefs", Context.MODE_PRIVATE).getBoolean("watch_swipe_back", false)
        watchSwipeBackSwitch.isChecked = watchSwipeBack
        watchSwipeBackSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 1))
        watchSwipeBackLayout.setOnClickListener(SettingsClickListener(this, 2))
        roundScreenSwitch.isChecked = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("is_round_screen", false)
        roundScreenSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 0))
        roundScreenLayout.setOnClickListener(SettingsClickListener(this, 1))
        val autoJumpLocal = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("auto_jump_local", false)
        autoJumpLocalSwitch.isChecked = autoJumpLocal
        autoJumpLocalSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 3))
        autoJumpLocalLayout.setOnClickListener(SettingsClickListener(this, 6))
        val audiobookEnabled = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("audiobook_enabled", false)
        audiobookSwitch.setEnabled(true)
        audiobookSwitch.setAlpha(1f)
        // This is set before AudiobookSwitchListener is attached, so restoring a true value does
        // not rerun the VIP and engine checks.
        audiobookSwitch.isChecked = audiobookEnabled
        ttsEngineLayout.visibility = if (audiobookEnabled) View.VISIBLE else View.GONE
        // Starts false. Only AudiobookSwitchListener holds this flag, and it sets it true only
        // around its own programmatic resets.
        val settingCheckState = Ref.BooleanRef()
        audiobookSwitch.setOnCheckedChangeListener(
            AudiobookSwitchListener(
                settingCheckState,
                this
            )
        )
        audiobookLayout.setOnClickListener(SettingsClickListener(this, 8))
        // getString has a nullable return type, so null is normalised to the empty string, which
        // stands for the default engine.
        val currentTtsEngine = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("tts_engine", "") ?: ""
        updateTtsEngineText(currentTtsEngine)
        ttsEngineLayout.setOnClickListener(SettingsClickListener(this, 5))
        val crownPageTurnEnabled = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("crown_page_turn_enabled", false)
        crownPageTurnSwitch.isChecked = crownPageTurnEnabled
        // The threshold defaults to 100 and is shown truncated, so a stored 150.8 displays as 150.
        val crownThreshold = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getFloat("crown_page_turn_threshold", 100f)
        crownThresholdText.text = ""+crownThreshold.toInt()
        crownThresholdLayout.visibility = if (crownPageTurnEnabled) View.VISIBLE else View.GONE
        crownPageTurnSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 2))
        crownPageTurnLayout.setOnClickListener(SettingsClickListener(this, 3))
        crownThresholdLayout.setOnClickListener(SettingsClickListener(this, 4))
        val volumeKeyPageTurnEnabled = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("volume_key_page_turn_enabled", false)
        volumeKeyPageTurnSwitch.isChecked = volumeKeyPageTurnEnabled
        volumeKeyPageTurnSwitch.setOnCheckedChangeListener(SettingsCheckListener(this, 4))
        volumeKeyPageTurnLayout.setOnClickListener(SettingsClickListener(this, 7))
        // Because of the ?. call, a layout without this scroll view registers nothing. Otherwise
        // MainScrollListener gets both the scroll view and this fragment.
        view.findViewById<NestedScrollView>(R.id.main_nested_scroll_view)?.apply {
            viewTreeObserver?.addOnScrollChangedListener(MainScrollListener(this, this@SettingsFragment))
        }
        return view
    }

    companion object {
        /**
         * While the crown is rotating, textView shows the scroll total and the label the
         * threshold; otherwise the two swap. The bar always spans 0..200 and shows the scroll
         * total capped, so 250 draws as 200.
         */
        @JvmStatic
        fun showThresholdValues(
            textView: TextView,
            progressBar: ProgressBar,
            valueLabel: TextView,
            threshold: Float,
            scrollTotal: Float,
            rotating: Boolean
        ) {
            // Both texts use toInt, which truncates toward zero, so a scrollTotal of 87.9 shows as
            // 87.
            if (rotating) {
                textView.text = ""+scrollTotal.toInt()
                valueLabel.text = "当前阈值: ${threshold.toInt()}"
            } else {
                textView.text = ""+threshold.toInt()
                valueLabel.text = "当前滚动值: ${scrollTotal.toInt()}"
            }
            progressBar.max = 200
            // The cap is applied after truncation, so 200.9 becomes 200 and passes the test. Only
            // the upper bound is handled here.
            progressBar.progress = if (scrollTotal.toInt() <= 200) scrollTotal.toInt() else 200
        }
    }
}
