/*
 * Handles clicks for several dialogs, with mode choosing the branch and fixing what callback and
 * item must be. Most modes take a ReadingActivity with a Chapter, Bookmark, ReadingProgress or
 * EditText; mode 2 takes an EditText with a NovelDetailActivity. The two secondary constructors
 * fix mode 1 for a bookmark and mode 4 for the auto-page interval input. Modes 0 and 1 hand the
 * dialog to helper objects. Modes 2 and 4 keep the dialog open and show a toast when the input is
 * rejected.
 */
package com.dornenor.novel

import android.app.AlertDialog
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dornenor.novel.data.Bookmark
import com.dornenor.novel.data.ReadingProgress
import com.dornenor.novel.model.Chapter
import tasks.ScheduledTask

class ButtonClickListener(
    val callback: KeyEvent.Callback,
    val item: Any, // chapter / bookmark / activity / progress / edit text
    val dialog: Dialog,
    val mode: Int,
) : android.view.View.OnClickListener {

    constructor(dialog: Dialog, activity: ReadingActivity, bookmark: Bookmark)
            : this(activity, bookmark, dialog, 1)
    /**
     * The argument order differs from the primary constructor: the EditText becomes item rather
     * than callback, because mode 4 reads its text from item.
     */
    constructor(view: EditText, activity: ReadingActivity, dialog: Dialog)
            : this(activity, view, dialog, 4)

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val targetChapter = item as Chapter
                CheckReadingProgressDialog.onStartFromBeginning(callback as ReadingActivity, targetChapter, dialog, v)
            }
            1 -> {
                BookmarkListDialogLoader.onBookmarkClick(dialog, callback as ReadingActivity, item as Bookmark, v)
            }
            2 -> {
                val activity = item as NovelDetailActivity
                // In mode 2 the EditText arrives as callback and the activity as item, which is
                // the reverse of the other modes.
                val input = (callback as EditText).text.toString().trim()
                if (input.isEmpty()) {
                    Toast.makeText(activity, "请输入章节号", Toast.LENGTH_SHORT).show()
                    return
                }
                // toIntOrNull returns null for non-digit text and for values beyond Int range, so
                // "abc" or "99999999999" reach the same toast as 0 and negative numbers.
                val num = input.toIntOrNull()
                if (num == null || num <= 0) {
                    Toast.makeText(activity, "请输入有效的章节号", Toast.LENGTH_SHORT).show()
                    return
                }

                // itemCount - totalChapters counts the rows that are not chapters. With 50
                // chapters and itemCount 51, chapter 3 scrolls to position 3 - 1 + 1 = 3; with no
                // extra rows, the same chapter goes to position 2.
                val totalChapters = activity.chapterAdapter.chapters.size
                // Accepted range is 1 to the chapter count.
                if (num > totalChapters) {
                    Toast.makeText(activity, "章节号超出范围，共 $totalChapters 章", Toast.LENGTH_SHORT).show()
                    return
                }

                // 滚动章节列表到输入的章节号
                // Chapter num is at index num - 1, after the header row when the list has one.
                activity.chapterListRecyclerView.scrollToPosition(num - 1 + activity.chapterAdapter.itemCount - totalChapters)

                Toast.makeText(activity, "已跳转到第 $num 章", Toast.LENGTH_SHORT).show()
                (dialog as AlertDialog).dismiss()
            }
            3 -> {
                val activity = callback as ReadingActivity
                val progress = item as ReadingProgress
                // Jumps straight to the saved page, without smooth scrolling, before the dialog
                // closes.
                activity.viewPager.setCurrentItem(progress.currentPage, false)
                dialog.dismiss()
            }
            else -> {
                // 保存自动翻页间隔后开启自动翻页
                val activity = callback as ReadingActivity
                // Empty, non-numeric, zero or negative text falls to the else branch, and the
                // dialog stays open.
                val interval = (item as EditText).text.toString().toIntOrNull()
                if (interval != null && interval > 0) {
                    // Stored in the same app_settings file that PageAdapter reads the font size
                    // from, under the key auto_page_interval.
                    val prefs = activity.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                    prefs.edit().putInt("auto_page_interval", interval).apply()
                    // 开启自动翻页前先停止听书
                    val speaker = activity.audiobookController
                    if (speaker != null && speaker.playing) {
                        speaker.stop()
                        Toast.makeText(activity, "已停止听书，开启自动翻页", Toast.LENGTH_SHORT).show()
                    }
                    // Existing auto paging is stopped before a new handler replaces
                    // autoTurnHandler.
                    activity.cancelAutoTurn()
                    activity.autoTurning = true
                    val handler = Handler(Looper.getMainLooper())
                    activity.autoTurnHandler = handler
                    // The first ScheduledTask runs after interval seconds, so 5 gives 5000 ms.
                    // interval * 1000L is computed as a Long, so a large interval does not wrap
                    // Int.
                    handler.postDelayed(ScheduledTask(interval, 3, activity), interval * 1000L)
                    Toast.makeText(activity, "已开启自动翻页（每${interval}秒）", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    Toast.makeText(activity, "请输入正整数秒数", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
