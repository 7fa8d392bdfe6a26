/*
 * Lists the reader's page themes. Each one pairs a background colour and a text colour, held as
 * ARGB ints, with a display name and a numeric id.
 */
package com.dornenor.novel.utils

import android.graphics.Color

object SharedPreferencesUtils {
    /**
     * value is an explicit id, independent of declaration order.
     */
    enum class PageTheme(
        val value: Int,
        val bgColor: Int,
        val textColor: Int,
        val displayName: String
    ) {
        /**
         * parseColor runs at enum init and throws on a malformed string.
         */
        DARK_BLACK(0, Color.parseColor("#1C1C1E"), Color.parseColor("#E8E8ED"), "暗夜黑"),
        GREEN_BEAN(1, Color.parseColor("#C7EDCC"), Color.parseColor("#3D3D3D"), "豆沙绿"),
        WOOD_YELLOW(2, Color.parseColor("#F5E6C8"), Color.parseColor("#4A3728"), "木纹黄")
    }
}
