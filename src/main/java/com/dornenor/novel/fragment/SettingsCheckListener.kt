/*
 * Persists each settings switch when its checked state changes, chosen by id. Each branch writes
 * one boolean to app_settings or weidu_novel_prefs and shows a toast. The crown page-turn and
 * auto-jump-local switches are gated by fragment.requireVip when turned on. Turning on the crown
 * switch also shows the fragment's threshold row, and turning it off hides it. Ids above 3 all
 * fall to the volume-key branch.
 */
package com.dornenor.novel.fragment

import android.view.View
import android.widget.CompoundButton

class SettingsCheckListener(val fragment: SettingsFragment, val id: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (id) {
            0 -> { // round screen
                // Stored in app_settings; the toast says the change applies once the reading page
                // restarts, so it is given LENGTH_LONG.
                fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("is_round_screen", isChecked).apply()
                android.widget.Toast.makeText(
                    fragment.requireContext(),
                    if (isChecked) "已开启圆形屏幕模式，重启阅读页面生效" else "已关闭圆形屏幕模式，重启阅读页面生效",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
            1 -> { // watch swipe back
                // Unlike the other switches, this one is stored in weidu_novel_prefs.
                fragment.requireContext().getSharedPreferences("weidu_novel_prefs", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("watch_swipe_back", isChecked).apply()
                android.widget.Toast.makeText(
                    fragment.requireContext(),
                    if (isChecked) "已开启手表右划返回" else "已关闭手表右划返回",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            2 -> { // crown page turn
                // Only enabling is gated; turning the switch off always saves, with no VIP check.
                if (isChecked && !fragment.requireVip("\u8868\u51a0\u7ffb\u9875\u529f\u80fd")) {
                    // setChecked(false) changes the state, so the switch's change listener fires
                    // again with false. If that listener is this one, the else branch then saves
                    // false and shows the "off" toast.
                    fragment.crownPageTurnSwitch.setChecked(false)
                } else {
                    fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("crown_page_turn_enabled", isChecked).apply()
                    // The threshold row is visible only while crown page turning is enabled.
                    fragment.crownThresholdLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
                    android.widget.Toast.makeText(
                        fragment.requireContext(),
                        if (isChecked) "已开启表冠翻页功能" else "已关闭表冠翻页功能",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
            3 -> { // auto jump local
                // Same gate as the crown switch. A refused enable is undone by unchecking, and the
                // pref is written only on that follow-up call.
                if (isChecked && !fragment.requireVip("\u672c\u5730\u4e66\u7c4d\u81ea\u52a8\u8df3\u8f6c")) {
                    fragment.autoJumpLocalSwitch.setChecked(false)
                } else {
                    fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("auto_jump_local", isChecked).apply()
                    android.widget.Toast.makeText(
                        fragment.requireContext(),
                        if (isChecked) "已开启本地书籍自动跳转" else "已关闭本地书籍自动跳转",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
            else -> { // volume key page turn
                fragment.requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("volume_key_page_turn_enabled", isChecked).apply()
                android.widget.Toast.makeText(
                    fragment.requireContext(),
                    if (isChecked) "已开启音量键翻页" else "已关闭音量键翻页",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
