/*
 * Saves the round-screen switch state to the is_round_screen key in app_settings on every check
 * change, then shows a short toast saying whether round-screen mode was turned on or off.
 */
package com.dornenor.novel

import android.content.Context
import android.widget.CompoundButton
import android.widget.Toast

class RoundScreenSwitchListener(private val onboardingActivity: OnboardingActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // This saves on every change, including toggle() calls from code.
        onboardingActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("is_round_screen", isChecked).apply()
        // apply() writes in the background, so the toast appears without waiting for the
        // preference write.
        Toast.makeText(
            onboardingActivity,
            if (isChecked) "已开启圆形屏幕模式" else "已关闭圆形屏幕模式",
            Toast.LENGTH_SHORT
        ).show()
    }
}
