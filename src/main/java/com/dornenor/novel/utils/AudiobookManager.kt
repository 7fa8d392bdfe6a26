/*
 * Reads the current page aloud with text-to-speech and keeps a playback control panel in step with
 * it. startPlay is the entry point. On its first call it checks for a usable engine, creates the
 * TextToSpeech instance and returns. onTtsInit later marks the engine ready and calls startPlay
 * again, which then speaks the text from textProvider and tells AudiobookService to play. The
 * flags playing, ready and initializing are shared by startPlay, announceError and the view
 * updaters, and stop resets playback and sends the service a stop action.
 */
package com.dornenor.novel.utils

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dornenor.novel.AudiobookService
import com.dornenor.novel.TTSEngineInstallActivity
import com.dornenor.novel.EngineProbeInitListener
import kotlin.jvm.internal.Ref.LongRef
import java.util.HashMap
import java.util.Locale

/**
 * textProvider must return a String, because startPlay casts its result. An empty string leads to
 * the next-chapter path instead of speech.
 */
class AudiobookManager(
    @JvmField val context: Context,
    val textProvider: () -> Any?,
    val pagePositionProvider: () -> Pair<Int, Int>,
    val pageSelector: (Int) -> Unit,
    val hasNextChapter: () -> Boolean,
    val nextChapterReady: (() -> Boolean)?
) {

    /**
     * Stays null until the first startPlay creates it, and is set back to null when initialization
     * fails.
     */
    var tts: TextToSpeech? = null
    var playing: Boolean = false
    var ready: Boolean = false
    /**
     * True only between creating the engine and onTtsInit. While it is set, startPlay returns at
     * once and the loading indicator is shown.
     */
    var initializing: Boolean = false

    var audioManager: AudioManager? = null
    var maxVolume: Int = 0
    var volume: Int = 0
    /**
     * Set when an empty page leads to waiting for the next chapter, and cleared by stop.
     */
    var continuousPlayback: Boolean = false

    var controlsView: View? = null
    var overlayView: View? = null
    var playButton: ImageButton? = null
    var previousButton: ImageButton? = null
    var nextButton: ImageButton? = null
    var closeButton: ImageButton? = null
    var volumeUpButton: TextView? = null
    var volumeDownButton: TextView? = null
    var titleView: TextView? = null
    var progressView: TextView? = null
    var volumeView: TextView? = null
    var loadingIndicator: ProgressBar? = null

    var onPlayAllFinished: (() -> Any?)? = null
    var onPlayAllFailed: (() -> Any?)? = null

    val pageDoneReceiver: PageDoneReceiver = PageDoneReceiver(this)

    /**
     * On success the request that created the engine is resumed by calling play() at the end. On
     * failure the engine is shut down and dropped, so the next play() builds a new one.
     */
    fun onTtsInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true
            initializing = false
            updateLoadingVisibility()

            // Chinese is requested first. A missing-data or unsupported result falls back to the
            // device's default locale.
            val langResult: Int? = tts?.setLanguage(Locale.CHINESE)
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("AudiobookManager", "\u4e0d\u652f\u6301\u4e2d\u6587\u8bed\u97f3\uff0c\u5c1d\u8bd5\u4f7f\u7528\u9ed8\u8ba4\u8bed\u8a00")
                tts?.setLanguage(Locale.getDefault())
            }

            // The listener is attached here so that it is in place before the startPlay call below
            // begins speaking.
            tts?.setOnUtteranceProgressListener(AudiobookUtteranceListener(this))

            // ready is already true and initializing false at this point, so this call passes both
            // guards and goes straight to speaking.
            startPlay()
            return
        }

        Log.e("AudiobookManager", "TTS\u521d\u59cb\u5316\u5931\u8d25\uff0c\u72b6\u6001\u7801: $status")
        Toast.makeText(context, "TTS\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u8bed\u97f3\u8bbe\u7f6e", Toast.LENGTH_LONG).show()
        ready = false
        initializing = false
        updateLoadingVisibility()
        // The failed engine is dropped, so the next play builds a new one.
        tts?.shutdown()
        tts = null
    }

    fun fadeOutPanel() {
        // Fades the panel to transparent over 200 ms, then runs DelayedPlaybackTask with code 4.
        controlsView?.animate()
            ?.alpha(0.0f)
            ?.setDuration(200L)
            ?.withEndAction(DelayedPlaybackTask(this, 4))
            ?.start()
    }

    fun startPlay() {
        // Each call rechecks the audiobook_enabled setting, which defaults to false, so nothing
        // plays until it is switched on.
        if (!context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("audiobook_enabled", false)) {
            Toast.makeText(context, "\u542c\u4e66\u529f\u80fd\u672a\u5f00\u542f\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u542f\u7528", Toast.LENGTH_SHORT).show()
            return
        }

        if (tts == null) {
            val hasTtsEngine = try {
                // A throwaway engine is created only to list the installed engines and is shut
                // down at once. Any exception counts as no engine.
                val tempTts = TextToSpeech(context, EngineProbeInitListener(1))
                val engines = tempTts.engines
                tempTts.shutdown()
                if (engines.isNullOrEmpty()) {
                    false
                } else {
                    // The built-in Pico engine alone does not count as a usable engine
                    engines.filter { it.name != "com.svox.pico" }.isNotEmpty()
                }
            } catch (e: Exception) {
                Log.e("AudiobookManager", "\u68c0\u67e5TTS\u5f15\u64ce\u5931\u8d25", e)
                false
            }

            // When no engine is found, the install screen opens. NEW_TASK is added because context
            // need not be an Activity.
            if (!hasTtsEngine) {
                Log.e("AudiobookManager", "\u672a\u68c0\u6d4b\u5230\u53ef\u7528\u7684TTS\u5f15\u64ce")
                val installIntent = Intent(context, TTSEngineInstallActivity::class.java)
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(installIntent)
                initializing = false
                updateLoadingVisibility()
                return
            }

            initializing = true
            updateLoadingVisibility()

            // An empty tts_engine setting selects the system default engine. Otherwise that engine
            // package is requested by name.
            val selectedEngine = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("tts_engine", "") ?: ""

            tts = if (selectedEngine.isNotEmpty()) {
                TextToSpeech(context, EngineInitListener(this, selectedEngine), selectedEngine)
            } else {
                TextToSpeech(context, TtsInitListener(this))
            }
            // Returns without speaking. Playback resumes when onTtsInit calls startPlay.
            return
        }

        if (initializing) {
            Log.w("AudiobookManager", "TTS\u6b63\u5728\u521d\u59cb\u5316\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            return
        }

        // Reached when an engine exists but is neither initializing nor ready, as after a failed
        // speak attempt on a live engine.
        if (!ready) {
            Toast.makeText(context, "\u8bed\u97f3\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show()
            Log.w("AudiobookManager", "TTS\u672a\u5c31\u7eea\uff0c\u65e0\u6cd5\u64ad\u653e")
            return
        }

        val content = textProvider.invoke() as String
        if (content.isEmpty()) {
            // For an empty page with another chapter available, continuousPlayback is set and
            // ChapterWaitTask is posted to the main thread with a LongRef starting at 0. With no
            // further chapter, playback stops.
            if (hasNextChapter == null || nextChapterReady == null) {
                Toast.makeText(context, "\u5185\u5bb9\u4e3a\u7a7a", Toast.LENGTH_SHORT).show()
                return
            }

            if (hasNextChapter()) {
                continuousPlayback = true
                val elapsedMs = LongRef()
                Handler(Looper.getMainLooper()).post(ChapterWaitTask(this, elapsedMs, 1))
            } else {
                Toast.makeText(context, "\u6240\u6709\u7ae0\u8282\u64ad\u653e\u5b8c\u6bd5", Toast.LENGTH_SHORT).show()
                stop()
            }
            return
        }

        tts?.let {
            // API 21 and later speak through SpeechUtils. Older versions pass the utterance id
            // page_utterance in a params map with QUEUE_FLUSH, which drops anything still queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SpeechUtils.speakPage(it, content)
            } else {
                val utteranceArgs = HashMap<String, String>()
                utteranceArgs["utteranceId"] = "page_utterance"
                it.speak(content, TextToSpeech.QUEUE_FLUSH, utteranceArgs)
            }
        }

        playing = true
        updatePlayIcon()

        // The service receives the same text that was just spoken, in extra_content.
        val serviceIntent = Intent(context, AudiobookService::class.java)
        serviceIntent.action = "com.dornenor.novel.ACTION_PLAY"
        serviceIntent.putExtra("extra_content", content)
        context.startService(serviceIntent)
    }

    fun announceError(message: String) {
        // Does nothing unless the engine is ready. On older APIs the message is queued with
        // QUEUE_ADD behind current speech rather than replacing it.
        if (ready) {
            tts?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SpeechUtils.speakError(it, message)
                } else {
                    val utteranceArgs = HashMap<String, String>()
                    utteranceArgs["utteranceId"] = "error_message"
                    tts?.speak(message, TextToSpeech.QUEUE_ADD, utteranceArgs)
                }
            }
        }
    }

    fun stop() {
        // Speech halts, both flags reset and the panel fades before the service gets ACTION_STOP.
        tts?.stop()
        playing = false
        continuousPlayback = false
        updatePlayIcon()
        fadeOutPanel()

        val serviceIntent = Intent(context, AudiobookService::class.java)
        serviceIntent.action = "com.dornenor.novel.ACTION_STOP"
        context.startService(serviceIntent)
    }

    fun updateLoadingVisibility() {
        loadingIndicator?.visibility = if (initializing) View.VISIBLE else View.GONE
    }

    fun updatePlayIcon() {
        playButton?.setImageResource(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    fun updateVolumeDisplay() {
        volume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
        maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15

        // Integer division truncates, so a volume of 7 out of 15 gives 700 / 15 = 46, shown as
        // "46%". With no audioManager the values 0 and 15 give "0%".
        val percent = if (maxVolume > 0) volume * 100 / maxVolume else 0
        volumeView?.text = String.format("%d%%", percent)
    }

    fun updateStatus(status: String) {
        progressView?.text = status
    }

    fun dpToPx(dp: Float): Int = toPixels(this, dp)

    fun show() {
        controlsView?.visibility = View.VISIBLE
    }

    // The panel's controls run through PlaybackControlListener, which holds each action's body.
    fun close() = PlaybackControlListener(this, 0).onClick(closeButton)

    /**
     * Each control builds a new listener with its own action code and calls onClick directly with
     * the matching view.
     */
    fun hide() = PlaybackControlListener(this, 1).onClick(overlayView)

    fun volumeUp() = PlaybackControlListener(this, 2).onClick(volumeUpButton)

    fun volumeDown() = PlaybackControlListener(this, 3).onClick(volumeDownButton)

    fun playPause() = PlaybackControlListener(this, 4).onClick(playButton)

    fun prev() = PlaybackControlListener(this, 5).onClick(previousButton)

    fun next() = PlaybackControlListener(this, 6).onClick(nextButton)

    companion object {
        fun toPixels(manager: AudiobookManager, dp: Float): Int {
            val context = manager.context
            // A 1080 px wide screen gives 1080 / 384 = 2.8125 before coerceIn is applied with the
            // bounds 0.9 and 1.1.
            var scaleFactor = context.resources.displayMetrics.widthPixels.toFloat() / 384.0f
            // The 2.8125 from the example therefore becomes 1.1. A ui_scale of 120 then gives
            // 1.32, which is inside the second clamp of 0.7 to 1.5, so 10 dp becomes 13.2 dp
            // before conversion.
            scaleFactor = scaleFactor.coerceIn(0.9f, 1.1f)
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            scaleFactor *= prefs.getInt("ui_scale", 100).toFloat() / 100.0f
            scaleFactor = scaleFactor.coerceIn(0.7f, 1.5f)
            val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp * scaleFactor,
                context.resources.displayMetrics
            )
            // toInt truncates, so a result such as 34.65 px becomes 34.
            return px.toInt()
        }

        fun setMargins(view: View, left: Int, right: Int, bottom: Int) {
            // Only LinearLayout params are changed, and any other type leaves the view untouched.
            // The top margin is always set to 0.
            val layoutParams = view.layoutParams as? LinearLayout.LayoutParams
            layoutParams?.let {
                it.setMargins(left, 0, right, bottom)
                view.layoutParams = it
            }
        }
    }
}
