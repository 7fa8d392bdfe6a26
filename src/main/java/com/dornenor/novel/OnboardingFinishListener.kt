/*
 * Handles the confirm button of the onboarding dialog. It marks onboarding as complete in the
 * private app_settings preferences, opens MainActivity and finishes the onboarding screen.
 */
package com.dornenor.novel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent

class OnboardingFinishListener(private val onboardingActivity: OnboardingActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onboardingActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("onboarding_completed", true).apply()
        // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so Back cannot
        // return to onboarding.
        onboardingActivity.startActivity(
            Intent(
                onboardingActivity,
                MainActivity::class.java
            ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        onboardingActivity.finish()
    }
}
