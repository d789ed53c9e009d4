/*
 * Shows either folders or songs in one list. getItemViewType ignores the position and returns the
 * folder type whenever listFolderItem has entries. onCreateViewHolder therefore builds folder
 * holders in that case and song holders otherwise, and onBindViewHolder indexes whichever list
 * matches the holder it gets. updateItems replaces both lists and rebinds everything. A tap on a
 * folder or song passes the item, read from its list at click time, and the position to the
 * optional listener.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.FolderRvViewHolder
import com.lanbefen.musicvideoplayer.adapterviewholder.SongRvViewHolder
import com.lanbefen.musicvideoplayer.listenercallback.FolderOnClickListenerCallback
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem

class FolderAdapter(
    val context: Context?, val listener: FolderOnClickListenerCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A non-empty folder list decides the view type of every row.
     */
    var listFolderItem = ArrayList<FolderItem>()
    var listSongs = ArrayList<MusicItem>()

    override fun getItemViewType(position: Int): Int {

        // Every position gets the same type. For example, 3 folders give three folder rows, and 0
        // folders with 5 songs give five song rows.
        return if (listFolderItem.size > 0) {
            ViewType.TYPE_FOLDER.type
        } else {
            ViewType.TYPE_SONG.type
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {

        when (viewholder) {
            is FolderRvViewHolder -> {
                val folderItem = listFolderItem[position]
                viewholder.apply {
                    // Folders always use the fixed folder icon rather than any per-folder art.
                    thumbImage.setImageResource(R.drawable.icon_folder_music)
                    nameText.text = folderItem.folderName
                    countText.text =
                        folderItem.fileCount.toString() + " " + context?.getString(R.string.txt_songss)
                }

                viewholder.itemView.setOnClickListener { view ->
                    handleFolderClick(this, position, view)
                }
            }

            is SongRvViewHolder -> {
                val item = listSongs[position]
                item?.let { viewholder.bindMusicItem(it) }

                // The more button is hidden for songs listed here, so only a tap on the row itself
                // reacts.
                viewholder.moreButton.visibility = View.GONE
                // The position is captured at bind, and the song is looked up again when tapped.
                // This stays valid because updateItems rebinds every row.
                viewholder.itemView.setOnClickListener { view ->
                    handleSongClick(
                        this, position, view
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(viewgroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The inflater comes from the parent's context, while the holders still receive the
        // adapter's context.
        val layoutInflater = LayoutInflater.from(viewgroup.context)
        return if (viewType == ViewType.TYPE_FOLDER.type) {
            FolderRvViewHolder(context, layoutInflater, viewgroup)
        } else {
            SongRvViewHolder(context, layoutInflater, viewgroup)
        }
    }

    private fun handleFolderClick(adapter: FolderAdapter, position: Int, view: View) {
        adapter.listener?.onFolderClick(adapter.listFolderItem[position], position)
    }

    private fun handleSongClick(adapter: FolderAdapter, position: Int, view: View) {
        if (adapter.listener != null) {
            // The song is read from listSongs at click time and passed on only when a listener is
            // set.
            adapter.listSongs[position]?.let { adapter.listener.onSongClick(it, position) }
        }
    }

    /**
     * The total of both lists. Callers fill only one of them, so this is the folder or the song
     * count.
     */
    override fun getItemCount(): Int {
        return listFolderItem.size + listSongs.size
    }

    // both lists are cleared and filled again from the given ones
    fun updateItems(listFolder: ArrayList<FolderItem>?, listSong: ArrayList<MusicItem>?) {
        listSongs.clear()
        listFolderItem.clear()


        // A null list leaves its part of the adapter empty.
        if (listFolder != null) {
            listFolderItem.addAll(listFolder)
        }
        if (listSong != null) {
            listSongs.addAll(listSong)
        }

        // One full rebind after both lists change refreshes every row's view type, which switches
        // the whole list between folders and songs.
        notifyDataSetChanged()
    }


}
