/*
 * Lists audio tracks for ringtone picking, showing album art, a title and a "duration - artist"
 * subtitle. The caller owns the public items, selectionMode and selectedPosition fields and must
 * notify the adapter after changing them, because they are read only during binding. selectionMode
 * shows or hides the more button on every row, and selectedPosition turns on the playing indicator
 * for one row. Taps on a row or on its more button go to the listener along with the item and its
 * position.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.RingtoneRvViewHolder
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

class RingtoneRcvAdapter(
    private val context: Context?,
    private val listener: OnRingtoneItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items = ArrayList<MusicItem>()
    var selectionMode = false
    /**
     * A value of -1 matches no row, so no playing indicator is shown.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnRingtoneItemClickListener {
        fun onItemClick(position: Int, item: MusicItem)
        fun onMoreClick(item: MusicItem, position: Int)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as RingtoneRvViewHolder
        val item = items[position]
        val uri: Uri = ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            item.albumId
        )
        vh.context?.let {
            Glide.with(it).load(uri).placeholder(R.drawable.icon_song_transparent).into(vh.thumbImage)
        }
        vh.titleText.text = item.title
        // The duration is converted to Long and formatted by AppUtils.formatTime. A null duration
        // falls back to the localized unknown text, and so does a null artist below.
        val duration = item.duration?.toLong()?.let {
            AppUtils.formatTime(it)
        } ?: vh.context?.getString(R.string.txt_unknow)

        val artist = item.artist ?: vh.context?.getString(R.string.txt_unknow)

        val subTitle = "$duration - $artist"
        vh.durationText.text = subTitle
        // Both branches set the visibility, so a recycled holder always matches the current mode.
        if (selectionMode) {
            vh.moreButton.visibility = View.VISIBLE
        } else {
            vh.moreButton.visibility = View.GONE
        }

        vh.itemView.setOnClickListener {
            listener.onItemClick(position, item)
        }
        vh.moreButton.setOnClickListener {
            listener.onMoreClick(item, position)
        }
        // Setting both VISIBLE and GONE stops a recycled holder from keeping the indicator from
        // the position it showed before.
        if (selectedPosition == position) {
            vh.playingContainer.visibility = View.VISIBLE
        } else {
            vh.playingContainer.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return RingtoneRvViewHolder(context, inflater, parent)
    }
}
