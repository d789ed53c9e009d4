/*
 * Draws a row of white, centred titles read from a text-array attribute, each in an equal slice of
 * the view's width. A boolean attribute picks the baseline: the bottom edge when set, otherwise
 * one text height below the top. setTop changes it only from the next draw.
 */
package com.lanbefen.musicvideoplayer.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.lanbefen.musicvideoplayer.R

class CustomTitleBarEqualizer(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    var mHeight = 0
    var mWidth = 0
    var textSize = 0f
    private var top = false
    var textPaint: Paint = Paint()
    lateinit var listTitle: Array<CharSequence>

    init {
        // Text height is 12 density-independent pixels turned into pixels, e.g. 24 px at density
        // 2. It also serves as the baseline in the non-top branch.
        textSize = 12f * resources.displayMetrics.density
        val typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TitleBarEqualizer, 0, 0)
        listTitle = typedArray.getTextArray(R.styleable.TitleBarEqualizer_listTitle)
        top = typedArray.getBoolean(0, false)
        textPaint.textSize = textSize
        textPaint.isAntiAlias = true
        textPaint.color = Color.parseColor("#ffffff")
        textPaint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER
    }

    /**
     * The index must lie within the attribute's array, whose length is fixed, so this can only
     * replace titles, not add them.
     */
    fun setTitleAt(str: String, index: Int) {
        listTitle[index] = str
        invalidate()
    }

    fun setTop(top: Boolean) {
        this.top = top
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        mWidth = width
        mHeight = height
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.san_medium)
        // Each title is centred in its own equal-width column
        var beginOffset = 0
        if (top) {
            for (title in listTitle) {
                canvas?.drawText(
                    title.toString(),
                    beginOffset.toFloat() + mWidth / listTitle.size / 2,
                    mHeight.toFloat(),
                    textPaint
                )
                // Slice width uses integer division: with width 301 and 3 titles each slice is 100
                // px, centres fall at 50, 150 and 250, and the last pixel stays empty.
                beginOffset += mWidth / listTitle.size
            }
        } else {
            for (title in listTitle) {
                canvas?.drawText(
                    title.toString(),
                    beginOffset.toFloat() + mWidth / listTitle.size / 2,
                    textSize,
                    textPaint
                )
                beginOffset += mWidth / listTitle.size
            }
        }
    }
}
