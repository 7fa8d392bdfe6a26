/*
 * One click handler serves every onboarding settings control, and the action code fixed at
 * construction picks its behavior. Codes 0 and 1 move the activity's fontSizeValue down or up by
 * one within 10..32. Codes 2 and 3 move uiScaleValue by 5 within 10..150. Each change is written
 * to app_settings before the matching preview refresh is called. Code 4 flips the round-screen
 * switch, and any other code opens the final confirmation dialog.
 */
package com.dornenor.novel

import android.app.AlertDialog
import android.content.Context
import android.view.View

class SettingsClickListener(
    private val onboardingActivity: OnboardingActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Each range check runs before the change, so a click at a limit writes nothing and skips
        // the preview refresh.
        when (action) {
        0 -> {
            if (onboardingActivity.fontSizeValue > 10) {
                onboardingActivity.fontSizeValue--
                onboardingActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit().putInt("font_size", onboardingActivity.fontSizeValue).apply()
                onboardingActivity.updateFontSizePreview()
            }
        }
        1 -> {
            if (onboardingActivity.fontSizeValue < 32) {
                onboardingActivity.fontSizeValue++
                onboardingActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit().putInt("font_size", onboardingActivity.fontSizeValue).apply()
                onboardingActivity.updateFontSizePreview()
            }
        }
        2 -> {
            if (onboardingActivity.uiScaleValue > 10) {
                onboardingActivity.uiScaleValue -= 5
                // The clamp runs after the step: from 12, a step of 5 gives 7, which is raised
                // back to 10.
                if (onboardingActivity.uiScaleValue < 10) onboardingActivity.uiScaleValue = 10
                onboardingActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit().putInt("ui_scale", onboardingActivity.uiScaleValue).apply()
                onboardingActivity.updateUiScalePreview()
            }
        }
        3 -> {
            if (onboardingActivity.uiScaleValue < 150) {
                onboardingActivity.uiScaleValue += 5
                // From 148, a step of 5 gives 153, which is cut back to 150.
                if (onboardingActivity.uiScaleValue > 150) onboardingActivity.uiScaleValue =
                    150
                onboardingActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit().putInt("ui_scale", onboardingActivity.uiScaleValue).apply()
                onboardingActivity.updateUiScalePreview()
            }
        }
        4 -> {
            // This only flips the switch; saving and the toast are left to the change listener
            // attached to it.
            onboardingActivity.roundScreenSwitch.toggle()
        }
        else -> {
            // Confirm goes to OnboardingFinishListener, which records completion and moves on;
            // Cancel is handled by OnboardingDialogClickListener.
            AlertDialog.Builder(onboardingActivity)
                .setTitle("确认设置")
                .setMessage("请确认文字大小合适，后续无法修改。")
                .setPositiveButton("确认", OnboardingFinishListener(onboardingActivity))
                .setNegativeButton("取消", OnboardingDialogClickListener())
                .show()
        }
    }
}
}
