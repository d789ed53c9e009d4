/*
 * Holds one row of the time picker list. The row is inflated from layout_item_time_picker without
 * being attached to parent, and its text view is found once for binding.
 */
package com.lanbefen.musicvideoplayer.view.dialog.timer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R

class TimePickerViewHolder(context: Context, inflater: LayoutInflater, parent : ViewGroup)
    : RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_time_picker, parent, false)){
    var timeText : TextView = itemView.findViewById(R.id.tv_Time)
}
