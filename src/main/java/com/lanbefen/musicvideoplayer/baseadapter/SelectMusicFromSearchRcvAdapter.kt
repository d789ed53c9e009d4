/*
 * Shows search results as checkable rows and turns a tap on a row into a selection toggle. For
 * each row, onBindViewHolder copies the item's selected flag into the checkbox and loads the album
 * art through Glide. It also installs a click handler that flips the flag, updates the checkbox
 * and then calls the listener, in that order. The adapter keeps no state of its own beyond the
 * list it renders.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

/**
 * The songs matching the search text of the song picker. musicItems is filled by the picker with
 * the same objects as its main list, so a toggle here flips the song's selected flag there too;
 * the listener keeps the picker's selection list in step.
 */
class SelectMusicFromSearchRcvAdapter(
    private val context: Context,
    private val listener: OnSelectSearchSongListener
) : RecyclerView.Adapter<SelectMusicFromSearchRcvAdapter.SearchSongViewHolder>() {

    /**
     * The adapter keeps no copy of this list and getItemCount reads its size directly, so whoever
     * changes the contents must call one of RecyclerView's notify methods.
     */
    val musicItems = ArrayList<MusicItem>()

    interface OnSelectSearchSongListener {
        // Called after the flag has already been flipped, so the receiver reads the new state from
        // musicItem.selected.
        fun onSongToggled(musicItem: MusicItem)
    }

    class SearchSongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumb: ImageView = view.findViewById(R.id.imgThumb)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDuration: TextView = view.findViewById(R.id.tv_duration)
        val ckbSelectSong: CheckBox = view.findViewById(R.id.ckbSelectSong)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SearchSongViewHolder(
        LayoutInflater.from(context).inflate(R.layout.layout_item_add_song, parent, false)
    )

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SearchSongViewHolder, position: Int) {
        val item = musicItems[position]
        // The checkbox is set from the model on every bind, because a recycled holder still shows
        // the previous row's check state.
        holder.ckbSelectSong.isChecked = item.selected
        Glide.with(context)
            .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), item.albumId))
            .placeholder(R.drawable.icon_song_transparent)
            .into(holder.imgThumb)
        holder.tvTitle.text = item.title
        // duration is held as a string. A null or non-numeric value such as "abc" is formatted as
        // 0L, and the artist follows after a dash.
        holder.tvDuration.text = "${AppUtils.formatTime(item.duration?.toLongOrNull() ?: 0L)} - ${item.artist}"
        // The handler captures the bound item rather than the position, and each rebind replaces
        // it, so a tap always toggles the row as it was last bound.
        holder.itemView.setOnClickListener {
            item.selected = !item.selected
            // The checkbox is updated directly rather than through a notify call, so a tap does
            // not rebind the row.
            holder.ckbSelectSong.isChecked = item.selected
            listener.onSongToggled(item)
        }
    }

    override fun getItemCount() = musicItems.size
}
