/*
 * Walks the launch as a user would see it, one activity per loop round, and ends with an indented
 * text dump of the last screen's visible views, one line per view.
 */
package com.dornenor.novel

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test: the README's start command. Android's part is played by Robolectric: it starts the
 * manifest's launcher activity through the real App, follows the activities it opens, lets the
 * main looper settle and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Each round builds the activity the previous one asked for; the loop stops once idling
        // yields no further started activity, which leaves activity as the last one built.
        while (intent != null) {
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
            // As on Android, an activity that finishes in onCreate is not started.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            activity = controller.get()
            // Idling runs posted work, so a startActivity call made from a handler rather than
            // from onCreate is recorded before the queue is read.
            ShadowLooper.idleMainLooper()
            intent = shadowOf(app).nextStartedActivity
        }
        println("Screen: ${activity!!.javaClass.name}")
        print(activity.window.decorView, 0)
    }

    private fun print(view: View, depth: Int) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID && view.id != 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        // For example, a visible TextView at depth 2 with id title showing 书架 prints as four
        // spaces followed by TextView #title "书架".
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
