/*
 * Runs one deferred playback step on the main looper, with taskType choosing the step. Types 0, 1
 * and 2, and any unlisted value, call owner.startPlay(). Type 3 either starts waiting for the next
 * chapter or stops with a final status. Type 4 hides the controls view, and type 5 speaks the
 * current page directly. PlaybackControlListener posts types 0 and 1, and ChapterWaitTask posts
 * types 5 and 6.
 */
package com.dornenor.novel.utils

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Handler 延迟任务包装类，根据 taskType 执行不同的播放操作。
 */
class DelayedPlaybackTask(val owner: AudiobookManager, val taskType: Int) : Runnable {
    override fun run() {
        when (taskType) {
            0, 1, 2 -> {
                owner.startPlay()
            }
            3 -> {
                if (owner.hasNextChapter()) {
                    // Set before posting, because ChapterWaitTask returns at once if it finds this
                    // flag false. The fresh LongRef starts each wait at 0 ms.
                    owner.continuousPlayback = true
                    // 轮询等待下一章加载完成
                    Handler(Looper.getMainLooper()).post(
                        ChapterWaitTask(owner, Ref.LongRef(), 0)
                    )
                } else {
                    // Reached when no further chapter exists: updates the status, stops the owner
                    // and tells the user.
                    owner.updateStatus("所有章节已播放完毕")
                    owner.stop()
                    Toast.makeText(
                        owner.context,
                        "所有章节播放完毕",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            4 -> {
                owner.controlsView?.let { v ->
                    v.visibility = View.GONE
                    // Alpha is restored while the view is hidden, so a later show does not start
                    // faded.
                    v.alpha = 1f
                }
            }
            5 -> {
                // Flushes any earlier utterance before the page is spoken again.
                owner.tts?.stop()
                // textProvider must return a String here; any other type makes the cast throw.
                val text = owner.textProvider() as String
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    owner.tts?.let { SpeechUtils.speakPage(it, text) }
                } else {
                    // 旧版接口通过参数表传入 utteranceId
                    val params = HashMap<String, String>()
                    params["utteranceId"] = "page_utterance"
                    owner.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params)
                }
                // Marks the owner as playing and refreshes the icon without going through
                // startPlay.
                owner.playing = true
                owner.updatePlayIcon()
            }
            else -> {
                owner.startPlay()
            }
        }
    }

}
