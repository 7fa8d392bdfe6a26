/*
 * A view that lays text out, with its whitespace removed, inside a circle centred horizontally in
 * the view at height centerY. layoutText fills rows from top to bottom, stores each row's text, x
 * and baseline, then invalidates. onDraw only paints those stored rows. Set text, textSize, radius
 * and centerY before calling layoutText; onSizeChanged repeats the layout once the view has a
 * size.
 */
package com.dornenor.novel.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import kotlin.math.sqrt

class CircleTextView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.LEFT
    }

    var text: String? = null
    var textSize = 0f
    var radius = 0f
    var centerY = 0f

    private var lines = listOf<Line>()

    init {
        isClickable = true
        isFocusable = true
    }

    fun layoutText() {
        val text = this.text ?: return
        val radius = this.radius
        val centerY = this.centerY

        // A usable width is needed for horizontal centring.
        if (width <= 0 || height <= 0) {
            Log.w("CircleTextView", "View 尺寸无效，跳过计算")
            return
        }

        val cleanText = text.replace("\\s".toRegex(), "")
        if (cleanText.isEmpty()) {
            lines = emptyList()
            invalidate()
            return
        }

        paint.textSize = textSize
        val fm = paint.fontMetrics
        val lineHeight = fm.descent - fm.ascent
        val charWidth = paint.measureText("国")
        // Only 95% of the radius is used, which leaves an inner margin.
        val topY = centerY - radius * 0.95f
        val bottomY = centerY + radius * 0.95f

        val newLines = mutableListOf<Line>()
        var charIndex = 0
        var y = topY
        while (y < bottomY && charIndex < cleanText.length) {
            val dy = (y - centerY)
            // Half-chord at row y. Example: radius 100 (95 used) and dy 57 give sqrt(9025 - 3249)
            // = 76, so the row is 152 wide.
            val halfChordSquared = radius * 0.95f * (radius * 0.95f) - dy * dy
            val availableWidth = if (halfChordSquared >= 0f) sqrt(halfChordSquared) * 2f else 0f
            // Every character is assumed to be as wide as one CJK glyph. Rows too narrow for a
            // single character stay empty but still advance y.
            val charsInLine = (availableWidth / charWidth).toInt()
            if (charsInLine > 0) {
                val endIndex = (charIndex + charsInLine).coerceAtMost(cleanText.length)
                val lineChars = cleanText.substring(charIndex, endIndex)
                val textWidth = lineChars.length * charWidth
                val startX = width / 2f - textWidth / 2f
                // This offset centres the glyphs vertically on y.
                val baselineY = y - (fm.ascent + fm.descent) / 2f
                newLines.add(Line(lineChars, startX, baselineY))
                charIndex += lineChars.length
            }
            y += lineHeight
        }

        lines = newLines
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        lines.forEach { line ->
            canvas.drawText(line.text, line.x, line.baselineY, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Layout is skipped until text is set and the view has a measured size.
        if (text != null && w > 0 && h > 0) {
            layoutText()
        }
    }
}
