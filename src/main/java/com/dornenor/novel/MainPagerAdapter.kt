package com.dornenor.novel

class MainPagerAdapter(
    fragmentActivity: e.i_2
) : androidx.viewpager2.adapter.d_2(fragmentActivity) {

    /**
     * Always exactly two pages; MainPageChangeListener titles positions 0 and 1.
     */
    override fun a(): Int = 2
}
