/*
 * Works out how many bytes an image memory cache, a bitmap pool and an array pool may use on the
 * current device. The first constructor starts from the app's memory class and caps the total at a
 * fraction of it. It then reserves the array pool, sizes the memory cache to two screens' worth of
 * pixels and sizes the bitmap pool to a configurable number of screens. When those two do not fit,
 * it scales both down together. The second constructor takes the three sizes as given.
 */
package com.google.android.material.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import memory.MemorySizeOptions;

public final class MemorySizeCalculator {
    public final int bitmapPoolSize;
    public final int memoryCacheSize;
    public final int arrayPoolSize;

    public MemorySizeCalculator(MemorySizeOptions options) {
        final Context context = options.context;
        final ActivityManager activityManager = options.activityManager;
        final float screenMultiplier;
        // arrayPoolSize is a fixed reserve: 2 MiB on low-RAM devices, 4 MiB on all others.
        this.arrayPoolSize = activityManager.isLowRamDevice() ? 2097152 : 4194304;
        // getMemoryClass reports megabytes, so multiplying by 1048576 gives the per-app heap limit
        // in bytes.
        final int memoryClassBytes = activityManager.getMemoryClass() * 1048576;
        float maxSizeMultiplier;
        // Low-RAM devices cap the total at 33 percent of that limit, others at 40 percent.
        if (activityManager.isLowRamDevice()) {
            maxSizeMultiplier = 0.33f;
        }
        else {
            maxSizeMultiplier = 0.4f;
        }
        final int maxSize = Math.round(memoryClassBytes * maxSizeMultiplier);
        final DisplayMetrics displayMetrics = options.screen.displayMetrics;
        // Four bytes per pixel, as for an ARGB_8888 bitmap, gives the size of one full-screen
        // image.
        final float screenSize = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        screenMultiplier = options.screenMultiplier;
        final int scaledScreenSize = Math.round(screenMultiplier * screenSize);
        final int doubleScreenSize = Math.round(screenSize * 2.0f);
        // bitmapPoolSize and memoryCacheSize share only what is left after arrayPoolSize, which
        // itself is never reduced.
        final int available = maxSize - this.arrayPoolSize;
        // Example: a 1080 by 1920 screen gives screenSize 8,294,400 and doubleScreenSize
        // 16,588,800. With a 256 MB memory class, available is 107,374,182 minus 4,194,304, which
        // is 103,179,878. Any multiplier up to 10 then fits in this branch.
        if (doubleScreenSize + scaledScreenSize <= available) {
            this.memoryCacheSize = doubleScreenSize;
            this.bitmapPoolSize = scaledScreenSize;
        }
        else {
            // Split what is left in proportion to the two targets.
            final float share = available / (screenMultiplier + 2.0f);
            // Example: available 60 MB with multiplier 1 gives share 20 MB, so memoryCacheSize is
            // 40 MB and bitmapPoolSize is 20 MB.
            this.memoryCacheSize = Math.round(2.0f * share);
            this.bitmapPoolSize = Math.round(share * screenMultiplier);
        }
        if (Log.isLoggable("MemorySizeCalculator", Log.DEBUG)) {
            Formatter.formatFileSize(context, this.memoryCacheSize);
            Formatter.formatFileSize(context, this.bitmapPoolSize);
            Formatter.formatFileSize(context, this.arrayPoolSize);
            Formatter.formatFileSize(context, maxSize);
            activityManager.getMemoryClass();
            activityManager.isLowRamDevice();
        }
    }

    /**
     * Takes the three sizes in bytes directly, with no device query; the second argument, ignored,
     * is not stored.
     */
    public MemorySizeCalculator(final int bitmapPoolSize, final int ignored, final int memoryCacheSize, final int arrayPoolSize) {
        this.bitmapPoolSize = bitmapPoolSize;
        this.memoryCacheSize = memoryCacheSize;
        this.arrayPoolSize = arrayPoolSize;
    }
}
