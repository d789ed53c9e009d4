/*
 * Lists past search keywords and sends a tap on a row's text, or on its remove button, to the
 * callback given at construction. The caller fills keywords directly, and RecyclerView binds each
 * row from the entry at its position.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.adapterviewholder.HistorySearchRvViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.OnItemHistoryClickListenerCallback
import com.lanbefen.musicvideoplayer.models.KeywordHistoryItem

class HistorySearchRcvAdapter(
    private val context: Context,
    private val listener: OnItemHistoryClickListenerCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public and filled by the caller; nothing here calls notify, so the caller has to signal
     * changes itself.
     */
    var keywords = ArrayList<KeywordHistoryItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return HistorySearchRvViewHolder(context, inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HistorySearchRvViewHolder).apply {
            initData(position)
        }
    }

    private fun HistorySearchRvViewHolder.initData(position: Int) {
        val item = keywords[position]
        apply {
            keywordText.text = item.keyword
            removeButton.setOnClickListener {
                // Passes the position captured at bind time together with the item, so the
                // callback can remove the entry by index.
                listener.onRemoveHistoryItem(position, item)
            }
            keywordText.setOnClickListener {
                listener.onHistoryItemClick(item)
            }
        }
    }


    override fun getItemCount(): Int {
        return keywords.size
    }

}
