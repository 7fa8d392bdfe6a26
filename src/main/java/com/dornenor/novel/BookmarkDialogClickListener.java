/*
 * Dialog button listener that holds everything a bookmark deletion needs. On a click it passes
 * those values, together with the dialog and the pressed button, to
 * BookmarkListDialogLoader.onDeleteConfirmed. The fields are fixed at construction, so each
 * instance serves one bookmark and the views it was built with.
 */
package com.dornenor.novel;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornenor.novel.data.AppDatabase;
import com.dornenor.novel.data.Bookmark;

public final class BookmarkDialogClickListener implements DialogInterface.OnClickListener {
    public final AppDatabase database;
    public final Bookmark bookmark;
    public final LinearLayout container;
    public final View anchorView;
    public final ReadingActivity activity;
    public final TextView emptyHintView;

    public BookmarkDialogClickListener(final View anchorView, final LinearLayout container, final TextView emptyHintView, final ReadingActivity activity, final AppDatabase database, final Bookmark bookmark) {
        this.database = database;
        this.bookmark = bookmark;
        this.container = container;
        this.anchorView = anchorView;
        this.activity = activity;
        this.emptyHintView = emptyHintView;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The dialog and which are forwarded unchanged, so onDeleteConfirmed decides what the
        // pressed button means.
        BookmarkListDialogLoader.onDeleteConfirmed(database, bookmark, container, anchorView, activity, emptyHintView, dialogInterface, which);
    }
}
