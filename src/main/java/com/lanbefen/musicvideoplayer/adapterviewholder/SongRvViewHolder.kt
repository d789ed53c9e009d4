/*
 * Holds one song row and binds a MusicItem into it. bindMusicItem loads the album art through
 * Glide, sets the title, and builds a detail line from the formatted duration and the artist,
 * using a localized unknown label for missing values.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

class SongRvViewHolder(val context: Context?, inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_song, parent, false)) {
    var thumbImage: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
    var titleText: TextView = itemView.findViewById(R.id.tv_album_name)
    var detailText: TextView = itemView.findViewById(R.id.tv_duration)
    var moreButton: ImageButton = itemView.findViewById(R.id.btn_more_album)
    var playingAnimation: LottieAnimationView = itemView.findViewById(R.id.viewNowPlaying)
    /**
     * Fills every view except playingAnimation, which the adapter still has to show or hide
     * itself.
     */
    fun bindMusicItem(musicItem: MusicItem) {
        if (context != null) {
            GlideApp.with(context).load(
                ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), musicItem.albumId
                )
            ).placeholder(R.drawable.icon_song_transparent).into(thumbImage)
        }
        titleText.text = musicItem.title
        val duration = musicItem.duration
        // A non-null duration is turned into a Long and formatted by AppUtils.formatTime. A null
        // duration falls back to the txt_unknow string.
        val formattedDuration = if (duration != null) {
            AppUtils.formatTime(duration.toLong())
        } else {
            context?.getString(R.string.txt_unknow)
        }
        // The elvis operator gives the same unknown label to a missing artist.
        val artist = musicItem.artist ?: context?.getString(R.string.txt_unknow)
        // The detail line joins the two parts with a spaced dash, for example a formatted
        // duration, then " - ", then the artist name.
        detailText.text = "$formattedDuration - $artist"
    }
}
