/*
 * Adds drag-to-reorder to a RecyclerView by acting as both its item decoration and its item touch
 * listener, so it has to be added as both. getScrollListener is added as well, so the view redraws
 * while the list scrolls. onInterceptTouchEvent starts a drag when a down lands on the handle view
 * and snapshots the row into a bitmap. onTouchEvent moves that copy and scrolls near the edges,
 * and onDrawOver paints it with the landing line. A non-null floating means a drag is running, in
 * all three paths.
 */
package com.lanbefen.musicvideoplayer.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Reorders a vertical list: a press on a row's handle view lifts a copy of the row, which follows
 * the finger (the list scrolls near its edges); a line shows where it will land. On release the
 * listener gets the adapter positions from and to; moving the data is up to the listener.
 */
class DragSortRecycler : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {
    /**
     * While this is NO_ID, findViewById on a row finds nothing, so no drag starts.
     */
    private var handleId = View.NO_ID
    private var onItemMoved: ((from: Int, to: Int) -> Unit)? = null
    /**
     * Adapter position of the lifted row; NO_POSITION when no drag is running.
     */
    private var dragPos = RecyclerView.NO_POSITION
    private var floating: Bitmap? = null
    private var floatLeft = 0f
    private var floatTop = 0f
    /**
     * Distance from the row's top to the finger at the press, so the copy keeps the same spot
     * under the finger.
     */
    private var grabOffset = 0f
    /**
     * Alpha 200 of 255 leaves the copy slightly see-through.
     */
    private val floatPaint = Paint().apply { alpha = 200 }
    private val linePaint = Paint().apply { color = Color.parseColor("#03A9F4") }
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (floating != null) recyclerView.invalidate()
        }
    }

    fun setViewHandleId(id: Int) {
        handleId = id
    }

    fun setOnItemMovedListener(listener: (from: Int, to: Int) -> Unit) {
        onItemMoved = listener
    }

    fun getScrollListener(): RecyclerView.OnScrollListener = scrollListener

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Once a drag runs, every later event is taken, so the list neither scrolls nor clicks
        // under it.
        if (e.action != MotionEvent.ACTION_DOWN) return floating != null
        val row = rv.findChildViewUnder(e.x, e.y) ?: return false
        val handle = row.findViewById<View>(handleId) ?: return false
        val hit = Rect()
        handle.getDrawingRect(hit)
        (row as? ViewGroup)?.offsetDescendantRectToMyCoords(handle, hit)
        hit.offset(row.left, row.top + row.translationY.toInt())
        if (!hit.contains(e.x.toInt(), e.y.toInt())) return false
        dragPos = rv.getChildAdapterPosition(row)
        if (dragPos == RecyclerView.NO_POSITION) return false
        // A snapshot of the row as drawn now; the row itself stays in the list.
        floating = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888).also {
            row.draw(Canvas(it))
        }
        floatLeft = row.left.toFloat()
        floatTop = row.top.toFloat()
        grabOffset = e.y - row.top
        rv.invalidate()
        return true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        val bitmap = floating ?: return
        when (e.action) {
            MotionEvent.ACTION_MOVE -> {
                floatTop = e.y - grabOffset
                // Within half a row of an edge the list scrolls that way.
                val edge = bitmap.height / 2
                // With a 120 px row, edge is 60, so a move within 60 px of the top scrolls 15 px
                // up for that event.
                if (e.y < edge) rv.scrollBy(0, -edge / 4)
                else if (e.y > rv.height - edge) rv.scrollBy(0, edge / 4)
                rv.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val to = targetPosition(rv)
                val from = dragPos
                // The drag state is cleared before the listener runs, so a listener that changes
                // the adapter finds no drag in progress.
                floating = null
                dragPos = RecyclerView.NO_POSITION
                rv.invalidate()
                // A cancel never moves anything, and a drop on the row's own place does nothing.
                if (e.action == MotionEvent.ACTION_UP && to != RecyclerView.NO_POSITION && to != from) {
                    onItemMoved?.invoke(from, to)
                }
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /** The row under the middle of the floating copy, or the first/last row shown when above/below them. */
    private fun targetPosition(rv: RecyclerView): Int {
        val bitmap = floating ?: return RecyclerView.NO_POSITION
        if (rv.childCount == 0) return RecyclerView.NO_POSITION
        // Clamped to the rows shown, so a copy dragged past the first or last row still targets
        // it; the -1f keeps the point inside the last row.
        val middle = (floatTop + bitmap.height / 2f).coerceIn(
            rv.getChildAt(0).top.toFloat(),
            rv.getChildAt(rv.childCount - 1).bottom - 1f
        )
        // Null when the point falls in a gap between rows.
        val row = rv.findChildViewUnder(rv.width / 2f, middle) ?: return RecyclerView.NO_POSITION
        return rv.getChildAdapterPosition(row)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val bitmap = floating ?: return
        val to = targetPosition(parent)
        if (to != dragPos) parent.findViewHolderForAdapterPosition(to)?.itemView?.let { row ->
            // The line marks the side of the target row the item lands on.
            val y = if (to > dragPos) row.bottom.toFloat() else row.top.toFloat()
            c.drawRect(0f, y - 2f, parent.width.toFloat(), y + 2f, linePaint)
        }
        // The copy is drawn last, over the line.
        c.drawBitmap(bitmap, floatLeft, floatTop, floatPaint)
    }
}
