package com.dornenor.novel.utils;

import android.speech.tts.TextToSpeech;
import android.util.Size;

/**
 * Both methods use fixed utterance ids, so listeners cannot tell repeated calls apart.
 */
public abstract class SpeechUtils {
    // Queue mode 1 appends to the queue
    public static void speakError(TextToSpeech tts, CharSequence message) {
        tts.speak(message, 1, null, "error_message");
    }

    // Queue mode 0 flushes the queue
    public static void speakPage(TextToSpeech tts, String text) {
        tts.speak(text, 0, null, "page_utterance");
    }

    public static void readWidth(Size size) {
        size.getWidth();
    }

    public static void readHeight(Size size) {
        size.getHeight();
    }

}
