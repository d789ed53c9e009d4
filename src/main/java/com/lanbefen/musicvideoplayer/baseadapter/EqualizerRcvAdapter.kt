/*
 * Lists equalizer presets and highlights at most one row, the one at selectedPosition. Taps and
 * deletions are reported to the two callbacks by position. A tap moves the highlight, rebinds all
 * rows and then calls equalizerOnClick. A delete calls equalizerDelete with the position before
 * this adapter removes the item from its own list and renumbers the rows after it.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.EqualizerRvViewHolder
import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem

class EqualizerRcvAdapter(
    val context: Context?,
    val equalizerOnClick: (Int) -> Unit,
    val equalizerDelete: (Int) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listEqualizer = ArrayList<PresetEqualizerItem>()

    /**
     * -1 means no row is highlighted; any other value is compared with each bound position.
     */
    var selectedPosition = -1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder: EqualizerRvViewHolder = holder as EqualizerRvViewHolder
        val equalizerItem: PresetEqualizerItem = listEqualizer[position]

        viewHolder.nameText.apply {
            text = equalizerItem.name
        }

        holder.itemView.apply {
            setBackgroundResource(
                if (selectedPosition == position) R.drawable.background_equalizer_on
                else R.drawable.background_equalizer_off
            )
        }
        // The position is captured at bind. Deletions rebind the later rows, so their captured
        // positions move down with them.
        holder.itemView.setOnClickListener { view ->
            handleItemClick(this, position, view)
        }
        viewHolder.deleteButton.setOnClickListener { view ->
            handleDeleteClick(this, position, view)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return EqualizerRvViewHolder(context, layoutInflater, parent)
    }

    private fun handleItemClick(
        adapter: EqualizerRcvAdapter, position: Int, view: View
    ) {
        adapter.selectedPosition = position
        // A full rebind clears the old row's highlight as well as drawing the new one.
        adapter.notifyDataSetChanged()
        adapter.equalizerOnClick(position)
    }

    private fun handleDeleteClick(
        adapter: EqualizerRcvAdapter, position: Int, view: View
    ) {
        // The callback runs before removal, so it receives the index as it was when the row was
        // tapped and can remove that same index from its own list.
        adapter.equalizerDelete(position)
        adapter.listEqualizer.removeAt(position)
        adapter.notifyItemRemoved(position)
        // This rebinds the shifted rows so their click lambdas capture the new positions. For
        // example, deleting index 1 of 5 leaves 4 items and rebinds from index 1 with a count of
        // 4, which covers every shifted row.
        adapter.notifyItemRangeChanged(position, adapter.listEqualizer.size)
    }

    /** Copies the presets in, so the delete callback and this adapter each remove from their own list. */
    fun addItems(items: ArrayList<PresetEqualizerItem>) {
        // Items are appended without clearing, so a second call adds the presets again after the
        // existing ones.
        listEqualizer.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listEqualizer.size
    }

}
