/*
 * Queries the bookmarks of the book open in the reading activity and shows them in a fullscreen
 * dialog, with one inflated row per bookmark. load runs the query in the caller's coroutine
 * context and only then switches to the main thread to build the dialog, so it must be called from
 * a coroutine. Row taps, long presses and the delete confirmation are wired through listener
 * objects. The companion's static handlers jump to the bookmark, ask before deleting, or delete it
 * on an IO coroutine and update the list on the main thread.
 */
package com.dornenor.novel

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.data.Bookmark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ui.DialogHolder

/**
 * 书签列表加载+全屏弹窗
 */
class BookmarkListDialogLoader(private val activity: ReadingActivity) {

    // 加载书签并展示弹窗
    suspend fun load() {
        try {
            val db = AppDatabase.getInstance(activity)
            // A local book is looked up by its file path with a null novel id, and an online book
            // by its novel id with a null path.
            val bookmarks = when {
                activity.isLocalBook -> {
                    db.bookmarkDao().getBookmarksByNovel(null, activity.localFilePath)
                }
                else -> {
                    db.bookmarkDao().getBookmarksByNovel(activity.novelId, null)
                }
            }

            // The query is not moved off the caller's dispatcher; only building the dialog is
            // switched to the main thread, which view work needs.
            withContext(Dispatchers.Main) {
                showBookmarkDialog(bookmarks, db)
            }
        } catch (e: Exception) {
            // Any failure lands here, including one while building the dialog; the toast is posted
            // on the main thread because this catch may run on a background thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "加载书签失败", Toast.LENGTH_SHORT).show()
            }
            e.printStackTrace()
        }
    }

    // 弹窗构建
    private fun showBookmarkDialog(bookmarks: List<Bookmark>, db: AppDatabase) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_fullscreen_list, null)
        val containerBookmarks = dialogView.findViewById<LinearLayout>(R.id.containerBookmarks)
        val tvEmptyBookmarks = dialogView.findViewById<TextView>(R.id.tvEmptyBookmarks)
        // Title and close button are looked up as nullable, so a layout without them still works
        // and both steps are skipped.
        val tvDialogTitle = dialogView.findViewById<TextView?>(R.id.tvDialogTitle)
        val btnDialogClose = dialogView.findViewById<ImageButton?>(R.id.btnDialogClose)
        tvDialogTitle?.text = "书签列表"

        val fullscreenDialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        fullscreenDialog.setContentView(dialogView)
        fullscreenDialog.setCancelable(true)
        fullscreenDialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT
        )
        btnDialogClose?.setOnClickListener(DialogButtonListener(fullscreenDialog, 0))

        // With no bookmarks, only the empty hint is shown and the dialog still opens.
        if (bookmarks.isEmpty()) {
            tvEmptyBookmarks.visibility = View.VISIBLE
            containerBookmarks.visibility = View.GONE
        } else {
            tvEmptyBookmarks.visibility = View.GONE
            containerBookmarks.visibility = View.VISIBLE

            // One formatter serves all rows of this dialog.
            val dateFormat = java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm",
                java.util.Locale.getDefault()
            )
            for (bookmark in bookmarks) {
                // Inflating against the container with attachToRoot false gives the row the
                // container's layout params; addView attaches it below.
                val itemView = activity.layoutInflater.inflate(
                    R.layout.item_bookmark,
                    containerBookmarks,
                    false
                )
                val tvBookmarkTitle = itemView.findViewById<TextView>(R.id.tvBookmarkTitle)
                val tvBookmarkPageInfo = itemView.findViewById<TextView>(R.id.tvBookmarkPageInfo)
                val tvBookmarkTime = itemView.findViewById<TextView>(R.id.tvBookmarkTime)
                tvBookmarkTitle.text = bookmark.chapterTitle
                // pageIndex is zero-based, so index 0 is shown as page 1.
                tvBookmarkPageInfo.text = "第${bookmark.pageIndex + 1}页"
                // createTime is read as epoch milliseconds, as java.util.Date expects.
                tvBookmarkTime.text = dateFormat.format(java.util.Date(bookmark.createTime))

                itemView.setOnClickListener(ButtonClickListener(fullscreenDialog, activity, bookmark))

                itemView.setOnLongClickListener(BookmarkLongClickListener(itemView, containerBookmarks, tvEmptyBookmarks, activity, db, bookmark))

                containerBookmarks.addView(itemView)
            }
        }
        fullscreenDialog.show()
    }

    companion object {
        // The bookmark row's tap
        @JvmStatic
        fun onBookmarkClick(fullscreenDialog: Dialog, activity: ReadingActivity, bookmark: Bookmark, v: View?) {
            // The list dialog is dismissed before either branch, so it is gone while chapters load
            // or the jump happens.
            fullscreenDialog.dismiss()
            // A local book whose chapter list is still empty cannot be jumped to yet, so a loading
            // dialog is shown and the chapters are loaded on an IO coroutine before jumping.
            if (activity.isLocalBook && activity.localChapters.isEmpty()) {
                DialogHolder.show(activity, "正在加载章节...")
                CoroutineScope(Dispatchers.IO).launch {
                    activity.loadChaptersThenJump(bookmark)
                }
            } else {
                activity.jumpToBookmark(bookmark)
            }
        }

        // The bookmark row's long press
        @JvmStatic
        fun onBookmarkLongClick(activity: ReadingActivity, db: AppDatabase, bookmark: Bookmark, containerBookmarks: LinearLayout, itemView: View, tvEmptyBookmarks: TextView, v: View?): Boolean {
            AlertDialog.Builder(activity)
                .setTitle("删除书签")
                .setMessage("确定要删除该书签吗？")
                .setPositiveButton("删除", BookmarkDialogClickListener(itemView, containerBookmarks, tvEmptyBookmarks, activity, db, bookmark))
                .setNegativeButton("取消", null)
                .show()
            // Returning true consumes the long press, so the row's click listener does not fire as
            // well.
            return true
        }

        // 删除 in the delete dialog
        @JvmStatic
        fun onDeleteConfirmed(db: AppDatabase, bookmark: Bookmark, containerBookmarks: LinearLayout, itemView: View, activity: ReadingActivity, tvEmptyBookmarks: TextView, dialog: DialogInterface, which: Int) {
            // The delete runs on IO; the row is removed only after it succeeds, and view changes
            // go back to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    db.bookmarkDao().deleteBookmarkById(bookmark.id)
                    withContext(Dispatchers.Main) {
                        // 删除后更新列表与空提示
                        RemoveBookmarkBlock(containerBookmarks, itemView, activity, tvEmptyBookmarks).invoke(this)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        DeleteBookmarkFailedBlock(activity).invoke(this)
                    }
                    e.printStackTrace()
                }
            }
        }

        // The list dialog's close button
        @JvmStatic
        fun onDialogCloseClick(dialog: Dialog, v: View?) {
            dialog.dismiss()
        }
    }
}
