/*
 * Holds one past search keyword row, inflated from layout_item_history_search, with a remove
 * button beside the keyword text.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R

class HistorySearchRvViewHolder(
    context: Context?, inflater: LayoutInflater, parent: ViewGroup
) : RecyclerView.ViewHolder(
    inflater.inflate(
        R.layout.layout_item_history_search, parent, false
    )
) {
    /**
     * The id reads tvKeywordResearch and has to match the layout exactly.
     */
    var keywordText: TextView = itemView.findViewById(R.id.tvKeywordResearch)
    var removeButton: ImageButton = itemView.findViewById(R.id.btnRemove)
}
