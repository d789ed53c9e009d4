/*
 * Holds one equalizer preset row, inflated from layout_item_equalizer, with its name label and a
 * delete button.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R

class EqualizerRvViewHolder(context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_equalizer, parent, false)) {
    /**
     * A plain ImageButton whose click handling is attached by whichever adapter binds this row.
     */
    var deleteButton: ImageButton = itemView.findViewById(R.id.btn_delete)
    var nameText: TextView = itemView.findViewById(R.id.tv_name_equalizer)
}
