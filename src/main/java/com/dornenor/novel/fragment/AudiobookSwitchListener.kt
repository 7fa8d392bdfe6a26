/*
 * Handles the audiobook switch in SettingsFragment. Turning it on needs two checks to pass: VIP
 * status, and an installed text-to-speech engine other than com.svox.pico. If either check fails,
 * the switch is flipped back off and nothing is saved. A passing turn-on, or any turn-off, is
 * written as audiobook_enabled in app_settings and shows or hides the engine row. The shared
 * BooleanRef marks changes made by the code itself, so the handler ignores its own reverts.
 */
package com.dornenor.novel.fragment

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import com.dornenor.novel.TTSEngineInstallActivity
import com.dornenor.novel.EngineProbeInitListener
import kotlin.jvm.internal.Ref

/**
 * 听书开关监听器
 */
class AudiobookSwitchListener(
    val settingCheckState: Ref.BooleanRef,
    val fragment: SettingsFragment
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // 程序内部修改开关状态时不处理
        if (settingCheckState.element) return

        if (isChecked && !fragment.requireVip("听书功能")) {
            settingCheckState.element = true
            fragment.audiobookSwitch.isChecked = false
            settingCheckState.element = false
            return
        }
        if (isChecked) {
            var hasAvailableEngine = false
            try {
                // The engine list is read from a freshly built TextToSpeech, which is shut down
                // right away. A null or empty list, or any thrown exception, leaves
                // hasAvailableEngine false and takes the install-screen branch.
                val tts = TextToSpeech(fragment.requireContext(), EngineProbeInitListener(1))
                val engines = tts.engines
                tts.shutdown()
                if (engines != null && engines.isNotEmpty()) {
                    // 排除 com.svox.pico 引擎
                    val filteredEngines = engines.filter { engine -> engine.name != "com.svox.pico" }
                    hasAvailableEngine = filteredEngines.isNotEmpty()
                }
            } catch (e: Exception) {
                Log.e("SettingsFragment", "检查TTS引擎失败", e)
            }

            if (!hasAvailableEngine) {
                settingCheckState.element = true
                fragment.audiobookSwitch.isChecked = false
                settingCheckState.element = false
                fragment.startActivity(Intent(fragment.requireContext(), TTSEngineInstallActivity::class.java))
                Toast.makeText(fragment.requireContext(), "未检测到可用的TTS引擎，请先安装", Toast.LENGTH_LONG).show()
                return
            }
        }
        val sharedPreferences = fragment.requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean("audiobook_enabled", isChecked).apply()
        fragment.ttsEngineLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
        val message = if (isChecked) "已开启听书功能" else "已关闭听书功能"
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
