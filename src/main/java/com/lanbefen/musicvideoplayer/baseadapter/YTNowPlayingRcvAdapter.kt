/*
 * Lists online video results in a RecyclerView, loading each thumbnail from its URL with Glide and
 * showing the title and formatted duration. The list is filled only through replaceList, which
 * swaps the whole contents and redraws. Row taps go to OnYoutubeItemClickListener with the item
 * and its bound position.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

class YTNowPlayingRcvAdapter(
    val context: Context?,
    val listener: OnYoutubeItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val listVideo = ArrayList<YoutubeItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(
            R.layout.layout_item_youtube_now_playing, parent,
            false
        )
        return YoutubeViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as YoutubeViewHolder

        val item = listVideo[position]

        holder.context?.let {
            Glide.with(it)
                .load(item.urlThumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumbnail)
        }

        holder.titleText.text = item.title
        // duration is nullable, so a missing duration leaves the text null, which clears the
        // field. Otherwise the value is converted to Long for AppUtils.formatTime.
        holder.artistText.text = item.duration?.let {
            AppUtils.formatTime(it.toLong())
        }

        // The listener captures position at bind time, and replaceList rebinds every row, so
        // positions stay current after a swap.
        holder.itemView.setOnClickListener {
            listener.onItemClick(item, position)
        }

    }

    override fun getItemCount(): Int {
        return listVideo.size
    }

    /**
     * Copies the given items rather than keeping the caller's list, so later changes to that list
     * don't reach the adapter.
     */
    fun replaceList(list: ArrayList<YoutubeItem>) {
        listVideo.clear()
        listVideo.addAll(list)
        notifyDataSetChanged()
    }

    class YoutubeViewHolder(
        val context: Context?,
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imgThumb)
        val titleText: TextView = itemView.findViewById(R.id.tvTitle)
        /**
         * Named artistText, but onBindViewHolder fills it with the formatted duration.
         */
        val artistText: TextView = itemView.findViewById(R.id.tvArtist)
    }

    interface OnYoutubeItemClickListener {
        fun onItemClick(item: YoutubeItem, position: Int)
    }
}
