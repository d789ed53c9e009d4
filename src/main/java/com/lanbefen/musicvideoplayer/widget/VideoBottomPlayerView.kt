/*
 * Inflates the video layout into this bar and turns taps on its next, previous and play/pause
 * buttons and on the root area into calls on the assigned listener. The host keeps the bar in step
 * by calling setPlayPauseIcon and setDefaultThumbVisible, and reaches the player through
 * playerView. The listener must be set before the first tap, because each click handler calls it
 * with no check.
 */
package com.lanbefen.musicvideoplayer.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class VideoBottomPlayerView : RelativeLayout {

    lateinit var pref: PreferenceUtils
    lateinit var  playerView: PlayerView
    /**
     * Callbacks the host implements, one for each control: next, previous, play/pause, and
     * onVideoClick for the root area.
     */
    interface OnVideoClickControlListener{
        fun onVideoClick()
        fun onNext()
        fun onPlayPause()
        fun onPrevious()
    }

    /**
     * GONE rather than INVISIBLE, so a hidden thumbnail also gives its space back to the layout.
     */
    fun setDefaultThumbVisible(isVisible: Boolean){
        if (isVisible){
            findViewById<ImageView>(R.id.defaultThumb).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.defaultThumb).visibility = View.GONE
        }
    }

    /**
     * The icon shows what a tap would do: true (playing) shows pause and false shows play. A tap
     * does not change it, so the host calls this after the player state changes.
     */
    fun setPlayPauseIcon(isPlaying: Boolean){
        if (isPlaying){
            findViewById<ImageView>(R.id.btn_play_pause).setImageResource(R.drawable.icon_pause_big)
        }else{
            findViewById<ImageView>(R.id.btn_play_pause).setImageResource(R.drawable.icon_play_big)
        }
    }
    var activity: Activity? = null

    /**
     * A tap before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var listener: OnVideoClickControlListener

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        // Inflating comes first so that every findViewById in this constructor finds the layout's
        // children.
        View.inflate(context, R.layout.player_view_video, this);

        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.PlayerViewSmallDetail,
            0,
            0
        )

        // The first attribute hides the next and play/pause buttons
        val hideControls = a.getBoolean(0, false);
        // When the attribute is true, only next and play/pause are removed; the previous button
        // and the root click stay active.
        if (hideControls) {
            findViewById<ImageButton>(R.id.btn_next).visibility =
                View.GONE
            findViewById<ImageView>(R.id.btn_play_pause).visibility =
                View.GONE
        } else {
            findViewById<ImageButton>(R.id.btn_next).visibility =
                View.VISIBLE
            findViewById<ImageView>(R.id.btn_play_pause).visibility =
                View.VISIBLE
        }

        pref = PreferenceUtils()
        // Looked up once and kept, so callers always get the same PlayerView from the inflated
        // layout.
        playerView = findViewById<PlayerView>(R.id.playerView)

        findViewById<ImageButton>(R.id.btn_next)
            .setOnClickListener { view -> onNextClicked(view) }

        findViewById<ImageView>(R.id.btnPrive)
            .setOnClickListener { view -> onPreviousClicked(view) }

        findViewById<ImageView>(R.id.btn_play_pause)
            .setOnClickListener { view -> onPlayPauseClicked(view) }

        findViewById<ConstraintLayout>(R.id.root)
            .setOnClickListener { view -> onRootClicked(view) }

    }

    private fun onNextClicked(view: View) {
        listener.onNext()
    }

    private fun onPreviousClicked(view: View) {
        listener.onPrevious()
    }

    private fun onPlayPauseClicked(view: View) {
        listener.onPlayPause()
    }

    private fun onRootClicked(view: View) {
        listener.onVideoClick()
    }


}
