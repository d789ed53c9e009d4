/*
 * Inflates the video player's control overlay and routes its input. Button clicks and the seek bar
 * go to listener, and touches on the view itself go to a GestureDetector through handleTouch. The
 * visibility of layoutControls is the shared state: showControls makes it visible and, while
 * isPlaying, posts hideControls on this view's queue. Every click, seek release and play-state
 * change restarts that delay. Resize modes cycle through a fixed list stored by PreferenceUtils.
 * rotate switches the orientation of activity, which must be set from outside.
 */
package com.lanbefen.musicvideoplayer.widget

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.widget.fliptimerviewlibrary.CountDownClock
import player.touch.PlayerTouchListener

/**
 * On-screen controls of the video player. A tap shows or hides them (they hide by themselves 3 s
 * after the last touch while playing), a double tap toggles playback. Every button goes to
 * listener; VideoPlayerService fills seekBarVideo, tvDuration and tvCurrentDuration.
 */
class CustomPlayerController(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnClickPlayerControlListener {
        fun onResizeModeChange(resizeMode: Int)
        /** Opens the floating player. */
        fun onClickPopupVideo()
        fun onClickPlayPause()
        /**
         * Sent on a double tap with the opposite of isPlaying, which is the state asked for; the
         * play button sends onClickPlayPause instead.
         */
        fun onPlayPauseChanged(isPlaying: Boolean)
        fun onClickFavorite()
        fun onClickBack()
        /**
         * Sent once, on release, with the seek bar's progress value.
         */
        fun onSeekTo(position: Long)
        /** Plays the previous video. */
        fun onClickPreviousVideo()
        fun onClickNowPlaying()
        fun onClickOptions()
        fun onClickNextVideo()
    }

    var listener: OnClickPlayerControlListener? = null
    /**
     * Only rotate uses it; while it is null the rotate button just refreshes the controls.
     */
    var activity: Activity? = null
    /**
     * Decides whether showControls arms the auto-hide. It is changed by updatePlayState, not by
     * the double tap itself.
     */
    var isPlaying = false
    var isFavoriteEnabled = false
        set(value) {
            // setFavorite goes through this setter, so the icon always matches the flag.
            field = value
            btnFavorite.setImageResource(if (value) R.drawable.icon_favorite_on else R.drawable.icon_favorite)
        }
    /**
     * Inflating attaches the layout to this view. The findViewById initializers below run after
     * this one in declaration order, and only then can they find their views.
     */
    private val layoutControls: View = View.inflate(context, R.layout.layout_custom_player_controller, this)
        .findViewById(R.id.layoutControls)
    private val btnPlayPause: ImageButton = findViewById(R.id.btnPlayPause)
    private val btnFavorite: ImageButton = findViewById(R.id.btnFavoriteVideo)
    private val btnRatio: TextView = findViewById(R.id.btnRatio)
    private val tvTitleVideo: TextView = findViewById(R.id.tvTitleVideo)
    val countDownClock: CountDownClock = findViewById(R.id.countDownClockVideo)
    private val preferenceUtils = PreferenceUtils()
    /**
     * The same instance is both posted and removed, which is what lets removeCallbacks cancel a
     * pending hide.
     */
    private val hideControls = Runnable { layoutControls.visibility = View.GONE }
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // GestureDetector reports later taps only when the down is accepted.
        override fun onDown(e: MotionEvent) = true

        // A confirmed single tap waits out the double-tap window, so a double tap does not also
        // toggle the controls.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (layoutControls.visibility == View.VISIBLE) hideControls.run() else showControls()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener?.onPlayPauseChanged(!isPlaying)
            return true
        }
    })

    init {
        // A TextView's marquee scrolls only while it is selected.
        tvTitleVideo.isSelected = true
        setOnTouchListener(PlayerTouchListener(this))
        onClick(R.id.btnBackVideo) { listener?.onClickBack() }
        onClick(R.id.btnFavoriteVideo) { listener?.onClickFavorite() }
        onClick(R.id.btnNowPlayingVideo) { listener?.onClickNowPlaying() }
        onClick(R.id.btnOptionsVideo) { listener?.onClickOptions() }
        onClick(R.id.btnPrivateVideo) { listener?.onClickPreviousVideo() }
        onClick(R.id.btnPlayPause) { listener?.onClickPlayPause() }
        onClick(R.id.btnNextVideo) { listener?.onClickNextVideo() }
        onClick(R.id.btnPopupVideo) { listener?.onClickPopupVideo() }
        onClick(R.id.btnRatio) { changeResizeMode() }
        onClick(R.id.btnRotate) { rotate() }
        findViewById<SeekBar>(R.id.seekBarVideo).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Changes made by code are skipped; only a drag rewrites the time label.
                if (fromUser) findViewById<TextView>(R.id.tvCurrentDuration).text = AppUtils.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // The pending hide is removed, so the controls stay up while the thumb is held.
                removeCallbacks(hideControls)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks only on release, then restarts the 3 s delay.
                listener?.onSeekTo(seekBar.progress.toLong())
                showControls()
            }
        })
        // The label shows the stored mode from the start.
        refreshRatio()
    }

    /** Every button also keeps the controls on screen for another 3 s. */
    private fun onClick(id: Int, action: () -> Unit) {
        findViewById<View>(id).setOnClickListener {
            action()
            showControls()
        }
    }

    private fun showControls() {
        layoutControls.visibility = View.VISIBLE
        // Dropping the old hide first makes the 3 s count from now: while playing, a tap at t = 0
        // hides at t = 3000 ms. While paused no hide is posted, so the controls stay.
        removeCallbacks(hideControls)
        if (isPlaying) postDelayed(hideControls, AUTO_HIDE_MS)
    }

    fun updatePlayState(playing: Boolean) {
        isPlaying = playing
        btnPlayPause.setImageResource(if (playing) R.drawable.icon_pause_video else R.drawable.icon_play_video)
        // The delay restarts only while shown. A pause leaves the controls up, a resume starts the
        // countdown, and hidden controls stay hidden.
        if (layoutControls.visibility == View.VISIBLE) showControls()
    }

    fun setFavorite(favorite: Boolean) {
        isFavoriteEnabled = favorite
    }

    fun setTitleVideo(title: String?) {
        tvTitleVideo.text = title
    }

    /** Shows the stored resize mode (PREF_RATIO_VIDEO) on the ratio button. */
    fun refreshRatio() {
        // indexOf gives -1 for a value not in RESIZE_MODES; coerceAtLeast turns that into 0, the
        // FIT name.
        val index = RESIZE_MODES.indexOf(preferenceUtils.videoRatio).coerceAtLeast(0)
        btnRatio.text = context.getString(RESIZE_MODE_NAMES[index])
    }

    /** Stores the next mode of the cycle; an unknown stored value starts it again at FIT. */
    private fun changeResizeMode() {
        // With FIXED_HEIGHT stored at index 4, (4 + 1) % 5 = 0 gives FIT. An unknown value gives
        // -1 + 1 = 0, also FIT.
        val mode = RESIZE_MODES[(RESIZE_MODES.indexOf(preferenceUtils.videoRatio) + 1) % RESIZE_MODES.size]
        preferenceUtils.putInt(PreferenceUtils.PREF_RATIO_VIDEO, mode)
        refreshRatio()
        // The listener gets the mode after it is stored and the label updated.
        listener?.onResizeModeChange(mode)
    }

    private fun rotate() {
        // Landscape switches to portrait. Any other orientation switches to sensor landscape,
        // which follows the sensor between both landscape sides.
        activity?.requestedOrientation =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
    }

    companion object {
        const val AUTO_HIDE_MS = 3000L
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        )
        /**
         * Same order as RESIZE_MODES, so one index picks both a mode and its name.
         */
        private val RESIZE_MODE_NAMES = intArrayOf(
            R.string.txt_resize_fit,
            R.string.txt_resize_fill,
            R.string.txt_resize_zoom,
            R.string.txt_resize_fixed_width,
            R.string.txt_resize_fixed_height
        )

        /** Touches on the player area that no control took (PlayerTouchListener). */
        @JvmStatic
        fun handleTouch(controller: CustomPlayerController, view: View, event: MotionEvent) {
            controller.gestureDetector.onTouchEvent(event)
        }
    }
}
