/*
 * Receives text-to-speech progress callbacks for an AudiobookManager. An error is logged with its
 * utterance id, each finished utterance sends the AUDIOBOOK_PAGE_DONE broadcast through the
 * manager's context, and start events are ignored.
 */
package com.dornenor.novel.utils;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public final class AudiobookUtteranceListener extends UtteranceProgressListener {
    public final AudiobookManager manager;

    public AudiobookUtteranceListener(AudiobookManager audiobookManager) {
        this.manager = audiobookManager;
    }

    @Override
    public void onError(String utteranceId) {
        Log.e("AudiobookManager", "朗读错误: " + utteranceId);
    }

    @Override
    public void onDone(String utteranceId) {
        // utteranceId is not checked, so the error_message utterance also triggers this broadcast.
        Intent intent = new Intent("com.dornenor.novel.AUDIOBOOK_PAGE_DONE");
        // From API 33 the broadcast is limited to this app's package
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage(this.manager.context.getPackageName());
        }
        this.manager.context.sendBroadcast(intent);
    }

    @Override
    public void onStart(String utteranceId) {
    }
}
