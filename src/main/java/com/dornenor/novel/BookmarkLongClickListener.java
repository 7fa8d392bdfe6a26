/*
 * Long-click listener for a bookmark entry. It stores the reading activity, the database, the
 * bookmark and the surrounding views, and forwards each long click to
 * BookmarkListDialogLoader.onBookmarkLongClick.
 */
package com.dornenor.novel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornenor.novel.data.AppDatabase;
import com.dornenor.novel.data.Bookmark;

public final class BookmarkLongClickListener implements View.OnLongClickListener {
    public final ReadingActivity activity;
    public final AppDatabase database;
    public final Bookmark bookmark;
    public final LinearLayout container;
    public final View anchorView;
    public final TextView emptyHintView;

    public BookmarkLongClickListener(final View anchorView, final LinearLayout container, final TextView emptyHintView, final ReadingActivity activity, final AppDatabase database, final Bookmark bookmark) {
        this.activity = activity;
        this.database = database;
        this.bookmark = bookmark;
        this.container = container;
        this.anchorView = anchorView;
        this.emptyHintView = emptyHintView;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The result is returned as is; true tells Android that the long click was consumed, so no
        // ordinary click follows it.
        return BookmarkListDialogLoader.onBookmarkLongClick(activity, database, bookmark, container, anchorView, emptyHintView, view);
    }
}
