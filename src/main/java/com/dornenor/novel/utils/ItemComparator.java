/*
 * Orders ChapterIndex items by ascending start position; Integer.compare avoids the overflow a
 * subtraction could cause.
 */
package com.dornenor.novel.utils;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return Integer.compare(((ChapterIndex) first).getStartPosition(), ((ChapterIndex) second).getStartPosition());
    }
}
