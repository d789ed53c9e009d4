/*
 * Shows recently played songs with album art, title and a line of duration and artist, and reports
 * row taps to an optional listener. setItems fills musicItems, and when given no songs it puts in
 * one placeholder item with id -1 instead. getItemViewType maps that placeholder to type 99 and
 * real songs to type 1. onCreateViewHolder inflates the song row for type 1 and the empty layout
 * for anything else. onBindViewHolder chooses what to bind by the holder's class, and getItemCount
 * returns 1 for an empty input, so the list is never blank.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.EmptyRvViewHolder
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

class LastPlayingSongRcvAdapter(
    private val context: Context?,
    private val listener: OnLastPlayingSongClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * After setItems this holds either the songs or the single placeholder, never both.
     */
    var musicItems = ArrayList<MusicItem>()

    /** Copies the songs in; an empty list shows one placeholder row (id -1) as the empty view. */
    fun setItems(data: ArrayList<MusicItem>) {
        musicItems.clear()
        if (data.isEmpty()) {
            musicItems.add(MusicItem(-1, "", "", "", 0, 0, "", "", false, "", "", 0, "0", 0, 0))
        } else {
            musicItems.addAll(data)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Any type other than 1, here 99, gets the empty-state holder.
        return if (viewType == 1) {
            LastPlayingSongViewHolder(context, inflater, parent)
        } else {
            EmptyRvViewHolder(context, inflater.inflate(R.layout.layout_item_empty, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding goes by holder class, so the empty row ignores its position and the placeholder
        // item.
        if (holder is EmptyRvViewHolder) {
            holder.apply {
                bindEmptyState(2)
            }
        }
        if (holder is LastPlayingSongViewHolder) {
            holder.apply {
                initData(holder, position)
            }
        }
    }

    // an item with id -1 is a placeholder shown as the empty row (type 99), others are songs (type 1)
    override fun getItemViewType(position: Int): Int {
        // After setItems with an empty list, position 0 holds id -1 and returns 99; with three
        // songs, every position returns 1.
        return if (musicItems[position].id == -1L)
            99
        else 1
    }

    class LastPlayingSongViewHolder(
        val context: Context?,
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_recent_play_song, parent, false)) {
        val thumbView: ShapeableImageView = itemView.findViewById(R.id.imgThumb)
        val albumView: TextView = itemView.findViewById(R.id.tv_album_name)
        val durationView: TextView = itemView.findViewById(R.id.tv_duration)
        val moreButton: ImageButton = itemView.findViewById(R.id.btn_more_album)
    }

    fun LastPlayingSongViewHolder.initData(
        holder: LastPlayingSongViewHolder,
        position: Int
    ) {
        val item = musicItems[position]
        holder.apply {
            // With a null context the image load is skipped, and the text fields are still filled.
            context?.let {
                GlideApp.with(it).load(
                    ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        item.albumId
                    )
                )
                .placeholder(R.drawable.icon_song_transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(thumbView)
            }

            albumView.text = item.title

            // A missing duration or artist falls back to the unknown text, so the line always has
            // the form "duration - artist".
            val duration = if (item.duration != null)
                AppUtils.formatTime(item.duration.toLong())
            else context?.getString(R.string.txt_unknow)

            val artist = item.artist ?: context?.getString(R.string.txt_unknow)

            durationView.text = "$duration - $artist"

            itemView.setOnClickListener {
                // The listener is nullable; with none set, taps on a row do nothing.
                listener?.onSongSelected(item, position)
            }
        }
    }

    override fun getItemCount(): Int {
        return musicItems.size
    }

    interface OnLastPlayingSongClickListener {
        fun onSongSelected(musicItem: MusicItem, position: Int)
    }
}
