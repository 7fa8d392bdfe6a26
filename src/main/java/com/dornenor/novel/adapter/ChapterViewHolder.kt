/*
 * Holds the title, chapter-number and icon views of one item_chapter row, which ChapterAdapter
 * recolors to mark the chapter being read.
 */
package com.dornenor.novel.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dornenor.novel.R

class ChapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.chaptertitle)
    val indexView: TextView = view.findViewById(R.id.chapterIndex)
    val iconView: ImageView = view.findViewById(R.id.iconChapter)
}
