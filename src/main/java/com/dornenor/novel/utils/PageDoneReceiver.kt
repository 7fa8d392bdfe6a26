package com.dornenor.novel.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref

/**
 * Receives AUDIOBOOK_PLAY and AUDIOBOOK_PAUSE from AudiobookService, and AUDIOBOOK_PAGE_DONE from
 * AudiobookUtteranceListener: turns the page and speaks the next one; at a chapter's end waits for
 * the next chapter, and at the book's end stops.
 */
class PageDoneReceiver(val owner: AudiobookManager) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // AudiobookService relays its notification's play and pause buttons: the panel's play
        // button acts for them unless the reader already plays or pauses.
        when (intent?.action) {
            "com.dornenor.novel.AUDIOBOOK_PLAY" -> if (!owner.playing) owner.playPause()
            "com.dornenor.novel.AUDIOBOOK_PAUSE" -> if (owner.playing) owner.playPause()
        }
        if (intent?.action != "com.dornenor.novel.AUDIOBOOK_PAGE_DONE") return
        // After pause or stop, or while the next chapter is awaited, a finished utterance does not
        // move on.
        if (!owner.playing || owner.continuousPlayback) return
        val page = owner.currentPage()
        // Asked before turning: on a chapter's last page turnToNextPage already starts the next
        // chapter.
        val hasNext = owner.hasNextChapter()
        owner.lastPageText = owner.textProvider()
        owner.turnToNextPage()
        val handler = Handler(Looper.getMainLooper())
        if (owner.currentPage() != page) {
            handler.post(DelayedPlaybackTask(owner, 5))
        } else if (hasNext) {
            owner.continuousPlayback = true
            handler.post(ChapterWaitTask(owner, Ref.LongRef(), 0))
        } else {
            // No chapter follows, so task 3 stops with 所有章节播放完毕.
            handler.post(DelayedPlaybackTask(owner, 3))
        }
    }
}
