/*
 * Shows favorite videos, or a single empty-state row when there are none. setItems either copies
 * the given videos or inserts a marker item whose dbId is -1. getItemViewType maps that marker to
 * type 99 and everything else, including a null dbId, to type 1. onCreateViewHolder picks the
 * empty or the video layout from that type. Video rows load their thumbnail through Glide and
 * report taps, with the item and its position, to the required listener.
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

class FavoriteYoutubeRcvAdapter(
    val context: Context?, val listener: OnClickListenerYoutubeFavoriteItem
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list is never reassigned; setItems clears it and fills it again.
     */
    val listVideo = ArrayList<YoutubeItem>()

    /** An empty list shows one placeholder row (dbId -1) drawn with the empty layout. */
    fun setItems(data: ArrayList<YoutubeItem>) {
        listVideo.clear()
        if (data.isEmpty()) listVideo.add(YoutubeItem(-1, "", "", "", 0L, "", "")) else listVideo.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The empty row takes no data from listVideo, and the when below does nothing for it.
        if (holder is EmptyRvViewHolder) holder.bindEmptyState(1)

        when (holder) {
            is FavoriteYoutubeViewHolder -> {
                val youtubeItem: YoutubeItem = listVideo[position]
                val appContext = holder.context
                if (appContext != null) {
                    // DiskCacheStrategy.ALL keeps both the downloaded original and the resized
                    // result on disk, so rebinding a row reuses the cached thumbnail.
                    GlideApp.with(appContext).load(youtubeItem.urlThumb)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumbnailView)
                }
                holder.titleView.text = youtubeItem.title
                holder.artistView.text = youtubeItem.artist

                // The item and position are captured at bind. setItems rebinds all rows, so they
                // stay current.
                holder.itemView.setOnClickListener { view ->
                    handleItemClick(this, youtubeItem, position, view)
                }
            }
        }
    }

    private fun handleItemClick(
        adapter: FavoriteYoutubeRcvAdapter, youtubeItem: YoutubeItem, position: Int, view: View
    ) {
        adapter.listener.onFavoriteItemClick(youtubeItem, position)
    }

    override fun getItemCount(): Int {
        return listVideo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val viewHolder: RecyclerView.ViewHolder

        // Any type other than 1 gets the empty layout, which is how type 99 is handled.
        when (viewType) {
            1 -> {
                val view: View = layoutInflater.inflate(
                    R.layout.layout_item_youtube_favorite, parent, false
                )
                viewHolder = FavoriteYoutubeViewHolder(context, view)
            }
            else -> {
                val view: View =
                    layoutInflater.inflate(R.layout.layout_item_empty, parent, false)
                viewHolder = EmptyRvViewHolder(context, view)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        val dbId = listVideo[position].dbId
        // an item with id -1 is shown with the empty layout (type 99)
        return if ((dbId == null || dbId != -1)) {
            1
        } else {
            99
        }
    }

    class FavoriteYoutubeViewHolder(
        val context: Context?, view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Views are looked up once per holder from the favorite layout, which must contain these
         * ids.
         */
        val thumbnailView: ImageView = itemView.findViewById(R.id.imgThumb)
        val artistView: TextView = itemView.findViewById(R.id.tvArtist)
        val titleView: TextView = itemView.findViewById(R.id.tvTitle)
    }

    interface OnClickListenerYoutubeFavoriteItem {
        fun onFavoriteItemClick(youtube: YoutubeItem, position: Int)
    }


}
