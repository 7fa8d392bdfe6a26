/*
 * Passes each TextToSpeech init status straight to owner.onTtsInit, as TtsInitListener does.
 */
package com.dornenor.novel.utils

import android.speech.tts.TextToSpeech

/**
 * TTS引擎初始化监听器。用于指定引擎初始化的回调。
 */
class EngineInitListener(
    val owner: AudiobookManager,
    val selectedEngine: String
) : TextToSpeech.OnInitListener {

    override fun onInit(status: Int) {
        owner.onTtsInit(status)
    }
}
