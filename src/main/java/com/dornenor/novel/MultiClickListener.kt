/*
 * Serves two uses from one click listener class, chosen by kind: kind 0 passes a file item to its
 * adapter's callback, and any other kind cycles the reader's page theme. target and payload are
 * cast according to kind, so a mismatch throws ClassCastException at click time.
 */
package com.dornenor.novel

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.dornenor.novel.utils.SharedPreferencesUtils.PageTheme

class MultiClickListener(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            // File list item click
            0 -> {
                val adapter = target as FileListAdapter
                val item = payload as FileItem
                adapter.onItemClick.invoke(item)
            }
            // Cycle to the next reading page theme and remember it
            else -> {
                val activity = target as ReadingActivity
                // Toggles the menu bar first, as the reader's other actions do.
                activity.toggleStatusBar()
                // Theme values wrap modulo 3, so value 2 goes to 0; a value with no matching theme
                // falls back to DARK_BLACK.
                val nextValue = (activity.pageTheme.value + 1) % 3
                val theme = PageTheme.values().firstOrNull { it.value == nextValue } ?: PageTheme.DARK_BLACK
                activity.pageTheme = theme
                // apply() writes the preference in the background without blocking the click.
                activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit().putInt("page_theme", theme.value).apply()
                activity.applyPageTheme()
                activity.viewPager.adapter?.notifyDataSetChanged()
                val themeText = payload as TextView?
                themeText?.text = activity.pageTheme.displayName
                themeText?.setTextColor(Color.WHITE)
            }
        }
    }
}
