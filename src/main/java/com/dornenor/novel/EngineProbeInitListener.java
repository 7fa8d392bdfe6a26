/*
 * Handles the init callback of a probing TextToSpeech. The variant is fixed at construction, and
 * onInit returns without changing any state for every variant and status.
 */
package com.dornenor.novel;

import android.speech.tts.TextToSpeech;

/**
 * Listens for the throwaway engine that only lists the installed engines; the result is not used.
 */
public final class EngineProbeInitListener implements TextToSpeech.OnInitListener {
    public final int variant;

    public EngineProbeInitListener(final int variant) {
        this.variant = variant;
    }

    @Override
    public final void onInit(final int status) {
        // Only variant 0 goes on. No variant reads the status.
        if (this.variant != 0) {
            return;
        }
    }
}
