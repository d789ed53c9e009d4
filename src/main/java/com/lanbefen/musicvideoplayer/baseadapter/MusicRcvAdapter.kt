/*
 * Lists songs for a fast-scroll RecyclerView and marks at most one song as the current one. Row
 * taps and more-button taps go to the optional listener together with the item and its bound
 * position. setSelectedItem records the current song, reports its index through songIndexListener
 * and rebinds every row. onBindViewHolder then colours the row whose id matches and shows its
 * playing animation. The list is replaced wholesale with setItems or shrunk one item at a time
 * with removeItem.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.SongRvViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.OnMusicItemClickListenerCallback
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import java.util.Locale

class MusicRcvAdapter(val context: Context?, val listener: OnMusicItemClickListenerCallback?, val songIndexListener: ((index: Int) -> Unit)) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    var musicItems = ArrayList<MusicItem>()
    /**
     * Rows are matched to this by id, not by identity, so a different MusicItem instance with the
     * same id is still highlighted.
     */
    private var selectedItem: MusicItem? = null

    private fun onItemClick(item: MusicItem, position: Int, view: View) {
        listener?.onItemClick(item, position)
    }

    private fun onItemMenuClick(item: MusicItem, position: Int, holder: SongRvViewHolder, view: View) {
        // Hands the row's more button to the listener as the view the menu action relates to,
        // instead of the clicked view.
        listener?.onMoreClick(item, position, holder.moreButton)
    }

    override fun getItemCount(): Int {
        return musicItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(this.context)
        return SongRvViewHolder(context, inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = (holder as SongRvViewHolder)
        val item = musicItems[position]
        vh.bindMusicItem(item)
        vh.itemView.setOnClickListener { this.onItemClick(item, position, it) }
        vh.moreButton.setOnClickListener { this.onItemMenuClick(item, position, vh, it) }
        // Set on every bind because holders are reused and the button must not keep a state from
        // an earlier row.
        vh.moreButton.visibility = View.VISIBLE
        // The selected row gets the primary colour and the playing animation, and other rows go
        // white with the animation hidden, as do all rows with no selection.
        selectedItem?.let {
            if (it.id == item.id) {
                // When context is null the lookup yields null and the text keeps the colour it
                // already had.
                context?.resources?.getColor(R.color.colorPrimary).also { color ->
                    if (color != null) {
                        vh.detailText.setTextColor(color)
                    }
                }
                context?.resources?.getColor(R.color.colorPrimary).also { color ->
                    if (color != null) {
                        vh.titleText.setTextColor(color)
                    }
                }
                vh.playingAnimation.visibility = View.VISIBLE
            } else {
                vh.detailText.setTextColor(Color.parseColor("#ffffff"))
                vh.titleText.setTextColor(Color.parseColor("#ffffff"))
                vh.playingAnimation.visibility = View.INVISIBLE
            }
        } ?: run {
            vh.detailText.setTextColor(Color.parseColor("#ffffff"))
            vh.titleText.setTextColor(Color.parseColor("#ffffff"))
            vh.playingAnimation.visibility = View.INVISIBLE
        }
    }

    override fun getSectionName(position: Int): String {
        // Fast-scroll section label: the first title character in upper case under Locale.ROOT,
        // e.g. "abc" gives "A". A null title gives "NULL" and an empty one "".
        return musicItems[position].title?.take(1).toString().toUpperCase(Locale.ROOT)
    }

    fun removeItem(musicItem: MusicItem) {
        // Looks up the first element equal to musicItem; a song that is not in the list leaves
        // everything unchanged.
        val index = musicItems.indexOf(musicItem)
        if (index < 0) return
        musicItems.removeAt(index)
        notifyItemRemoved(index)
        // Rebinds the rows from the removed index onward so that their click listeners capture
        // their new, shifted positions.
        notifyItemRangeChanged(index, musicItems.size)
    }

    fun setItems(items: ArrayList<MusicItem>) {
        // Fills the existing list in place instead of keeping a reference to the caller's list.
        musicItems.clear()
        musicItems.addAll(items)
        notifyDataSetChanged()
    }

    fun setSelectedItem(item: MusicItem?) {
        selectedItem = item
        if (selectedItem == null) {
            songIndexListener(-1)
        } else {
            // indexOf gives -1 when the song is not in the current list, e.g. when it was selected
            // before setItems replaced the list.
            songIndexListener(musicItems.indexOf(selectedItem))
        }
        notifyDataSetChanged()
    }
}
