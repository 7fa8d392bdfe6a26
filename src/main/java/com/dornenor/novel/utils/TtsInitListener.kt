/*
 * Passes each TextToSpeech init status unchanged to owner.onTtsInit.
 */
package com.dornenor.novel.utils

import android.speech.tts.TextToSpeech

/**
 * TTS初始化监听器。
 */
class TtsInitListener(val owner: AudiobookManager) : TextToSpeech.OnInitListener {

    override fun onInit(status: Int) {
        owner.onTtsInit(status)
    }
}
