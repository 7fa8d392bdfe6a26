/*
 * Polls, on the main looper, until the owner reports that the next chapter is ready, then hands
 * off to DelayedPlaybackTask after 300 ms. Each run adds 200 ms to the shared elapsedMs counter
 * and asks owner.nextChapterReady. It then reposts itself 200 ms later, gives up at 5000 ms with a
 * log and a toast, or clears continuousPlayback and schedules playback. owner.continuousPlayback
 * is the cancel flag: a run that finds it false ends the chain. taskType only picks the follow-up
 * task, type 5 for 0 and type 6 for anything else.
 */
package com.dornenor.novel.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Polls owner.nextChapterReady until it returns true or 5000 ms accumulate. elapsedMs holds the
 * elapsed milliseconds across reposts of this same instance.
 */
class ChapterWaitTask(val owner: AudiobookManager, val elapsedMs: Ref.LongRef, val taskType: Int) :
    Runnable {
    override fun run() {
        when (taskType) {
            0 -> {
                // Returning here ends the chain without a repost; PlaybackControlListener's pause
                // action clears this flag.
                if (!owner.continuousPlayback) return
                // Time is counted per run, not by clock. Runs 1 to 24 (200 to 4800 ms) call
                // nextChapterReady, and run 25 times out.
                elapsedMs.element += 200
                // The timeout clears the flag so the owner leaves continuous mode instead of
                // waiting forever.
                if (elapsedMs.element >= 5000) {
                    Log.e("AudiobookManager", "等待新章节加载超时")
                    owner.continuousPlayback = false
                    Toast.makeText(owner.context, "章节加载超时", Toast.LENGTH_SHORT).show()
                } else {
                    // A null nextChapterReady counts as not ready, so a missing callback polls
                    // until the timeout.
                    val ok = owner.nextChapterReady?.invoke() ?: false
                    if (ok) {
                        // Cleared so the wait is over. The DelayedPlaybackTask type 5 that follows
                        // does not read this flag.
                        owner.continuousPlayback = false
                        Handler(Looper.getMainLooper()).postDelayed(
                            DelayedPlaybackTask(owner, 5),
                            300
                        )
                    } else {
                        // Reposting this same instance keeps the same elapsedMs, so the 5000 ms
                        // limit covers the whole chain.
                        Handler(Looper.getMainLooper()).postDelayed(this, 200)
                    }
                }
            }
            else -> {
                // Same loop as type 0; only the follow-up task type differs.
                if (!owner.continuousPlayback) return
                elapsedMs.element += 200
                if (elapsedMs.element >= 5000) {
                    Log.e("AudiobookManager", "等待新章节加载超时")
                    owner.continuousPlayback = false
                    Toast.makeText(owner.context, "章节加载超时", Toast.LENGTH_SHORT).show()
                } else {
                    val ok = owner.nextChapterReady?.invoke() ?: false
                    if (ok) {
                        owner.continuousPlayback = false
                        // Type 6 falls to DelayedPlaybackTask's default branch, which calls
                        // owner.startPlay().
                        Handler(Looper.getMainLooper()).postDelayed(
                            DelayedPlaybackTask(owner, 6),
                            300
                        )
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed(this, 200)
                    }
                }
            }
        }
    }
}
