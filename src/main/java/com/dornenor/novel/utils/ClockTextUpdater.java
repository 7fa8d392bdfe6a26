package com.dornenor.novel.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tasks.DispatchRunnable;

/**
 * Shows the time as "HH:mm" in a TextView. Ticks go through a main-looper Handler.
 */
public final class ClockTextUpdater {
    public final DispatchRunnable tickRunnable;
    public final long intervalMillis;
    public final TextView textView;
    public boolean scheduled;
    public final Handler handler;

    // Shows the current time once and starts the periodic tick; later calls do nothing
    public void updateTime() {
        // scheduled is never reset here, so each instance starts ticking at most once.
        if (scheduled) {
            return;
        }
        scheduled = true;
        // 24-hour clock, e.g. 2:05 pm shows as 14:05.
        String format = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        textView.setText(format);
        handler.post(tickRunnable);
    }

    // Stops the tick; a later updateTime starts it again
    public void stop() {
        scheduled = false;
        handler.removeCallbacks(tickRunnable);
    }

    public ClockTextUpdater(TextView textView, long intervalMillis) {
        this.textView = textView;
        this.intervalMillis = intervalMillis;
        // Main looper, so posted work runs on the UI thread, where the TextView may be changed.
        this.handler = new Handler(Looper.getMainLooper());
        tickRunnable = new DispatchRunnable(17, this);
    }
}
