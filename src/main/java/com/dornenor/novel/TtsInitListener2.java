package com.dornenor.novel;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener2 implements TextToSpeech.OnInitListener {
    public final int variant;

    public TtsInitListener2(final int variant) {
        this.variant = variant;
    }

    @Override
    public final void onInit(final int status) {
        // Only variant 0 goes on. No variant reads the status.
        if (this.variant != 0) {
            return;
        }
        final int requestCode = AudiobookService.DEFAULT_REQUEST_CODE;
    }

    private final void onCodeChanged(final int code) {
    }
}
