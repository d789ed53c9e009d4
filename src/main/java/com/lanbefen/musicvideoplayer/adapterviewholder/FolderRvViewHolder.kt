/*
 * Holds one folder row, inflated from layout_item_folder. The folder name, item count, thumbnail
 * and more button are looked up once, and an adapter fills them on each bind.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R

class FolderRvViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_folder, parent, false)) {
    /**
     * The name comes from the id tv_album_name, while the count uses its own id, tv_count_folder.
     */
    var nameText: TextView = itemView.findViewById(R.id.tv_album_name)
    var countText: TextView = itemView.findViewById(R.id.tv_count_folder)
    var moreButton: ImageView = itemView.findViewById(R.id.btn_more_album)
    var thumbImage: ImageView = itemView.findViewById(R.id.imgThumb)
}
