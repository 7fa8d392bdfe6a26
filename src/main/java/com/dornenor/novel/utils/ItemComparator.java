package com.dornenor.novel.utils;

import java.util.Comparator;

/**
 * Raw Comparator. Both arguments must be ChapterIndex or the cast throws ClassCastException.
 */
public final class ItemComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return com.bumptech.glide.c_2.g(((ChapterIndex) first).startPosition, ((ChapterIndex) second).startPosition);
    }
}
