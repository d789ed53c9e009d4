/*
 * Fills a placeholder row shown when a list has nothing to display. The adapter passes a small
 * integer type, and bindEmptyState picks the matching message while the icon stays the same.
 */
package com.lanbefen.musicvideoplayer.adapterviewholder

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R

class EmptyRvViewHolder(context: Context?, view: View) : RecyclerView.ViewHolder(view) {
    val emptyImage: ImageView = itemView.findViewById(R.id.imgEmpty)
    val emptyText: TextView = itemView.findViewById(R.id.tvContentEmpty)

    /**
     * Chooses the text by emptyType. 0 gives the recent video play message, 1 the favorite online
     * video message and 2 the recent music play message, and each case sets icon_empty. Any other
     * value leaves both views as they were.
     */
    @SuppressLint("SetTextI18n")
    fun bindEmptyState(emptyType: Int) {
        when (emptyType) {
            0 -> {
                emptyText.text = itemView.context.getString(R.string.txt_empty_video_recent_play)
                emptyImage.setImageResource(R.drawable.icon_empty)

            }

            1 -> {
                emptyText.text =
                    itemView.context.getString(R.string.txt_empty_favorite_video_online)
                emptyImage.setImageResource(R.drawable.icon_empty)

            }

            2 -> {
                emptyText.text =
                    itemView.context.getString(R.string.txt_empty_recent_play_music)
                emptyImage.setImageResource(R.drawable.icon_empty)
            }

            else -> {

            }
        }
    }
}
