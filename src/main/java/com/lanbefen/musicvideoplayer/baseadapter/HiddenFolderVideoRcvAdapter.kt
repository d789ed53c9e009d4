/*
 * Lists folders with a show/hide toggle on each row and keeps the paths of hidden folders in
 * blockedPaths alongside the folder list. setData fills both lists from the caller's data and
 * redraws. Each bind greys out the row and shows the hide icon when the row's path is in
 * blockedPaths. Tapping the toggle adds or removes that path in blockedPaths and updates only that
 * row's icon and alpha, with no notify call, so blockedPaths holds the user's current choices for
 * the caller to read back.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.FolderItem

class HiddenFolderVideoRcvAdapter(
    private val context: Context?,
    private val folderType: Int,
    listener: OnVideoHiddenFolderClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var folderItems = ArrayList<FolderItem>()
    /**
     * Paths of folders currently hidden, matched against each item's folderPath by equality.
     */
    var blockedPaths = ArrayList<String>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return HiddenFolderVideoViewHolder(context, inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HiddenFolderVideoViewHolder).apply {
            initData(holder, position)
        }
    }

    override fun getItemCount(): Int {
        return folderItems.size
    }

    fun setData(
        list: ArrayList<FolderItem>,
        blockedFolderPaths: ArrayList<String>
    ) {
        // Both lists are cleared and refilled rather than reassigned, so the adapter keeps its own
        // list objects and the caller's lists are not changed by later toggles.
        folderItems.clear()
        folderItems.addAll(list)
        blockedPaths.clear()
        blockedPaths.addAll(blockedFolderPaths)
        Log.e("BlockData", blockedPaths.toString())
        notifyDataSetChanged()
    }

    class HiddenFolderVideoViewHolder(
        val context: Context?,
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_folder_video_hiden, parent, false)) {
        val nameView: TextView = itemView.findViewById(R.id.tvFolderName)
        val pathView: TextView = itemView.findViewById(R.id.tvPathFolder)
        val hideButton: ImageView = itemView.findViewById(R.id.btnHide)
    }

    private fun HiddenFolderVideoViewHolder.initData(
        holder: HiddenFolderVideoViewHolder,
        position: Int
    ) {
        val item = folderItems[position]
        holder.apply {
            nameView.text = item.folderName
            // folder type 0 lists video folders, any other value music folders
            pathView.text =
                "${item.fileCount} ${if (folderType == 0) context?.getString(R.string.txt_title_video) else context?.getString(R.string.txt_songs)} - ${item.folderPath}"
            // Bind restores the row's look from blockedPaths every time, because a recycled view
            // may still show the previous item's icon and alpha.
            if (blockedPaths.contains(item.folderPath)) {
                hideButton.setImageResource(R.drawable.icon_hide)
                itemView.alpha = 0.5f
            } else {
                hideButton.setImageResource(R.drawable.icon_show)
                itemView.alpha = 1f
            }
            hideButton.setOnClickListener {
                // The same membership check decides the direction: a hidden path becomes shown at
                // full alpha, and a shown path becomes hidden at half alpha, so a second tap
                // undoes the first.
                if (blockedPaths.contains(item.folderPath)) {
                    blockedPaths.remove(item.folderPath.toString())
                    hideButton.setImageResource(R.drawable.icon_show)
                    itemView.alpha = 1f
                } else {
                    blockedPaths.add(item.folderPath.toString())
                    hideButton.setImageResource(R.drawable.icon_hide)
                    itemView.alpha = .5f
                }
            }
        }
    }

    interface OnVideoHiddenFolderClickListener

}
