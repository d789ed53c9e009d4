/*
 * Feeds artist rows to a fast-scrolling RecyclerView. updateItems rebuilds the list as pinned
 * artists followed by queried ones and rebinds everything. Each bind shows a pin marker, art, the
 * name and the track count in an ArtistViewHolder. The click handlers look the artist up by
 * position in listArtistItem when the click happens, rather than capturing it at bind, and forward
 * it to the optional listener.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.ArtistViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.OnArtistOnClickListenerCallback
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.util.Locale

class ArtistRcvAdapter(
    val context: Context?, val listener: OnArtistOnClickListenerCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    var listArtistItem = ArrayList<ArtistItem>()
    override fun getSectionName(position: Int): String {
        // The bubble letter is upper-cased with the device's default locale, so it can differ by
        // language, unlike the root locale the album adapter uses; a null name gives NULL.
        return listArtistItem[position].artistName?.get(0).toString().uppercase(Locale.getDefault())

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder: ArtistViewHolder = holder as ArtistViewHolder
        val artistItem = listArtistItem[position]

        viewHolder.pinImage.apply {
            // Pinned state is checked against the pin database on every bind, so pinning shows
            // only after a rebind.
            visibility = if (viewHolder.pinDaoDatabase.isArtistPinned(artistItem)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        val appContext = viewHolder.context
        if (appContext != null) {
            // the artist id is looked up in the album art provider
            GlideApp.with(appContext).load(
                ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), artistItem.artistId!!
                )
            ).placeholder(R.drawable.icon_artists_transparent).into(viewHolder.thumbImage)
        }

        viewHolder.nameText.text = artistItem.artistName
        // For example, an artistTrack of 8 reads as "8 " followed by the localized songs label.
        viewHolder.countText.text =
            artistItem.artistTrack.toString() + " " + viewHolder.context?.getString(R.string.txt_songss)
        viewHolder.nameText.isSelected = true

        // Only the position is captured; the artist is read from the list at click time. That
        // matches the bound row as long as every change goes through the full rebind in
        // updateItems.
        viewHolder.itemView.setOnClickListener { view ->
            handleItemClick(this, position, view)
        }
        viewHolder.moreButton.setOnClickListener { view ->
            handleMoreClick(
                this, position, viewHolder, view
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return ArtistViewHolder(context, layoutInflater, parent)
    }

    private fun handleItemClick(
        adapter: ArtistRcvAdapter, position: Int, view: View
    ) {
        adapter.listener?.onArtistClick(adapter.listArtistItem[position], position)
    }

    private fun handleMoreClick(
        adapter: ArtistRcvAdapter, position: Int, viewHolder: ArtistViewHolder, view: View
    ) {
        adapter.listener?.onArtistMoreClick(adapter.listArtistItem[position], position, viewHolder.moreButton)
    }

    override fun getItemCount(): Int {
        return listArtistItem.size
    }

    fun updateItems(
        listPin: ArrayList<ArtistItem>, listQuery: ArrayList<ArtistItem>
    ) {
        listArtistItem.clear()
        // Pinned artists come first, and an artist in both lists appears twice.
        listArtistItem.addAll(listPin)
        listArtistItem.addAll(listQuery)

        notifyDataSetChanged()
    }

}
