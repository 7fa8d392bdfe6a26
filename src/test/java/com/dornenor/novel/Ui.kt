/*
 * Helpers the UI tests share: a launched main screen, two polling waits that differ in whether the
 * looper's clock moves, and depth-first searches of a view tree by text.
 */
package com.dornenor.novel

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the UI tests: the main screen after onboarding, waiting for background work, finding views by text. */
object Ui {
    /**
     * onboarding_completed is committed before the launch intent is built into an activity, so
     * setup runs the main screen through create, start and resume.
     */
    fun mainScreen(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app_settings", 0).edit().putBoolean("onboarding_completed", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    /** Real time the waits allow, enough for a busy machine. */
    private const val TIMEOUT_MS = 60000

    /**
     * Alternates 50 ms real sleeps with running due main-looper work without moving its clock; on
     * timeout it throws IllegalStateException naming the latest toast.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(condition()) { "timed out; last toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
    }

    /** Like waitFor, but lets the main looper's clock run on, so that delayed work happens too. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        do {
            // Each round moves the looper clock on by 25 ms, so a 2 s postDelayed runs after about
            // 80 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25))
            if (condition()) return
            Thread.sleep(25)
        } while (System.currentTimeMillis() < end)
        check(condition()) { "timed out" }
    }

    /**
     * Collects the text of visible TextViews in depth-first order; each TextView's own visibility
     * is what decides.
     */
    fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString())

    /**
     * Returns the first view, depth-first, whose text equals text exactly; visibility is not
     * checked.
     */
    fun withText(view: View, text: String): View? =
        if (view is TextView && view.text.toString() == text) view
        else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else null

    /** Clicks the view showing text in the newest dialog. */
    fun clickInDialog(text: String) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // Throws if no view in the dialog shows text; idling afterwards runs the click's posted
        // work.
        withText(dialog.window!!.decorView, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
