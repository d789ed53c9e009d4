/*
 * Shows the list of videos queued for playback and highlights one of them by its position in the
 * list. Thumbnails are loaded with Glide from each video's file path, with every cache level
 * enabled. A tap first informs the listener and then moves selectedPosition and redraws all rows.
 * The highlighted row gets a blue title and the now-playing overlay, and every other row a white
 * title with the overlay gone.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

import java.io.File

class NowPlayingVideoRcvAdapter(val context: Context?, val listener: OnVideoItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val videoItems = ArrayList<VideoItem>()
    /**
     * Selection is by index and starts at 0, so the first row is highlighted before any tap. If
     * videoItems changes, the highlight stays on the same index rather than the same video.
     */
    var selectedPosition: Int = 0

    private fun onItemClick(item: VideoItem, position: Int, view: View) {
        // Runs before selectedPosition changes, so during the callback the field still holds the
        // previous selection.
        listener.onVideoClick(item, position)
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return videoItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(this.context)
        val view = inflater.inflate(R.layout.layout_item_video_now_playing, parent, false)
        return VideoViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = (holder as VideoViewHolder)
        val item = videoItems[position]
        vh.context?.let {
            GlideApp.with(it)
                .load(Uri.fromFile(File(item.path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(vh.thumbView)
        }
        vh.titleView.text = item.title
        // Passes the duration as stored to AppUtils.formatTime, with no null fallback as in the
        // song adapters.
        vh.durationView.text = AppUtils.formatTime(item.duration)
        vh.itemView.setOnClickListener { this.onItemClick(item, position, it) }

        if (selectedPosition == position) {
            // A null context skips the colour change, so a reused row keeps its previous title
            // colour while still showing the overlay.
            context?.resources?.getColor(R.color.blue)?.let {
                vh.titleView.setTextColor(it)
            }
            vh.nowPlayingView.visibility = View.VISIBLE
        } else {
            vh.titleView.setTextColor(Color.WHITE)
            vh.nowPlayingView.visibility = View.GONE
        }
    }

    interface OnVideoItemClickListener {
        fun onVideoClick(video: VideoItem, position: Int)
    }

    /**
     * Keeps its own nullable context, which onBindViewHolder uses to start the Glide load.
     */
    class VideoViewHolder(val context: Context?, view: View) : RecyclerView.ViewHolder(view) {
        val thumbView: ImageView = itemView.findViewById(R.id.imgThumb)
        val durationView: TextView = itemView.findViewById(R.id.tvDuration)
        val titleView: TextView = itemView.findViewById(R.id.tvTitle)
        val nowPlayingView: FrameLayout = itemView.findViewById(R.id.viewNowPlayVideo)
    }
}
