/*
 * Each instance is bound to one action code and acts on the ReadingActivity it was given. The menu
 * actions call toggleStatusBar first and then do their own work. Bookmark loading and saving go to
 * Dispatchers.IO. The page-jump and auto-page dialogs are built here as fullscreen Dialogs, and
 * their buttons are handed to DialogButtonListener, PageJumpClickListener,
 * ReadingDialogClickListener or ButtonClickListener.
 */
package com.dornenor.novel

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.dornenor.novel.data.Bookmark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The action code picks the behavior: 0 opens the bookmark list, 1 adds a bookmark, 2 opens
 * settings, 3 opens the page jump dialog, 4 toggles the audiobook panel, 5 opens the auto-page
 * dialog and 6 closes the reader. 7 and 9 toggle the menu, and 8 and 10 go to the next chapter.
 * Any other value reloads the chapter if one is loaded.
 */
class ReadingClickListener(
    val activity: ReadingActivity,
    val action: Int
): View.OnClickListener {

    override fun onClick(view: View) {
        // The branch depends only on the fixed action; the clicked view is not consulted.
        when (action) {
            0 -> {
                activity.toggleStatusBar()
                // Runs on Dispatchers.IO in a scope not tied to the activity's lifecycle.
                CoroutineScope(Dispatchers.IO).launch {
                    // The loader is created and run inside the IO coroutine, so its load starts
                    // off the main thread.
                    BookmarkListDialogLoader(activity).load()
                }
            }

            1 -> {
                activity.toggleStatusBar()
                // A fixed placeholder title is used when there is no chapter or its title is null.
                val chapterTitle = activity.chapter?.chaptertitle ?: "未知章节"
                // The pager's current item is the zero-based page within the chapter.
                val pageIndex = activity.viewPager.currentItem
                // Local books count chapters with localChapterIndex and online books with
                // chapterListIndex; the two numbers are not interchangeable.
                val chapterIndex = if (activity.isLocalBook) activity.localChapterIndex else activity.chapterListIndex

                // A local book stores filePath and localChapterIndex with a null novelId. An
                // online book stores novelId and chapterListIndex with a null filePath.
                val bookmark = Bookmark(
                    novelId = if (activity.isLocalBook) null else activity.novelId,
                    localFilePath = if (activity.isLocalBook) activity.localFilePath else null,
                    novelName = activity.novelName,
                    chapterIndex = chapterIndex,
                    chapterTitle = chapterTitle,
                    pageIndex = pageIndex,
                    note = null
                )
                
                // The bookmark is built on the main thread before launch, so it records the
                // chapter and page at the moment of the tap, even if the reader moves on while the
                // save runs.
                CoroutineScope(Dispatchers.IO).launch {
                    activity.saveBookmark(bookmark)
                }
            }

            2 -> {
                activity.toggleStatusBar()
                activity.openLocalSettingsDialog()
            }

            3 -> {
                activity.toggleStatusBar()
                // 跳转页码
                val maxPage: Int
                // 流式模式使用localPageCount，非流式模式使用pageList.size
                maxPage = if (activity.isStreamingMode) {
                    // maxPage bounds both the hint and the range check in PageJumpClickListener,
                    // e.g. 12 pages accepts 1 to 12.
                    activity.localPageCount
                } else {
                    // 非流式模式：从pageList.size推断页数
                    activity.pageList.size
                }

                // 创建自定义全屏对话框
                val dialogView = activity.layoutInflater.inflate(R.layout.dialog_custom, null)
                // The input and both action buttons are used without null checks, while the title
                // and close button use safe calls, so dialog_custom must contain the first three.
                val editPageNumber = dialogView.findViewById<EditText>(R.id.edit_input)
                val btnJump = dialogView.findViewById<ImageButton>(R.id.btn_ok)
                val btnNavigate = dialogView.findViewById<ImageButton>(R.id.btn_cancel)
                val dialogTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
                val btnCloseDialog = dialogView.findViewById<ImageButton>(R.id.btn_close)

                // 设置对话框标题
                dialogTitle?.text = "跳转页码"

                // 更新输入框提示
                editPageNumber.hint = "输入页码 (1-$maxPage)"

                // 创建全屏Dialog
                val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                dialog.setContentView(dialogView)
                // The back key dismisses the dialog as well as the close button does.
                dialog.setCancelable(true)

                // 设置窗口大小为全屏
                dialog.window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // 关闭对话框的点击监听器
                btnCloseDialog?.setOnClickListener(DialogButtonListener(dialog, 3))

                // Here the btn_ok button only closes the dialog, and btn_cancel is the one that
                // performs the jump.
                btnJump.setOnClickListener(DialogButtonListener(dialog, 4))

                // 按输入的页码跳转
                btnNavigate.setOnClickListener(PageJumpClickListener(editPageNumber, maxPage, activity, dialog))

                dialog.show()
            }

            4 -> {
                activity.toggleStatusBar()
                // 听书
                if (activity.autoTurning) {
                    // Cancelling and the toast happen only when auto-turning is on; otherwise the
                    // panel toggles with no message.
                    activity.cancelAutoTurn()
                    android.widget.Toast.makeText(activity, "已停止自动翻页，开启听书", android.widget.Toast.LENGTH_SHORT).show()
                }

                // 检查听书面板是否已经显示
                val isPanelVisible = activity.audiobookControls?.visibility == View.VISIBLE
                
                // Current visibility decides the direction, so the same button toggles the panel.
                if (isPanelVisible) {
                    // 如果面板已显示，则隐藏它
                    activity.audiobookController?.fadeOutPanel()
                } else {
                    // 如果面板隐藏，则显示它
                    activity.audiobookController?.show()
                }
            }

            5 -> {
                activity.toggleStatusBar()
                // 自动翻页设置 - 使用自定义全屏Dialog
                val dialogView = activity.layoutInflater.inflate(R.layout.dialog_auto_page, null)
                // The field is filled from the saved interval below each time the dialog opens, so
                // it shows the last saved value, or 5.
                val etInterval = dialogView.findViewById<EditText>(R.id.et_input_content)
                // btn_confirm cancels, and btn_save starts auto-turning with the typed interval.
                val btnCancel = dialogView.findViewById<Button>(R.id.btn_confirm)
                val btnStop = dialogView.findViewById<Button>(R.id.btn_stop)
                val btnStart = dialogView.findViewById<Button>(R.id.btn_save)
                val dialogTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
                val btnCloseDialog = dialogView.findViewById<ImageButton>(R.id.btn_close)

                // 设置对话框标题
                dialogTitle?.text = "自动翻页设置"

                // This is the same app_settings file that onboarding and ProgressSettings read;
                // the interval is stored under auto_page_interval.
                val settingsPrefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                // Defaults to 5 when no interval has been saved.
                val savedInterval = settingsPrefs.getInt("auto_page_interval", 5)
                etInterval.setText(savedInterval.toString())
                // Stop is shown only while auto-turning is active.
                btnStop.visibility = if (activity.autoTurning) View.VISIBLE else View.GONE

                // 创建全屏Dialog
                val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                dialog.setContentView(dialogView)
                dialog.setCancelable(true)

                // 设置窗口大小为全屏
                dialog.window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // 关闭对话框的点击监听器
                btnCloseDialog?.setOnClickListener(DialogButtonListener(dialog, 1))

                // Here Cancel uses code 2 and the close button code 1, while the page-jump dialog
                // uses 3 and 4, so each DialogButtonListener code in this class belongs to one
                // button.
                btnCancel.setOnClickListener(DialogButtonListener(dialog, 2))

                // Stop is handed to ReadingDialogClickListener with code 1, and it receives both
                // the activity and this dialog.
                btnStop.setOnClickListener(
                    ReadingDialogClickListener(activity, dialog, 1)
                )
                // ButtonClickListener receives the EditText itself rather than its current text,
                // so it can read whatever was typed before the tap.
                btnStart.setOnClickListener(
                    ButtonClickListener(etInterval, activity, dialog)
                )

                dialog.show()
            }

            6 -> {
                // The transition override comes after finish so the exit uses fade_in and
                // slide_out_right.
                activity.finish()
                activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right)
            }

            // Codes 7 and 9 only toggle the status bar.
            7 -> {
                activity.toggleStatusBar()
            }

            // Codes 8 and 10 both advance a chapter and, unlike the menu actions, leave the status
            // bar as it is.
            8 -> {
                activity.nextChapter()
            }

            9 -> {
                activity.toggleStatusBar()
            }

            10 -> {
                activity.nextChapter()
            }

            else -> {
                // Without a loaded chapter, the tap does nothing.
                if (activity.chapter != null) {
                    // Any code outside 0 to 10, for example 11, reaches this branch.
                    activity.loadLocalBook(0)
                }
            }
        }
    }
}
