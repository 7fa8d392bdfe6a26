/*
 * Binds one page of chapter text per list item, in one of two layouts chosen by
 * activity.isRoundScreen. On round screens a single circular text view draws the whole page; other
 * screens add one centered TextView per non-empty line. The font size is read from app_settings on
 * every bind, and colors come from activity.pageTheme. An empty last page, while a next chapter
 * exists, becomes a lone action button. Outside streaming mode, the last page of a book with no
 * next chapter shows a footer.
 */
package com.dornenor.novel

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PageAdapter(val activity: ReadingActivity, val pages: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = pages.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val itemViewHolder = holder as ItemViewHolder
        val itemView = itemViewHolder.itemView

        // 获取字号设置
        val prefs = itemView.context.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
        // Read on every bind, so a changed font size shows once pages are bound again; 16 sp is
        // the default.
        val fontSizeSp = prefs.getInt("font_size", 16)

        // 应用背景色到整个item
        itemView.setBackgroundColor(activity.pageTheme.bgColor)

        // An empty last page is the end marker only while hasNextChapter() holds. For pages ["a",
        // ""] with a next chapter, index 1 is the marker; without a next chapter, it binds as an
        // empty text page.
        val isLastItem = i == pages.size - 1 && pages[i].isEmpty() && activity.hasNextChapter()

        if (activity.isRoundScreen) {
            // 圆形屏幕：整页文本交给 CircleTextView 绘制
            val contentText = pages[i]
            // The circular view's textSize is set in pixels here, so sp are converted; the plain
            // branch passes sp to TextView.textSize directly.
            val textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp.toFloat(), activity.resources.displayMetrics)

            val tv = itemViewHolder.indexCircle
            if (tv != null) {
                tv.paint.color = activity.pageTheme.textColor
                tv.invalidate()
            }

            if (tv != null) {
                val rWidth = activity.radius.toFloat()
                val cY = activity.centerY.toFloat()

                // 更新文本以及画笔大小
                tv.text = contentText
                tv.textSize = textSizePx
                tv.radius = rWidth
                tv.centerY = cY
                // Text is laid out at once only when the view already has a size; otherwise a
                // layout pass is requested instead.
                if (tv.width > 0 && tv.height > 0) {
                    tv.layoutText()
                } else {
                    tv.requestLayout()
                }
            }

            val btn = itemViewHolder.actionButton
            if (isLastItem) {
                btn?.visibility = View.VISIBLE
            } else {
                btn?.visibility = View.GONE
            }

            // 事件监听
            tv?.setOnClickListener(ReadingClickListener(activity, 7))
            btn?.setOnClickListener(ReadingClickListener(activity, 8))

        } else {
            // 普通屏幕：逐行添加 TextView
            val itemLayout = itemViewHolder.itemLayout
            // Holders are recycled, so the lines left from the page bound before are removed
            // first.
            itemLayout?.removeAllViews()

            if (isLastItem) {
                itemLayout?.visibility = View.GONE
                itemViewHolder.actionButton?.visibility = View.VISIBLE
                itemViewHolder.footerLayout?.visibility = View.GONE
            } else {
                itemLayout?.visibility = View.VISIBLE
                itemViewHolder.actionButton?.visibility = View.GONE
                // A recycled holder may still show the end-of-book footer; the final page sets it again below.
                itemViewHolder.footerLayout?.visibility = View.GONE

                val text = pages[i]
                if (text.isNotEmpty()) {
                    // Empty lines, such as blank lines or the part after a trailing newline, add
                    // no view.
                    text.split("\n").forEach { line ->
                        if (line.isNotEmpty()) {
                            val textView = TextView(itemView.context)
                            textView.text = line
                            textView.textSize = fontSizeSp.toFloat()
                            textView.setTextColor(activity.pageTheme.textColor)
                            textView.gravity = Gravity.CENTER

                            // Adds 6 dp of extra spacing between wrapped lines, converted to
                            // pixels for setLineSpacing.
                            val extraSpacePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, activity.resources.displayMetrics)
                            textView.setLineSpacing(extraSpacePx, 1f)
                            itemLayout?.addView(textView)
                        }
                    }
                }
            }

            itemLayout?.setOnClickListener(ReadingClickListener(activity, 9))
            itemViewHolder.actionButton?.setOnClickListener(ReadingClickListener(activity, 10))
        }

        // 统一绑定底部栏逻辑
        itemViewHolder.footerButton?.setOnClickListener(ReadingClickListener(activity, 11))

        // Covers only the last page of the plain layout when it is not the marker. Other items
        // keep what the earlier branches set, and this code never changes the round layout's
        // footer.
        if (!activity.isRoundScreen && !isLastItem && i == pages.size - 1) {
            if (activity.hasNextChapter()) {
                itemViewHolder.footerLayout?.visibility = View.GONE
            } else if (activity.isStreamingMode) {
                itemViewHolder.footerLayout?.visibility = View.GONE
            } else {
                itemViewHolder.footerButton?.visibility = View.VISIBLE
                itemViewHolder.footerLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The layout is chosen by isRoundScreen alone, matching the branch onBindViewHolder takes; the
     * view type i is unused.
     */
    override fun onCreateViewHolder(parent: android.view.ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(if (activity.isRoundScreen) R.layout.item_page_round else R.layout.item_page, parent, false)
        return ItemViewHolder(view)
    }
}
