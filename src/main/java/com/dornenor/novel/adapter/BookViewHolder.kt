/*
 * Caches the name, chapter, cover and progress views of one book_row layout, so BookshelfAdapter's
 * bind step fills them without repeating findViewById.
 */
package com.dornenor.novel.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dornenor.novel.R

class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nameView: TextView = view.findViewById(R.id.textBookName)
    val chapterView: TextView = view.findViewById(R.id.textChapter)
    val coverView: ImageView = view.findViewById(R.id.coverView)
    val progressView: TextView = view.findViewById(R.id.textProgress)
}
