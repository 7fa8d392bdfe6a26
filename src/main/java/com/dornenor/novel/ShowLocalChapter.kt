/*
 * Dismisses any dialog held in DialogHolder, then always opens the first entry of localChapters,
 * showing its title and loading it at the requested page.
 */
package com.dornenor.novel

import ui.DialogHolder

private fun ReadingActivity.showLocalChapter(targetPage: Int) {
    // 关闭对话框
    try {
        val dialog = DialogHolder.dialogRef?.get()
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        DialogHolder.dialogRef = null
    }
    
    // 设置当前章节信息
    localChapterIndex = 0
    // localChapters must not be empty here, because indexing an empty list throws.
    chapter = localChapters[localChapterIndex].toChapter()
    
    // 更新章节标题
    if (isRoundScreen) {
        updateInfoText()
    } else {
        chapterTitleTextView.text = localChapters[localChapterIndex].title
    }
    
    // 加载本地章节内容，跳转到指定页面（页码不小于0）
    loadLocalChapter(localChapters[localChapterIndex], if (targetPage >= 0) targetPage else 0)
}
