/*
 * Shows local video files in a RecyclerView as grid cells or horizontal rows, loading each
 * thumbnail from its file path with Glide and showing the title and formatted duration. Callers
 * fill listVideo through setVideos, drop entries with removeVideo and mark one entry with
 * selectVideo. Row taps and more-button taps go to OnVideoItemClickListener with the bound
 * position. The selected video's index goes to videoIndexListener, and its title is drawn in blue.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import java.io.File

class VideoRcvAdapter(
    val context: Context?,
    val listener: OnVideoItemClickListener,
    val videoIndexListener: ((Int) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val listVideo = ArrayList<VideoItem>()
    var selectedVideo: VideoItem? = null

    /**
     * Read only in onCreateViewHolder, so switching it affects holders inflated afterwards, while
     * existing holders keep their layout until the adapter creates new ones.
     */
    var gridLayout = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(context)

        var view : View = layoutInflater.inflate(R.layout.layout_item_video_grid, parent, false)

        if (!gridLayout) {
            view = layoutInflater.inflate(R.layout.layout_item_video_horizontal, parent, false)
        }

        return VideoViewHolder(context, view)
    }

    /**
     * Copies the items into listVideo instead of keeping the caller's list, then redraws every
     * row.
     */
    fun setVideos(data: ArrayList<VideoItem>) {
        listVideo.clear()
        listVideo.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Matches by videoId rather than object equality, so a different VideoItem instance with the
     * same id removes the row.
     */
    fun removeVideo(item: VideoItem) {
        var index = -1
        for (i in listVideo.indices) {
            if (listVideo[i].videoId == item.videoId) {
                index = i
                break
            }
        }
        listVideo.removeAt(index)
        notifyItemRemoved(index)
        // Rows after the removed one shift down by one, and their click listeners still hold the
        // position from their last bind, so rebinding from index onward keeps those positions
        // current.
        notifyItemRangeChanged(index, itemCount)
    }

    // Reports the position of the selected video, or -1 when nothing is selected
    fun selectVideo(video: VideoItem?) {
        this.selectedVideo = video
        if (video == null) {
            videoIndexListener.invoke(-1)
        } else {
            // indexOf relies on VideoItem equality, so a video that is not in listVideo also
            // reports -1.
            videoIndexListener.invoke(listVideo.indexOf(video))
        }
        // A full redraw updates the title color of both the previously selected row and the newly
        // selected row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listVideo.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VideoViewHolder

        val item = listVideo[position]

        holder.context?.let {
            Glide.with(it)
                .load(Uri.fromFile(File(item.path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumbnail)
        }

        holder.titleText.text = item.title
        holder.durationText.text = AppUtils.formatTime(item.duration)

        // position is captured at bind time, so the callback receives the position the row had
        // when it was last bound.
        holder.itemView.setOnClickListener {
            listener.onItemClick(item, position)
        }

        holder.moreButton.setOnClickListener {
            listener.onMoreClick(item, position)
        }

        // Compares by videoId, so the highlight survives setVideos with fresh objects that carry
        // the same id. Every other row is reset to white because recycled views keep their last
        // color.
        if (selectedVideo != null && selectedVideo!!.videoId == item.videoId) {
            this.context?.resources?.getColor(R.color.blue)
                ?.let { holder.titleText.setTextColor(it) }
        } else {
            holder.titleText.setTextColor(Color.WHITE)
        }

    }

    class VideoViewHolder(
        val context: Context?,
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imgThumb)
        val durationText: TextView = itemView.findViewById(R.id.tvDuration)
        val titleText: TextView = itemView.findViewById(R.id.tvTitle)
        val moreButton: ImageButton = itemView.findViewById(R.id.btnMore)
    }

    interface OnVideoItemClickListener {
        fun onMoreClick(item: VideoItem, position: Int)
        fun onItemClick(item: VideoItem, position: Int)
    }

}
