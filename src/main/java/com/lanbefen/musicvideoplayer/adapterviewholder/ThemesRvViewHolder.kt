/*
 * Holds one theme tile, inflated from layout_item_themes, with a thumbnail, an add-from-local
 * image and a view that marks the selected theme.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R

class ThemesRvViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_themes, parent, false)) {
    var themeThumb: ImageView = itemView.findViewById(R.id.imgThemeThumb)
    var addImage: ImageView = itemView.findViewById(R.id.imgAddLocal)
    /**
     * A plain View with the id viewSelectedTheme, whose visibility or look is set by the adapter.
     */
    var selectedView: View = itemView.findViewById(R.id.viewSelectedTheme)
}
