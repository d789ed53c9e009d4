/*
 * Holds one playlist row with its thumbnail, name, item count and more button, and is built from
 * the layout_item_favorite layout.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.R

/**
 * The layout is layout_item_favorite, so the ids below must exist in that file: tv_playlist_name,
 * btn_more_playlist and tvCount.
 */
class PlaylistRvViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_favorite, parent, false)) {
    var thumbImage: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
    var nameText: TextView = itemView.findViewById(R.id.tv_playlist_name)
    var moreButton: ImageView = itemView.findViewById(R.id.btn_more_playlist)
    var countText: TextView = itemView.findViewById(R.id.tvCount)
}
