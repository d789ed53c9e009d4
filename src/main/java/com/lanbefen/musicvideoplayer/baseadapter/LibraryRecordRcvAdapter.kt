/*
 * Shows library categories as cards in a list, each with a title, a count caption, a thumbnail and
 * a card background, all taken from LibraryRecordItem. setData swaps in a new list and redraws
 * every row. A tap on a card only reports that row's adapter position to the listener, so the
 * listener has to map the position back to a category itself.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.LibraryRecordItem

import java.util.Locale

class LibraryRecordRcvAdapter(var context: Context?, var listener: OnLibraryRecordOnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var libraryItems = ArrayList<LibraryRecordItem>()

    fun setData(items: ArrayList<LibraryRecordItem>) {
        // Copies the given list so that later changes to the caller's list do not reach the
        // adapter until setData is called again.
        libraryItems = ArrayList(items)
        notifyDataSetChanged()
    }

    private fun onItemClick(position: Int, view: View) {
        listener.onRecordClick(position)
    }

    override fun getItemCount(): Int {
        return libraryItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return LibraryRecordViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = (holder as LibraryRecordViewHolder)
        val item = libraryItems[position]

        vh.titleView.text = item.recordTitle
        // Caption is the count followed by the lower-cased title in the default locale, e.g.
        // itemCount 12 and title "Songs" give "12 songs".
        vh.countView.text = "${item.itemCount} ${item.recordTitle.toLowerCase(Locale.getDefault())}"
        vh.thumbView.setImageResource(item.thumbResId)
        vh.rootView.setBackgroundResource(item.backgroundResId)

        // The position is captured at bind time, so a click reports the index this row had when it
        // was last bound.
        vh.itemView.setOnClickListener { this.onItemClick(position, it) }
    }

    interface OnLibraryRecordOnClickListener {
        fun onRecordClick(position: Int)
    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the row view to the parent
     * itself.
     */
    class LibraryRecordViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_count_library, parent, false)) {
        val titleView: TextView = itemView.findViewById(R.id.tvTitle)
        val countView: TextView = itemView.findViewById(R.id.tvCount)
        val thumbView: ImageView = itemView.findViewById(R.id.imgThumb)
        val rootView : ConstraintLayout = itemView.findViewById(R.id.rootCard)
    }
}
