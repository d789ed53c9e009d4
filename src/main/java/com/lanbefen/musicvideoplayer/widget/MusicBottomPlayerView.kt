/*
 * Builds a compact now-playing bar by inflating the music player layout into itself, then shows a
 * track's title, artist and album art and a play or pause icon. Button and background taps are
 * passed straight to an OnClickControlListener that the host must assign before any tap. A boolean
 * attribute can hide the next and play/pause buttons, while the previous button stays visible.
 * Child views are looked up once by id and kept in a cache that every other method reads through.
 */
package com.lanbefen.musicvideoplayer.widget

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class MusicBottomPlayerView :
    RelativeLayout {

    /**
     * Needed for album art: while this is null, finishing or destroyed, bindItem updates the text
     * only and leaves the thumbnail as it was.
     */
    var activity: Activity? = null
    lateinit var pref: PreferenceUtils

    private val viewCache = mutableMapOf<Int, View>()

    interface OnClickControlListener {
        fun onPrevClick()
        fun onNextClick()
        fun onPlayPauseClick()
        fun onRootClick()
    }

    /**
     * Any button or background tap before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: OnClickControlListener

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        View.inflate(context, R.layout.player_view_music, this)
        val typedArray =
            this.getContext().obtainStyledAttributes(attrs, R.styleable.PlayerViewSmallDetail, 0, 0)
        val hideControls = typedArray.getBoolean(0, false)
        if (hideControls) {
            (findCachedView(R.id.btn_next) as ImageView).visibility = View.GONE
            (findCachedView(R.id.btn_play_pause) as ImageView).visibility = View.GONE
        } else {
            (findCachedView(R.id.btn_next) as ImageView).visibility = View.VISIBLE
            (findCachedView(R.id.btn_play_pause) as ImageView).visibility = View.VISIBLE
        }
        pref = PreferenceUtils()
        (findCachedView(R.id.btn_next) as ImageView).setOnClickListener {
            onNextButtonClicked(it)
        }
        (findCachedView(R.id.btn_play_pause) as ImageView).setOnClickListener {
            onPlayPauseButtonClicked(it)
        }
        (findCachedView(R.id.btn_prive) as ImageView).setOnClickListener {
            onPrevButtonClicked(it)
        }
        (findCachedView(R.id.root) as ConstraintLayout).setOnClickListener {
            onRootClicked(it)
        }
    }


    /**
     * A null item resets the bar to the app name in both text fields and to the play icon, and
     * leaves the artwork untouched.
     */
    fun bindItem(musicItem: MusicItem?) {

        if (musicItem != null) {
            (findCachedView(R.id.tv_title) as TextView).text = musicItem.title
            (findCachedView(R.id.tvArtist) as TextView).text = musicItem.artist
            (findCachedView(R.id.tv_title) as TextView).isSelected = true
            if (activity != null && !activity!!.isFinishing) {
                if (activity != null && !activity!!.isDestroyed) {
                    // Album art is looked up by the item's album id
                    Glide.with(activity!!)
                        .load(
                            ContentUris.withAppendedId(
                                Uri.parse("content://media/external/audio/albumart"),
                                musicItem.albumId
                            )
                        )
                        .placeholder(
                            R.drawable.icon_song
                        ).into(findCachedView(R.id.imgThumb) as ShapeableImageView)
                }
            }
        } else {
            (findCachedView(R.id.tv_title) as TextView).text = context.getString(R.string.app_name)
            (findCachedView(R.id.tvArtist) as TextView).text = context.getString(R.string.app_name)
            (findCachedView(R.id.tv_title) as TextView).isSelected = true
            setPlayerState(false)
        }
    }

    fun onNextButtonClicked(view: View) {
        listener.onNextClick()
    }

    fun onPrevButtonClicked(view: View) {
        listener.onPrevClick()
    }


    fun onPlayPauseButtonClicked(view: View) {
        listener.onPlayPauseClick()
    }

    fun onRootClicked(view: View) {
        listener.onRootClick()
    }

    /**
     * Ids that are not found return null and are not cached, so they are searched again on the
     * next call. Callers cast the result to a concrete view type.
     */
    private fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * The icon shows the action a tap would take: pause while playing, play while stopped.
     */
    fun setPlayerState(isPlaying: Boolean) {

        if (isPlaying) {
            (findCachedView(R.id.btn_play_pause) as ImageView).setImageResource(R.drawable.icon_pause_video)
        } else {
            (findCachedView(R.id.btn_play_pause) as ImageView).setImageResource(R.drawable.icon_play_video)
        }
    }
}
