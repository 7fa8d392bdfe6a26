package com.dornenor.novel

import android.widget.CompoundButton
import android.widget.Toast

class RoundScreenSwitchListener(private val onboardingActivity: OnboardingActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // This saves on every change, including toggle() calls from code. A toast duration of 0 is
        // Toast.LENGTH_SHORT.
        onboardingActivity.getSharedPreferences("app_settings", 0)
            .edit().putBoolean("is_round_screen", isChecked).apply()
        Toast.makeText(
            onboardingActivity,
            if (isChecked) "已开启圆形屏幕模式" else "已关闭圆形屏幕模式",
            0
        ).show()
    }
}
