/*
 * Holds one settings entry, inflated from layout_item_setting, with a title and an icon for an
 * adapter to fill.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R

class SettingRvViewHolder(context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_setting, parent, false)) {
    var titleText: TextView = itemView.findViewById(R.id.tvSetting)
    var iconImage: ImageView = itemView.findViewById(R.id.imgThumb)
}
