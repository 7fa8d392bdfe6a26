/*
 * Shows a fixed list of FileItem entries in a RecyclerView with a single view type. A click on an
 * entry goes through a kind-0 MultiClickListener to onItemClick.
 */
package com.dornenor.novel

import android.view.ViewGroup
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

class FileListAdapter(val fileList: List<FileItem>, val onItemClick: (FileItem) -> Any) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = fileList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_file, parent, false)
        return FileViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as FileViewHolder
        val item = fileList[position]

        holder.nameText.text = item.name

        // Directories hide the size text, while files set it and show it again, because a recycled
        // holder may still carry the other state.
        if (item.isDirectory) {
            holder.icon.setImageResource(R.drawable.ic_folder)
            holder.sizeText.visibility = android.view.View.GONE
        } else {
            holder.icon.setImageResource(R.drawable.ic_file)
            holder.sizeText.text = item.size
            holder.sizeText.visibility = android.view.View.VISIBLE
        }

        // The listener is replaced on every bind, so a recycled row reports the item now at its
        // position.
        holder.itemView.setOnClickListener(MultiClickListener(0, holder.adapter, item))
    }
}
