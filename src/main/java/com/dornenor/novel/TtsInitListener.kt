/*
 * Runs when the service's TextToSpeech engine finishes starting: on success it selects Chinese,
 * and it logs when language data is missing or unsupported, or when initialisation failed. Nothing
 * is retried.
 */
package com.dornenor.novel

import android.speech.tts.TextToSpeech
import com.dornenor.novel.utils.ErrorLogger
import java.util.Locale

/**
 * TTS 初始化监听器（TextToSpeech.OnInitListener）
 */
class TtsInitListener(val service: AudiobookService) : TextToSpeech.OnInitListener {

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // If service.tts is null, result is null and nothing is logged.
            val result = service.tts?.setLanguage(Locale.CHINESE)
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                result == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                ErrorLogger.writeErrorLog("AudiobookService", "不支持中文语音", null)
            }
        } else {
            ErrorLogger.writeErrorLog("AudiobookService", "TTS初始化失败", null)
        }
    }
}
