/*
 * Binds settings entries, each with a name and an optional icon, into RecyclerView rows and
 * reports taps to the optional listener by position only. items is public and is replaced or
 * edited by the caller, who must notify the adapter afterwards.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.adapterviewholder.SettingRvViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.OnSettingClickListenerCallback
import com.lanbefen.musicvideoplayer.models.SettingItem

class SettingRcvAdapter(
    private val context: Context?,
    private val listener:OnSettingClickListenerCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items = ArrayList<SettingItem>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SettingRvViewHolder
        val item = items[position]
        vh.titleText.text = item.settingName
        // Selecting the TextView is what lets a long name scroll as a marquee, if the layout turns
        // marquee on.
        vh.titleText.isSelected = true
        item.resourceId?.let {
            // The resource id is turned into an Int. When it is null, the icon is not set.
            vh.iconImage.setImageResource(it.toInt())
        }
        vh.itemView.setOnClickListener {
            listener?.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return SettingRvViewHolder(context, inflater, parent)
    }
}
