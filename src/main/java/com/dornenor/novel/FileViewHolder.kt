/*
 * Caches the icon, name and size views of one file row, and keeps the adapter that
 * MultiClickListener later uses to call onItemClick.
 */
package com.dornenor.novel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FileViewHolder(
    val adapter: FileListAdapter,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.file_icon)
    val nameText: TextView = itemView.findViewById(R.id.file_name)
    val sizeText: TextView = itemView.findViewById(R.id.file_size)
}
