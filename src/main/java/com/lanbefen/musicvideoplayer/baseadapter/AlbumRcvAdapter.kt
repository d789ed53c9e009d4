/*
 * Feeds album rows to a fast-scrolling RecyclerView. updateItems replaces the backing list with
 * pinned albums followed by queried ones and triggers a full rebind. Each bind fills an
 * AlbumViewHolder with a pin marker, art from the media store, the name and the track count. Taps
 * on a row or its more button pass the album and its bound position to the optional listener, and
 * nothing happens when the listener is null. getSectionName supplies the letter shown in the
 * fast-scroll bubble.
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
import com.lanbefen.musicvideoplayer.adapterviewholder.AlbumViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.OnAlbumOnClickListenerCallback
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.util.Locale

class AlbumRcvAdapter(
    val context: Context?,
    val listener: OnAlbumOnClickListenerCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    /**
     * Backing list read by every bind, count and section lookup; updateItems changes it in place
     * rather than reassigning it.
     */
    var listAlbumItem = ArrayList<AlbumItem>()
    override fun getSectionName(position: Int): String {
        // The bubble shows the first character of the album name, upper-cased with the root locale
        // so it does not vary with the device language; a null name passes through toString and
        // shows as NULL.
        return listAlbumItem[position].albumName?.get(0).toString().uppercase(Locale.ROOT)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder: AlbumViewHolder = holder as AlbumViewHolder
        val albumItem: AlbumItem = listAlbumItem[position]

        viewHolder.pinImage.apply {
            // The pin state is queried on each bind, so a pin change only shows after the row is
            // bound again.
            visibility = if (viewHolder.pinDaoDatabase.isAlbumPinned(albumItem)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        val appContext = viewHolder.context
        if (appContext != null) {
            GlideApp.with(appContext)
                .load(
                    ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), albumItem.albumId
                    )
                )
                .placeholder(R.drawable.icon_albums_transparent).into(viewHolder.thumbImage)
        }
        viewHolder.albumName.text = albumItem.albumName
        // The text is the count, a space, then the localized songs label; for example, a
        // trackCount of 12 reads as "12 " followed by that string.
        viewHolder.countText.text =
            albumItem.trackCount.toString() + " " + viewHolder.context?.getString(R.string.txt_songss)
        // Selecting the name view is what lets a TextView scroll its text when its layout uses
        // marquee ellipsizing.
        viewHolder.albumName.isSelected = true

        // The album and position are captured at bind time. They stay current because every list
        // change in updateItems rebinds all rows.
        viewHolder.itemView.setOnClickListener { view ->
            handleItemClick(this, albumItem, position, view)
        }
        viewHolder.moreButton.setOnClickListener { view ->
            handleMoreClick(
                this, albumItem, position, viewHolder, view
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return AlbumViewHolder(context, layoutInflater, parent)
    }

    private fun handleItemClick(
        adapter: AlbumRcvAdapter, albumItem: AlbumItem, position: Int, view: View
    ) {
        adapter.listener?.onAlbumClick(albumItem, position)
    }

    private fun handleMoreClick(
        adapter: AlbumRcvAdapter,
        albumItem: AlbumItem,
        position: Int,
        viewHolder: AlbumViewHolder,
        view: View
    ) {
        adapter.listener?.onAlbumMoreClick(albumItem, position, viewHolder.moreButton)
    }

    override fun getItemCount(): Int {
        return listAlbumItem.size
    }


    fun updateItems(listPin: ArrayList<AlbumItem>, listQuery: ArrayList<AlbumItem>) {
        listAlbumItem.clear()
        // Pinned albums come first. An album present in both lists is shown twice, since nothing
        // removes duplicates.
        listAlbumItem.addAll(listPin)
        listAlbumItem.addAll(listQuery)

        notifyDataSetChanged()
    }

}
