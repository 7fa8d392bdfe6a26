/*
 * Routes a click by action code. Code 0 passes the Bookshelf item to a BookshelfAdapter's
 * onBookClick, and code 1 passes the Chapter item to a ChapterAdapter's onChapterClick. Any other
 * code starts TTSEngineInstallActivity from a SettingsFragment and then dismisses the given
 * dialog.
 */
package com.dornenor.novel.adapter

import android.app.Dialog
import android.content.Intent
import android.view.View

import com.dornenor.novel.TTSEngineInstallActivity
import com.dornenor.novel.data.Bookshelf
import com.dornenor.novel.fragment.SettingsFragment
import com.dornenor.novel.model.Chapter

class ItemClickListener(
    private val action: Int,
    private val target: Any?,
    private val item: Any?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
        // target and item are cast without checks, so their types must match the action code or a
        // ClassCastException is thrown.
        0 -> {
            (target as BookshelfAdapter).onBookClick.invoke(item as Bookshelf)
        }
        1 -> {
            (target as ChapterAdapter).onChapterClick.invoke(item as Chapter)
        }
        else -> {
            val settingsFragment: SettingsFragment = target as SettingsFragment
            val dialog: Dialog = item as Dialog
            settingsFragment.startActivity(
                Intent(
                    settingsFragment.requireContext(),
                    TTSEngineInstallActivity::class.java
                )
            )
            dialog.dismiss()
        }
    }
}
}
