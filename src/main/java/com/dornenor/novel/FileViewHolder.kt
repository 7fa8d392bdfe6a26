package com.dornenor.novel

import W.c0_2
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Finds the three row views once, by their ids in item_file, and keeps the adapter for click
 * wiring.
 */
class FileViewHolder(
    val adapter: FileListAdapter,
    itemView: View
) : c0_2(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.file_icon)
    val nameText: TextView = itemView.findViewById(R.id.file_name)
    val sizeText: TextView = itemView.findViewById(R.id.file_size)
}
