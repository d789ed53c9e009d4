/*
 * Holds one ringtone row, inflated from layout_item_ringtone, with a thumbnail, title, duration
 * and more button. It also holds a container view for a playing marker.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.R

class RingtoneRvViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_ringtone, parent, false)) {
    var thumbImage: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
    var titleText: TextView = itemView.findViewById(R.id.tvTittle)
    var durationText: TextView = itemView.findViewById(R.id.tvDuration)
    var moreButton: ImageButton = itemView.findViewById(R.id.btnMore)
    /**
     * A FrameLayout with the id nowPlayingView, held as a container and not as an animation view.
     */
    var playingContainer: FrameLayout = itemView.findViewById(R.id.nowPlayingView)
}
