/*
 * Holds the views of one artist row, inflated from layout_item_artist, with the same ids the album
 * row uses for the name, count and more button. Like the album holder, it creates a pin helper and
 * DAO once, at construction.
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

class ArtistViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_artist, parent, false)) {
    var thumbImage: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
    /**
     * The artist name is read from the view with id tv_album_name, the id this layout shares with
     * the album row.
     */
    var nameText: TextView = itemView.findViewById(R.id.tv_album_name)
    var countText: TextView = itemView.findViewById(R.id.tv_count_album)
    var moreButton: ImageView = itemView.findViewById(R.id.btn_more_album)
    var pinImage: ImageView = itemView.findViewById(R.id.imgPin)
    var pinHelperDatabase = AppPinHelperDatabase(context)
    /**
     * Built from the helper created just before it, so the two lines cannot be swapped.
     */
    var pinDaoDatabase = AppPinDaoDatabase(pinHelperDatabase)
}
