/*
 * A RecyclerView that sets its own layout manager and adapter. Rows are the entries of minutes
 * plus one extra cancel row; label names each row, and a click reports either the picked duration
 * or the cancel to listener.
 */
package com.lanbefen.musicvideoplayer.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.view.dialog.timer.TimePickerViewHolder

/**
 * Sleep-timer list: "Off" (duration 0, which cancels a running timer), preset durations in
 * minutes, and a last row that cancels the dialog.
 */
class TimePickerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    interface OnTimePickerListener {
        /** duration is in milliseconds; 0 means timer off. */
        fun onTimePicked(time: String, duration: Long)
        fun onCancel()
    }

    /**
     * The row order; 0 becomes the Off row wherever it sits.
     */
    private val minutes = listOf(0, 5, 10, 15, 20, 30, 45, 60, 90, 120)
    private var listener: OnTimePickerListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = TimeAdapter()
    }

    fun setTimePickerListener(listener: OnTimePickerListener) {
        this.listener = listener
    }

    private fun label(position: Int): String = when {
        // Checked first, because minutes[position] would throw for the cancel row.
        position == minutes.size -> context.getString(R.string.txt_cancel)
        minutes[position] == 0 -> context.getString(R.string.txt_off)
        else -> "${minutes[position]} min"
    }

    private inner class TimeAdapter : Adapter<TimePickerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TimePickerViewHolder(context, LayoutInflater.from(context), parent)

        /**
         * One more than minutes, for the cancel row.
         */
        override fun getItemCount() = minutes.size + 1

        override fun onBindViewHolder(holder: TimePickerViewHolder, position: Int) {
            holder.timeText.text = label(position)
            holder.itemView.setOnClickListener {
                // The position is read at click time instead of being captured at bind time.
                val pos = holder.bindingAdapterPosition
                // The "15 min" row sends 15 * 60000 = 900000 ms.
                if (pos == minutes.size) listener?.onCancel()
                else listener?.onTimePicked(label(pos), minutes[pos] * 60_000L)
            }
        }
    }
}
