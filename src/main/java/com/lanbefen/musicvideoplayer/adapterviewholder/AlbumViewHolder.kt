/*
 * Holds the views of one album row, inflated from layout_item_album, so an adapter can fill the
 * thumbnail, name, count, more button and pin marker. Each holder builds its own pin helper and
 * DAO from the given context when it is constructed, and keeps them for as long as the holder is
 * recycled.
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
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinDaoDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinHelperDatabase

class AlbumViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_album, parent, false)) {
    var pinHelperDatabase = AppPinHelperDatabase(context)
    /**
     * The DAO is built from the helper on the line above, so these two initializers must keep this
     * order.
     */
    var pinDaoDatabase = AppPinDaoDatabase(pinHelperDatabase)
    var thumbImage: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
    var albumName: TextView = itemView.findViewById(R.id.tv_album_name)
    var countText: TextView = itemView.findViewById(R.id.tv_count_album)
    var moreButton: ImageView = itemView.findViewById(R.id.btn_more_album)
    var pinImage: ImageView = itemView.findViewById(R.id.imgPin)
}
