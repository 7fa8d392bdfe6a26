package app.task

import android.app.Activity
import android.os.Build
import androidx.appcompat.widget.Toolbar
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.q_2
import androidx.lifecycle.K_2
import androidx.lifecycle.Lifecycle
import app.action.PostedAction
import app.common.BookshelfFragment
import app.common.TypefaceFactory
import app.field.DropdownDelegate
import app.field.IconDelegate
import app.loader.FontFiles
import app.recreate.RecreateHelper
import app.recreate.Recreator
import app.schedule.Holder
import app.sheet.SettleTracker
import com.google.android.material.sidesheet.SideSheetBehavior

/**
 * Runs the action picked by kind; target must be of the type that kind casts to, or the cast
 * throws.
 */
class DeferredAction(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as Expandable).panel.jumpToCurrentState()
            1 -> {
                val tracker = target as SettleTracker
                // Cleared first, so pending is already false while settleTo runs.
                tracker.pending = false
                val behavior = tracker.sheet as SideSheetBehavior<*>
                val drag = behavior.i
                if (drag != null && drag.continueSettling()) tracker.settleTo(tracker.targetState)
                else if (behavior.h == 2) behavior.r(tracker.targetState)
            }
            2 -> (target as IconDelegate).enableTouch(true)
            3 -> (target as DropdownDelegate).also {
                // Read once; act sees the new state while popupShowing still holds the previous
                // one until the next line.
                val popupShowing = it.dropdown.isPopupShowing()
                it.act(popupShowing)
                it.popupShowing = popupShowing
            }
            4 -> {
                val loader = target as q_2
                // Returns without loading when h is null at start; h is checked again under the
                // same lock before each callback.
                synchronized(loader.d) { if (loader.h == null) return }
                try {
                    val result = loader.d()
                    if (result.resultCode == 2) synchronized(loader.d) {
                        // Only takes and releases the lock.
                    }
                    // Any code other than 0 is thrown and so reported through onFailed in the
                    // catch below.
                    if (result.resultCode != 0) throw RuntimeException("fetchFonts result is not OK. (${result.resultCode})")
                    val repo = try {
                        // Each k_2.a is paired with a k_2.b in finally, so the pairs stay balanced
                        // when a step throws.
                        androidx.core.os.k_2.a("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceFactory.impl.createFromFonts(loader.a, arrayOf(result), 0)
                        val buffer = FontFiles.mapFile(loader.a, result.location)
                        // A null buffer and a null typeface both fail with the same message.
                        if (buffer == null || typeface == null) throw RuntimeException("Unable to open file.")
                        try {
                            androidx.core.os.k_2.a("EmojiCompat.MetadataRepo.create")
                            MetadataRepo(typeface, FontFiles.parseMetadata(buffer))
                        } finally {
                            androidx.core.os.k_2.b()
                        }
                    } finally {
                        androidx.core.os.k_2.b()
                    }
                    synchronized(loader.d) { loader.h?.onLoaded(repo) }
                    // loader.b() runs after both onLoaded and onFailed.
                    loader.b()
                } catch (e: Throwable) {
                    synchronized(loader.d) { loader.h?.onFailed(e) }
                    loader.b()
                }
            }
            5 -> {
                val owner = target as K_2
                val registry = owner.f
                // ON_PAUSE is dispatched only when b is 0. ON_STOP needs a at 0 and c set, so it
                // never comes before a pause dispatched now or on an earlier run.
                if (owner.b == 0) {
                    owner.c = true
                    registry.e(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.e(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }
            6 -> (target as Holder).runner.run {
                // Cleared before flush runs.
                scheduled = false
                flush()
            }
            7 -> (target as com.google.android.material.timepicker.e_2).k()
            8 -> com.journeyapps.barcodescanner.i_2.a((target as BookshelfFragment).scanner as com.journeyapps.barcodescanner.i_2)
            9 -> (target as Toolbar).K?.item?.collapseActionView()
            else -> onActivityStateChanged(target as Activity)
        }
    }

    /**
     * A finishing activity is left alone. From API 28 recreate() is called directly.
     */
    private fun onActivityStateChanged(activity: Activity) {
        if (activity.isFinishing) return
        if (Build.VERSION.SDK_INT>=28) activity.recreate()
        else {
            // Below API 28 the relaunch goes through reflection; any failure falls back to recreate().
            val isO = Build.VERSION.SDK_INT==Build.VERSION_CODES.O || Build.VERSION.SDK_INT==Build.VERSION_CODES.O_MR1
            val method = RecreateHelper.invokeMethod
            // O and O_MR1 need the reflective method; other versions below 28 need at least one of
            // the two fields. Without them, plain recreate().
            if ((isO && method==null) || (RecreateHelper.mainField==null && RecreateHelper.altField==null)) {
                activity.recreate()
                return
            }
            try {
                val value = RecreateHelper.valueField.get(activity)
                // token is read only when value is not null.
                val token = if (value != null) RecreateHelper.tokenField.get(activity) else null
                if (value != null && token != null) {
                    val application = activity.application
                    val callbacks = Recreator(activity)
                    application.registerActivityLifecycleCallbacks(callbacks)
                    val handler = RecreateHelper.handler
                    // The kind 5 post is queued before the relaunch. The kind 6 post is in
                    // finally, so it is queued even if the relaunch throws.
                    handler.post(PostedAction(5, callbacks, value))
                    try {
                        if (!isO) activity.recreate() else method?.invoke(token, value, null, null, 0, false, null, null, false, false)
                    } finally {
                        handler.post(PostedAction(6, application, callbacks))
                    }
                    // Skips the fallback recreate below.
                    return
                }
            } catch (t: Throwable) {
                // Falls through to the plain recreate below.
            }
            // Reached when value or token is null, or a reflective step threw.
            activity.recreate()
        }
    }

}
