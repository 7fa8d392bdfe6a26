/*
 * Binds a mutable list of Bookshelf entries to book_row rows held in BookViewHolder. Each bind
 * sets the name, a chapter line prefixed for local books, a progress line and a Glide-loaded
 * cover. It then sends taps to onBookClick and long presses to the optional onLongClickListener.
 * Progress is read first from progressMap, keyed by the hash of a local file path or by novelId,
 * and falls back to the book's own percent.
 */
package com.dornenor.novel.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dornenor.novel.R
import com.dornenor.novel.data.Bookshelf

class BookshelfAdapter(
    private val bookList: MutableList<Bookshelf>,
    val onBookClick: (Bookshelf) -> Unit,
    private val progressMap: MutableMap<String, Pair<Int, Int>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is assigned after construction; while it is null, long presses return false and are not
     * consumed.
     */
    var onLongClickListener: ((Int, Bookshelf) -> Boolean)? = null

    override fun getItemCount(): Int = bookList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.book_row, parent, false)
        return BookViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val book = bookList[position]
        val h = holder as BookViewHolder
        h.nameView.text = book.novelName
        
        h.chapterView.text = if (book.isLocal) {
            if (!book.chapterTitle.isNullOrEmpty()) "[本地] ${book.chapterTitle}"
            else "[本地] 全书"
        } else book.chapterTitle
        
        // For a local book with a path, the key is the path's hashCode as text, such as -12345
        // becoming "-12345", so progressMap must be filled using the same key form.
        val progressKey = if (book.isLocal && !book.localFilePath.isNullOrEmpty()) {
            book.localFilePath.hashCode().toString()
        } else {
            book.novelId
        }
        val progressInfo = progressKey?.let { progressMap[it] }

        // The stored page index counts from zero: the pair (4, 120) shows page 5 of 120. A total
        // of 0 falls through to the percent line.
        if (progressInfo != null && progressInfo.second > 0) {
            h.progressView.text = "上次退出：第${progressInfo.first + 1}页/共${progressInfo.second}页"
            h.progressView.visibility = View.VISIBLE
        } else if (book.progress > 0) {
            h.progressView.text = "阅读进度：${book.progress}%"
            h.progressView.visibility = View.VISIBLE
        } else {
            h.progressView.visibility = View.GONE
        }

        val coverUrl = book.coverUrl
        if (!coverUrl.isNullOrEmpty()) {
            try {
                com.bumptech.glide.Glide.with(h.coverView.context)
                    .load(coverUrl)
                    .placeholder(R.drawable.cover_placeholder)
                    .error(R.drawable.cover_placeholder)
                    .centerCrop()
                    .into(h.coverView)
            } catch (e: Exception) {
                e.printStackTrace()
                // Glide load failures show its error drawable; this catch only covers exceptions
                // thrown while starting the request.
                h.coverView.setImageResource(R.drawable.cover_placeholder)
            }
        } else {
            h.coverView.setImageResource(R.drawable.cover_placeholder)
        }

        h.itemView.setOnClickListener { onBookClick(book) }

        h.itemView.setOnLongClickListener {
            onLongClickListener?.invoke(position, book) ?: false
        }
    }
}
