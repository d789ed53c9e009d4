/*
 * Inflates the YouTube layout into this bar and hides next and play/pause when the first styleable
 * attribute is true. It forwards taps on next, play/pause, favourite and the root area to the
 * assigned listener, which must be set before any tap. The host reflects state back through
 * setPlayerState and setFavoriteState, and both of these only swap drawables. frameVideo and
 * findCachedView give access to the inflated children.
 */
package com.lanbefen.musicvideoplayer.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class YoutubeBottomPlayerView : RelativeLayout {

    lateinit var pref: PreferenceUtils

    /**
     * Unlike the video bar, this set has no previous callback. It reports the root area as
     * onFrameClick and the favourite button as onFavorite.
     */
    interface OnVideoClickControlListener{
        fun onFrameClick()
        fun onNext()
        fun onPlayPause()
        fun onFavorite()
    }

    var activity: Activity? = null

    /**
     * Each click handler uses this with no check, so a tap before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: OnVideoClickControlListener

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        // Inflation comes first so that the findViewById calls below can resolve.
        View.inflate(context, R.layout.player_view_youtube, this);

        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.PlayerViewSmallDetail,
            0,
            0
        )

        // The first attribute hides the next and play/pause buttons
        val hideControls = a.getBoolean(0, false);
        // Only next and play/pause are hidden; the favourite button and the root click keep
        // working.
        if (hideControls) {
            findViewById<ImageButton>(R.id.btn_next).visibility =
                View.GONE
            findViewById<ImageButton>(R.id.btn_play_pause).visibility =
                View.GONE
        } else {
            findViewById<ImageButton>(R.id.btn_next).visibility =
                View.VISIBLE
            findViewById<ImageButton>(R.id.btn_play_pause).visibility =
                View.VISIBLE
        }

        pref = PreferenceUtils()
        findViewById<ImageButton>(R.id.btn_next)
            .setOnClickListener { view -> onNextClicked(view) }

        findViewById<ImageButton>(R.id.btn_play_pause)
            .setOnClickListener { view -> onPlayPauseClicked(view) }

        // A tap on the bare root area reports onFrameClick, while taps on the clickable child
        // buttons go to their own listeners.
        findViewById<ConstraintLayout>(R.id.root)
            .setOnClickListener { view -> onRootClicked(view) }

        findViewById<ImageButton>(R.id.btnFavoriteYoutube)
            .setOnClickListener {
                    view ->  onFavoriteClicked(view)
            }
    }

    private fun onNextClicked(view: View) {
        listener.onNext()
    }

    private fun onPlayPauseClicked(view: View) {
        listener.onPlayPause()
    }

    private fun onRootClicked(view: View) {
        listener.onFrameClick()
    }

    private fun onFavoriteClicked(view: View){
        listener.onFavorite()
    }

    /**
     * Only the icon changes: true shows icon_favorite_on and false shows icon_favorite. Tapping
     * the button does not toggle it; the host calls this once its favourite state has changed.
     */
    fun setFavoriteState(isFavorite: Boolean ){
        if (isFavorite){
            findViewById<ImageButton>(R.id.btnFavoriteYoutube)
                .setImageResource(R.drawable.icon_favorite_on)
        }else{
            findViewById<ImageButton>(R.id.btnFavoriteYoutube)
                .setImageResource(R.drawable.icon_favorite)

        }
    }

    /**
     * Uses the small drawables: true (playing) shows pause and false shows play.
     */
    fun setPlayerState(isPlaying: Boolean){
        if (isPlaying){
            findViewById<ImageButton>(R.id.btn_play_pause)
                .setImageResource(R.drawable.icon_pause_small)
        }else{
            findViewById<ImageButton>(R.id.btn_play_pause)
                .setImageResource(R.drawable.icon_play_small)
        }
    }


    /**
     * The container from the inflated layout. This class places nothing inside it.
     */
    val frameVideo: RelativeLayout
        get() = findViewById(R.id.frameYoutubePlayerView)

    /**
     * Holds views found by id for as long as this bar exists. getOrPut stores only results that
     * are found. When findViewById returns null, the return null leaves both the lambda and
     * findCachedView before anything is stored, so a missing id is searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /** A child of the bar by id, looked up once. */
    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) ?: return null }
}
