/*
 * Holds one row of the now playing queue, inflated from layout_item_now_playing. Beside the name,
 * duration and thumbnail, it exposes a drag handle and a delete button for reordering and removing
 * entries, plus a Lottie view for the current track.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.R

class NowPlayingRvViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_now_playing, parent, false)) {
    /**
     * Only looked up here, so any drag or touch listener has to be attached by the adapter.
     */
    var dragHandle: ImageView = itemView.findViewById(R.id.btnDrag)
    var nameText: TextView = itemView.findViewById(R.id.tv_album_name)
    var durationText: TextView = itemView.findViewById(R.id.tv_duration)
    var deleteButton: ImageButton = itemView.findViewById(R.id.btnDelete)
    var thumbImage: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
    /**
     * A LottieAnimationView from the Lottie library, with the id viewNowPlaying.
     */
    var playingAnimation: LottieAnimationView = itemView.findViewById(R.id.viewNowPlaying)
}
