/*
 * Shows a novel's chapters in a RecyclerView, with an optional single header view at adapter
 * position 0. View type 0 is the header and type 1 is a chapter row. When the header exists,
 * chapter indices are the adapter position minus one. loadReadChapters reads the latest reading
 * progress for novelId on the IO dispatcher. It then stores that chapterId on the main thread and
 * rebinds every row so that chapter is highlighted, which means novelId must be set before the
 * call.
 */
package com.dornenor.novel.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dornenor.novel.R
import com.dornenor.novel.data.AppDatabase
import com.dornenor.novel.model.Chapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChapterAdapter(
    private val context: Context,
    var chapters: List<Chapter>,
    private val headerView: View?,
    val onChapterClick: (Chapter) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var novelId: String = ""

    /**
     * This is null until progress loads, or when none is stored; in both cases no row is
     * highlighted.
     */
    private var currentChapterId: Int? = null

    override fun getItemCount(): Int {
        return chapters.size + (if (headerView != null) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        return if (headerView != null && position == 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            // This branch is reached only when headerView is non-null, because getItemViewType
            // returns 0 only in that case.
            ItemViewHolder(headerView!!)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false)
            ChapterViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            return
        }
        if (holder !is ChapterViewHolder) return
        
        // With a header, adapter position 3 maps to chapters[2], which is labelled chapter 3.
        val chapterPosition = if (headerView != null) position - 1 else position
        val chapter = chapters[chapterPosition]

        holder.titleView.text = chapter.chaptertitle
        holder.indexView.text = "第${chapterPosition + 1}章"

  	 // The match uses each chapter's chapterid, not its position in the list.
  	 val isCurrentlyReading = currentChapterId?.let { it == chapter.chapterid } ?: false
        if (isCurrentlyReading) {
            // 当前正在阅读的章节：active 背景 + 白色字体
            holder.itemView.setBackgroundResource(R.drawable.item_chapter_bg_active)
            holder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.indexView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.white))
        } else {
            // 普通章节：正常背景 + 灰色章节序号
            holder.itemView.setBackgroundResource(R.drawable.item_chapter_bg_normal)
            holder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.indexView.setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            holder.iconView.clearColorFilter()
        }


        holder.itemView.setOnClickListener {
            onChapterClick(chapter)
        }
    }

    fun loadReadChapters() {
        // A database exception is printed and leaves currentChapterId unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
            val db = AppDatabase.getInstance(context)
                val latestProgress = db.readingProgressDao().getLatestProgress(novelId)
                
                withContext(Dispatchers.Main) {
                    currentChapterId = latestProgress?.chapterId
                    // The whole list is refreshed because both the old and the new highlighted
                    // rows must rebind.
                    notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
