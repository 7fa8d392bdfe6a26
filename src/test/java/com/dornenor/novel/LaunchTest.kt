/*
 * Checks the cold start: the launcher intent resolves to MainActivity, which finishes during
 * create and starts OnboardingActivity. That onboarding screen, built from the exact intent
 * MainActivity fired, shows a default font size of 16.
 */
package com.dornenor.novel

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstLaunchOpensOnboarding() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        // No onboarding_completed preference is written in this test, so MainActivity hands off to
        // onboarding instead of showing the shelf.
        assertTrue(main.isFinishing)
        val next: Intent = shadowOf(app).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
        assertEquals("16", onboarding.findViewById<android.widget.TextView>(R.id.fontSizeValue).text.toString())
    }
}
