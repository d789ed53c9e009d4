/*
 * Feeds a RecyclerView list of playlists and gives each row a one-letter label for the fast-scroll
 * bar. setItems replaces the whole backing list with a copy of the caller's list and redraws
 * everything. onCreateViewHolder builds a PlaylistRvViewHolder, and onBindViewHolder fills it,
 * turning four reserved playlist names into localized titles. Row taps and more-button taps go to
 * the optional listener: a row tap passes the item and its position, and a more-button tap passes
 * the item and the button view.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.PlaylistRvViewHolder
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.listenercallback.OnPlaylistClickListenerCallback
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.util.Locale

class PlaylistRcvAdapter(
    private val context: Context?,
    private val hideRemoveButton:Boolean,
    private val listener: OnPlaylistClickListenerCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    /**
     * The adapter keeps its own list and refills it in setItems, so later changes to the caller's
     * list do not reach the adapter until setItems is called again.
     */
    private var items = ArrayList<PlaylistItem>()
    private var playlistDatabase:PlaylistSongSqLiteHelperDatabase? = null

    fun setItems(items: ArrayList<PlaylistItem>){
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * This is the label shown in the fast-scroll bubble: the first character of the name,
     * upper-cased with Locale.ROOT so it does not change with the device language. For example,
     * "rock mix" gives "R". A null name turns into the text "null", which becomes "NULL".
     */
    override fun getSectionName(position: Int): String {
        return items[position].playlistName?.get(0).toString().uppercase(Locale.ROOT)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as PlaylistRvViewHolder
        val item = items[position]

        // Bind Data to View
        item.thumbnail?.let {
            // The thumbnail value is turned into a drawable resource id with toInt(). When it is
            // null, the image is left as it is.
            vh.thumbImage.setImageResource(it.toInt())
        }
        vh.countText.text = "${item.songCount} ${vh.context?.getString(R.string.txt_songs)}"
        // The four reserved names must match exactly to be replaced by localized titles. Any other
        // name, including null, is shown as stored.
        when {
            item.playlistName.equals("DEFAULT_FAVORITE") -> {
                vh.nameText.text = vh.context?.getString(R.string.txt_favorite_song)
            }
            item.playlistName.equals("TABLE_RECENT_ADDED") -> {
                vh.nameText.text = vh.context?.getString(R.string.txt_favorite_recent_added)
            }
            item.playlistName.equals("TABLE_LAST_PLAYING") -> {
                vh.nameText.text = vh.context?.getString(R.string.txt_favorite_last_playing)
            }
            item.playlistName.equals("TABLE_MOST_PLAYING") -> {
                vh.nameText.text = vh.context?.getString(R.string.txt_favorite_most_playing)
            }
            else -> {
                vh.nameText.text = item.playlistName
            }
        }
        vh.nameText.setTextColor(Color.WHITE)

        playlistDatabase = PlaylistSongSqLiteHelperDatabase(context,item.favoriteId)

        // Listener
        vh.itemView.setOnClickListener {
            // The position is captured when the row is bound, so the listener gets the index from
            // the last bind.
            listener?.onItemClick(item,position)
        }
        vh.moreButton.setOnClickListener {
            listener?.onMenuClick(item,vh.moreButton)
        }
        // hideRemoveButton is fixed for the adapter's whole life, so every row, new or recycled,
        // treats the button the same way.
        if(hideRemoveButton){
            vh.moreButton.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return PlaylistRvViewHolder(context,inflater,parent)
    }
}
