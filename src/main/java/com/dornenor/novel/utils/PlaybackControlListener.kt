/*
 * Handles taps on the player controls. Each instance is bound to one action and calls back into
 * the shared AudiobookManager. The volume actions read the music stream's current and maximum
 * levels, move by 10 percent of the range, write the result back and refresh the display.
 * Play/pause either stops speech and sends a pause action to AudiobookService, or calls startPlay.
 * The page actions stop speech, select the page through pageSelector, then post
 * DelayedPlaybackTask 100 ms later to resume.
 */
package com.dornenor.novel.utils

import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.dornenor.novel.AudiobookService

/**
 * The action value selects the operation. 0 and 1 fade out the panel, 2 and 3 step the volume up
 * or down, 4 toggles play/pause, 5 goes to the previous page, and any other value goes to the
 * next page.
 */
class PlaybackControlListener(val owner: AudiobookManager, val action: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                owner.fadeOutPanel()
                return
            }
            1 -> {
                owner.fadeOutPanel()
                return
            }
            2 -> {
                // Falls back to 15 and 0 when audioManager is null; setStreamVolume is then
                // skipped, but owner.volume still changes.
                owner.maxVolume = owner.audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15
                owner.volume = owner.audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
                // Works in whole percent with integer division. For example, volume 7 of 15 gives
                // 46%, the target is 56%, and 15*56/100 = 8.
                val curPercent = if (owner.maxVolume > 0) owner.volume * 100 / owner.maxVolume else 0
                val targetPercent = (curPercent + 10).coerceAtMost(100)
                val targetVolume = owner.maxVolume * targetPercent / 100
                val finalVolume = targetVolume.coerceAtMost(owner.maxVolume)
                // Flag 0 sets the level without showing the system volume UI.
                owner.audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, 0)
                owner.volume = finalVolume
                owner.updateVolumeDisplay()
            }
            3 -> {
                owner.maxVolume = owner.audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15
                owner.volume = owner.audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
                val curPercent = if (owner.maxVolume > 0) owner.volume * 100 / owner.maxVolume else 0
                val targetPercent = (curPercent - 10).coerceAtLeast(0)
                // Rounding down happens twice: 8 of 15 is 53%, minus 10 is 43%, and 15*43/100 = 6,
                // a drop of two steps.
                val targetVolume = owner.maxVolume * targetPercent / 100
                val finalVolume = targetVolume.coerceAtLeast(0)
                owner.audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, 0)
                owner.volume = finalVolume
                owner.updateVolumeDisplay()
            }
            4 -> {
                if (owner.playing) {
                    // Pausing stops speech at once; the service is told separately through the
                    // intent below.
                    owner.tts?.stop()
                    owner.playing = false
                    // A next chapter still awaited is not spoken once it has loaded.
                    owner.continuousPlayback = false
                    owner.updatePlayIcon()
                    // The pause reaches AudiobookService as an intent action through startService.
                    val intent = Intent(owner.context, AudiobookService::class.java)
                    intent.action = "com.dornenor.novel.ACTION_PAUSE"
                    owner.context.startService(intent)
                } else {
                    owner.startPlay()
                }
                return
            }
            5 -> {
                // pagePositionProvider returns the current index and the page count; only the
                // index is used here.
                val (currentIdx, _) = owner.pagePositionProvider()
                // On the first page nothing happens. Only the last-page case shows a toast.
                if (currentIdx > 0) {
                    // Speech is stopped and the icon reset before the page changes, so the old
                    // page is not read over the new one.
                    val prevIdx = currentIdx - 1
                    owner.tts?.stop()
                    owner.playing = false
                    owner.updatePlayIcon()

                    owner.pageSelector(prevIdx)
                    // Playback resumes 100 ms after pageSelector has been called, posted on
                    // the main looper.
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedPlaybackTask(owner, 1),
                        100
                    )
                }
                return
            }
            else -> {
                // Both values are needed to detect the last page.
                val (currentIdx, totalCount) = owner.pagePositionProvider()
                // totalCount - 1 is the last valid page index.
                if (currentIdx < totalCount - 1) {
                    val nextIdx = currentIdx + 1
                    owner.tts?.stop()
                    owner.playing = false
                    owner.updatePlayIcon()

                    owner.pageSelector(nextIdx)

                    // Type 0 resumes through startPlay, as type 1 does for the previous page.
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedPlaybackTask(owner, 0),
                        100
                    )
                } else {
                    // On the last page nothing changes and playback keeps its current state.
                    Toast.makeText(owner.context, "已经是最后一页", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }
}
