/*
 * Shows a list of video folders, each row giving the folder name and a line with file count, a
 * localized label and the path, and reports row taps to the listener given at construction.
 * setData replaces the list and triggers a full redraw. RecyclerView then calls onCreateViewHolder
 * to inflate rows and onBindViewHolder to fill each row from folderItems at that position.
 * getItemCount reads the same list, so any change to folderItems made outside setData needs its
 * own notify call.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.FolderItem

class FolderVideoRcvAdapter(
    private val context: Context?,
    private val listener: OnVideoDirectoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var folderItems = ArrayList<FolderItem>()

    /** Copies the folders in and redraws every row. */
    fun setData(data: ArrayList<FolderItem>) {
        folderItems = ArrayList(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return VideoDirectoryViewHolder(context, inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as VideoDirectoryViewHolder).apply {
            initData(holder, position)
        }
    }

    override fun getItemCount(): Int {
        return folderItems.size
    }

    class VideoDirectoryViewHolder(
        val context: Context?,
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_folder_video, parent, false)) {
        val titleView: TextView = itemView.findViewById(R.id.tvFolderName)
        val pathView: TextView = itemView.findViewById(R.id.tvPathFolder)
        val moreButton: ImageView = itemView.findViewById(R.id.btnMore)
    }

    private fun VideoDirectoryViewHolder.initData(
        holder: VideoDirectoryViewHolder,
        position: Int
    ) {
        val item = folderItems[position]
        holder.apply {
            titleView.text = item.folderName
            // For a folder with fileCount 12, the line reads "12 <video label> - <folderPath>".
            pathView.text =
                "${item.fileCount} ${context?.getString(R.string.txt_title_video)} - ${item.folderPath}"
            // The lambda captures this row's item, so rebinding a recycled view replaces the
            // listener with one for the new item.
            itemView.setOnClickListener {
                listener.onDirectoryClick(item)
            }
        }
    }

    interface OnVideoDirectoryClickListener {
        fun onDirectoryClick(folderItem: FolderItem)
    }
}
