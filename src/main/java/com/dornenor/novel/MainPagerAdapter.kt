/*
 * Supplies the main pager's two pages, creating a new BookshelfFragment for position 0 and a
 * SettingsFragment for any other position.
 */
package com.dornenor.novel

import androidx.fragment.app.Fragment
import com.dornenor.novel.fragment.BookshelfFragment
import com.dornenor.novel.fragment.SettingsFragment

class MainPagerAdapter(
    fragmentActivity: androidx.fragment.app.FragmentActivity
) : androidx.viewpager2.adapter.FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) BookshelfFragment() else SettingsFragment()
}
