/*
 * Fills a grid of theme backgrounds and marks one of them as chosen. Each cell loads its entry
 * through Glide without disk caching, and position 0 gets a gallery icon laid over it. The
 * selection marker shows only where the position equals selectedPosition. That field is public, so
 * a change appears only after the caller notifies the adapter. Taps pass just the position to the
 * optional listener.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.ThemesRvViewHolder
import com.lanbefen.musicvideoplayer.utils.AppConstants

/**
 * Theme picker grid. Entries from AppConstants.getThemeIds() are passed straight to the image
 * loader, whatever their type.
 */
class ThemesAdapter(
    private val context: Context?,
    private val listener: OnItemThemesClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<Any> = AppConstants.getThemeIds()
    /**
     * Starts at 1, so the first theme after the gallery cell is marked as chosen by default.
     */
    var selectedPosition = 1

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnItemThemesClickListener {
        fun onItemClick(position: Int)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ThemesRvViewHolder
        val item = items[position]
        vh.context?.let {
            // DiskCacheStrategy.NONE skips Glide's disk cache, so each bind decodes the entry
            // again from its source, with only the memory cache in between.
            GlideApp.with(it).asDrawable().load(item).diskCacheStrategy(DiskCacheStrategy.NONE).into(vh.themeThumb)
        }
        // the first entry opens the gallery
        if (position == 0) {
            vh.addImage.setImageResource(R.drawable.ic_open_gallery)
            vh.addImage.visibility = View.VISIBLE
        } else {
            vh.addImage.visibility = View.GONE
        }
        vh.itemView.setOnClickListener {
            listener?.onItemClick(position)
        }
        // INVISIBLE keeps the marker's space in the layout, unlike GONE, so a cell's layout stays
        // the same whether or not it is selected.
        if (selectedPosition == position) {
            vh.selectedView.visibility = View.VISIBLE
        } else {
            vh.selectedView.visibility = View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return ThemesRvViewHolder(context, inflater, parent)
    }
}
