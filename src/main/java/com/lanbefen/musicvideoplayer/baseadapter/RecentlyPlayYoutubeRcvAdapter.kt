/*
 * Shows recently played YouTube videos in a RecyclerView and falls back to a single empty-state
 * row when there is nothing to list. setItems puts in either the given videos or one placeholder
 * item whose dbId is -1. getItemViewType maps that placeholder to type 99 and real items to type
 * 1, and onCreateViewHolder picks the matching holder for each type. Binding loads the thumbnail
 * with Glide, fills the title and artist, and sends row taps to the required listener.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.EmptyRvViewHolder
import com.lanbefen.musicvideoplayer.models.YoutubeItem

class RecentlyPlayYoutubeRcvAdapter(
    private val context: Context?,
    private val listener: OnClickListenerRecentlyPlayYoutubeItem
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * After any setItems call this list is never empty, because empty input is replaced by the
     * placeholder. Before the first call it holds nothing, so the list shows no rows.
     */
    private val items = ArrayList<YoutubeItem>()

    fun setItems(data: ArrayList<YoutubeItem>) {
        items.clear()
        if (data.size == 0) {
            // placeholder item (id -1) that is shown as the empty view
            items.add(YoutubeItem(-1, "", "", "", 0L, "", ""))
        } else {
            items.addAll(data)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnClickListenerRecentlyPlayYoutubeItem {
        fun onItemClick(item: YoutubeItem, position: Int)
    }

    /**
     * Looks up the three child views once when the holder is created, so each bind only sets their
     * content.
     */
    class RecentlyPlayYoutubeViewHolder(
        val context: Context?,
        itemView: View
    ) :
        RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvTitle)
        val artistView: TextView = itemView.findViewById(R.id.tvArtist)
        val thumbnail: ImageView = itemView.findViewById(R.id.imgThumb)
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // 99: empty placeholder, 1: regular video item
        return if (item.dbId == -1) {
            99
        } else {
            1

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The placeholder row only gets the empty-state binding and has no click listener
        // attached.
        if (holder is EmptyRvViewHolder) {
            holder.bindEmptyState(0)
        }
        if (holder is RecentlyPlayYoutubeViewHolder) {
            val item = items[position]
            holder.context?.let {
                // DiskCacheStrategy.ALL keeps both the original and the resized image on disk, so
                // scrolling back to a thumbnail does not fetch it again.
                GlideApp.with(it).load(item.urlThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumbnail)
            }
            holder.titleView.text = item.title
            holder.artistView.text = item.artist

            holder.itemView.setOnClickListener {
                listener.onItemClick(item, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Any view type other than 1, including 99, falls through to the empty-state layout.
        return when (viewType) {
            1 -> {
                RecentlyPlayYoutubeViewHolder(
                    context,
                    inflater.inflate(
                        R.layout.layout_item_youtube_recently_play,
                        parent,
                        false
                    )
                )
            }
            else -> {
                EmptyRvViewHolder(
                    context,
                    inflater.inflate(R.layout.layout_item_empty, parent, false)
                )
            }
        }
    }
}
