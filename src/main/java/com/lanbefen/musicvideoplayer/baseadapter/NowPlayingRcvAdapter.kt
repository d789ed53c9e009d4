/*
 * Shows the now-playing queue of songs with title, "duration - path" text and album art from the
 * media store. Row taps go to the listener's onItemClick, and delete-button taps go to onMoreClick
 * with the delete button. selectedItem is a public field matched by id. Assigning it triggers no
 * refresh, so the caller has to notify the adapter before the highlight moves. The matching row
 * gets the primary colour, a marquee-ready title and the playing animation, and its delete button
 * is hidden.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.ContentUris
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.NowPlayingRvViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.OnMusicItemClickListenerCallback
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

class NowPlayingRcvAdapter(val context: Context?, val listener: OnMusicItemClickListenerCallback?, val songIndexListener: ((index: Int) -> Unit)) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    var musicItems = ArrayList<MusicItem>()
    var selectedItem: MusicItem? = null

    private fun onItemClick(item: MusicItem, position: Int, view: View) {
        listener?.onItemClick(item, position)
    }

    private fun onItemMenuClick(item: MusicItem, position: Int, holder: NowPlayingRvViewHolder, view: View) {
        listener?.onMoreClick(item, position, holder.deleteButton)
    }

    override fun getItemCount(): Int {
        return musicItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(this.context)
        return NowPlayingRvViewHolder(context, inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = (holder as NowPlayingRvViewHolder)
        val item = musicItems[position]

        vh.nameText.text = item.title
        // Builds each half on its own: a null duration or a null path is replaced by the
        // txt_unknow string, e.g. a 3-minute song with no path shows the formatted time followed
        // by " - " and that string.
        val time = item.duration?.let { AppUtils.formatTime(it.toLong()) } ?: vh.context?.getString(R.string.txt_unknow)
        val path = item.path ?: vh.context?.getString(R.string.txt_unknow)
        vh.durationText.text = "$time - $path"
        vh.context?.let {
            GlideApp.with(it)
                .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), item.albumId))
                .placeholder(R.drawable.icon_song_transparent)
                .into(vh.thumbImage)
        }
        vh.itemView.setOnClickListener { this.onItemClick(item, position, it) }
        vh.deleteButton.setOnClickListener { this.onItemMenuClick(item, position, vh, it) }

        // With no selected item nothing in this block runs, so a reused row keeps the colours and
        // visibility it was last bound with.
        selectedItem?.let {
            if (it.id == item.id) {
                // Marks the title selected, which a TextView set up for marquee needs before it
                // scrolls.
                vh.nameText.isSelected = true
                context?.resources?.getColor(R.color.colorPrimary).also { color ->
                    if (color != null) {
                        vh.durationText.setTextColor(color)
                        vh.nameText.setTextColor(color)
                    }
                }
                // The playing song shows no delete button, so the current track cannot be removed
                // from its own row.
                vh.deleteButton.visibility = View.GONE
                vh.playingAnimation.visibility = View.VISIBLE
            } else {
                vh.nameText.isSelected = false
                vh.durationText.setTextColor(Color.parseColor("#ffffff"))
                vh.nameText.setTextColor(Color.parseColor("#ffffff"))
                vh.deleteButton.visibility = View.VISIBLE
                vh.playingAnimation.visibility = View.GONE
            }
        }

    }

    override fun getSectionName(position: Int): String {
        // Upper-cases in the default locale, unlike MusicRcvAdapter, which uses Locale.ROOT. A
        // null title gives "NULL" and an empty one "".
        return musicItems[position].title?.take(1).toString().toUpperCase()
    }

    fun setItems(items: ArrayList<MusicItem>) {
        musicItems.clear()
        musicItems.addAll(items)
        notifyDataSetChanged()
    }
}
