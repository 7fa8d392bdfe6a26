/*
 * Wraps TextToSpeech.speak: error messages queue after current speech, while a page flushes the
 * queue, each under its own utterance id.
 */
package com.dornenor.novel.utils;

import android.speech.tts.TextToSpeech;

public abstract class SpeechUtils {
    public static void speakError(TextToSpeech tts, CharSequence message) {
        tts.speak(message, TextToSpeech.QUEUE_ADD, null, "error_message");
    }

    public static void speakPage(TextToSpeech tts, String text) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "page_utterance");
    }
}
