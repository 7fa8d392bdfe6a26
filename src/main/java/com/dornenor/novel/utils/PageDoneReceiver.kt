/*
 * A broadcast receiver that drives an AudiobookManager. The relayed control actions map onto
 * playPause, next and prev, and the page-done action advances playback. Advancing reads the
 * position through the owner's pagePositionProvider and selects the following page through its
 * pageSelector. It then posts a DelayedPlaybackTask to the main looper, where task 0 speaks the
 * page and task 3 moves to the next chapter.
 */
package com.dornenor.novel.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * Receives AUDIOBOOK_PLAY, AUDIOBOOK_PAUSE, AUDIOBOOK_NEXT_PAGE and AUDIOBOOK_PREV_PAGE from
 * AudiobookService, and AUDIOBOOK_PAGE_DONE from AudiobookUtteranceListener: turns the page and
 * speaks the next one; after a chapter's last page moves on to the next chapter, and at the book's
 * end stops.
 */
class PageDoneReceiver(val owner: AudiobookManager) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // AudiobookService relays its notification's buttons: the panel's play button acts for
        // play and pause unless the reader already plays or pauses, and its page buttons for
        // 上一页 and 下一页.
        when (intent?.action) {
            "com.dornenor.novel.AUDIOBOOK_PLAY" -> if (!owner.playing) owner.playPause()
            "com.dornenor.novel.AUDIOBOOK_PAUSE" -> if (owner.playing) owner.playPause()
            "com.dornenor.novel.AUDIOBOOK_NEXT_PAGE" -> owner.next()
            "com.dornenor.novel.AUDIOBOOK_PREV_PAGE" -> owner.prev()
        }
        // The four control actions were already handled above and stop here; only the page-done
        // action goes on.
        if (intent?.action != "com.dornenor.novel.AUDIOBOOK_PAGE_DONE") return
        // After pause or stop, or while the next chapter is awaited, a finished utterance does not
        // move on.
        if (!owner.playing || owner.continuousPlayback) return
        // The provider returns the current zero-based page and the chapter's page count as a pair.
        val (page, count) = owner.pagePositionProvider()
        // With a count of 3, pages 0 and 1 move to the next page, while page 2, the last, takes
        // the chapter path.
        if (page < count - 1) {
            // startPlay speaks the page; on a chapter's empty closing page it loads the next chapter.
            owner.pageSelector(page + 1)
            // Posting runs the playback on the main thread after onReceive has returned, whichever
            // thread delivered the broadcast.
            Handler(Looper.getMainLooper()).post(DelayedPlaybackTask(owner, 0))
        } else {
            // Task 3 loads the next chapter and speaks it, or stops with 所有章节播放完毕.
            Handler(Looper.getMainLooper()).post(DelayedPlaybackTask(owner, 3))
        }
    }
}
