/*
 * Runs the full-screen player screen for the YouTube playback service held in youtubeService, and
 * lets the user control it. Button clicks either send named action strings through
 * sendYoutubeAction or act on the service directly. Shuffle and loop state live in preferences
 * under the SHUFFLE_MODE_YOUTUBE and LOOP_MODE_YOUTUBE keys, so their icons are set from those
 * keys at creation and flipped on each click. Favorites are written to a SQLite-backed database,
 * and each change posts a sticky refresh event. Sticky EventBus handlers redraw the favorite icon,
 * reload the now-playing list and close the screen, while a sliding panel shows the queue and is
 * collapsed by Back before the activity exits.
 */
package com.lanbefen.musicvideoplayer.view.activity.player

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.YTNowPlayingRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutbeDatabaseEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutubeNowPlayingDataEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.youtube_player_activity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Player screen that also serves as the click listener for its own now-playing list adapter.
 */
class ActivityYoutubePlayer : BaseActivity(), YTNowPlayingRcvAdapter.OnYoutubeItemClickListener {

    /**
     * Filled in onCreate and replaced in bulk by updateNowPlaying; it must exist before any sticky
     * refresh event reaches refreshYoutubeNowPlayingData.
     */
    lateinit var nowPlayingAdapter: YTNowPlayingRcvAdapter
    lateinit var favoriteDbHelper: YTFavoriteSqLiteHelperDatabase
    /**
     * Wraps the helper created just before it, so the helper must be built first; toggleFavorite
     * inserts and deletes through it.
     */
    lateinit var favoriteDatabase: YTFavoriteDatabase
    /**
     * Set from the launching intent; onBackPressed reads it to decide between relaunching the main
     * screen and a plain back.
     */
    var openedFromNotification = false

    /**
     * Prefers the YouTube app's vnd.youtube scheme; when no installed activity resolves that
     * intent, it falls back to the watch page URL for a browser.
     */
    private fun openInYoutubeApp(id: String) {
        val ytIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
        val viewIntent = if (ytIntent.resolveActivity(packageManager) == null) {
            Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=$id"))
        } else ytIntent
        startActivity(viewIntent)
    }

    /**
     * These service attach and disconnect hooks are left empty, so this screen takes no action on
     * those callbacks.
     */
    override fun attachMusicService() {}

    override fun attachVideoService() {}

    override fun onMusicServiceDisconnected() {}

    override fun onVideoServiceDisconnected() {}

    override fun onYoutubeServiceDisconnected() {}

    /**
     * The exit animation is applied right after finishing: no enter animation (0), and the screen
     * slides out toward the bottom.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.slide_out_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.youtube_player_activity)
        // Clearing translucent status and drawing system bar backgrounds is what lets the black
        // statusBarColor take effect, and the layout flags let content extend under the status bar
        // without shifting when bars change.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.BLACK
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        preferenceUtils = PreferenceUtils()

        val iconOpenYT = findViewById<ImageView>(R.id.imgDevelopYT)

        // A TextView must be selected for a marquee ellipsize to scroll.
        tvTitle.isSelected = true

        // Defaults to false when the extra is absent, giving normal back navigation.
        openedFromNotification = intent.getBooleanExtra("const.open_from_notifycation", false)

        favoriteDbHelper = YTFavoriteSqLiteHelperDatabase(this)
        favoriteDatabase = YTFavoriteDatabase(favoriteDbHelper)

        navControl.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // The icon shows the stored state: true gives shuffle on, and false or unset gives off.
        btnShuffle.setImageResource(
                if (preferenceUtils.getBoolean("SHUFFLE_MODE_YOUTUBE")) R.drawable.icon_shuffle_on
                else R.drawable.icon_shuffle_off
        )

        // loop modes: 0 = off, 1 = repeat one
        val currentLoop = preferenceUtils.getInt("LOOP_MODE_YOUTUBE")
        // Any stored value other than 0 or 1 leaves the layout's default loop icon.
        when (currentLoop) {
            0 -> btnLoop.setImageResource(R.drawable.icon_loop_off)
            1 -> btnLoop.setImageResource(R.drawable.icon_loop_one)
        }

        // Only user drags are forwarded, so progress set by code does not seek again. The value is
        // stored as the service's currentPosition and also passed to the player's seekTo as a
        // float.
        seekPlayer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && youtubeService?.youTubePlayer != null) {
                    youtubeService?.apply {
                        currentPosition = progress
                        youTubePlayer?.seekTo(progress.toFloat())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Tapping the faded area outside the panel behaves like Back, which collapses an open
        // panel.
        sliding_layout.setFadeOnClickListener { onSlideFadeClick() }
        btnBack.setOnClickListener { onBackClick() }
        btnFavorite.setOnClickListener { toggleFavorite() }
        btnPrive.setOnClickListener { onPreviousClick() }
        btnNext.setOnClickListener { onNextClick() }
        btnPlayPause.setOnClickListener { onPlayPauseClick() }
        btnShuffle.setOnClickListener { onShuffleClick() }
        btnLoop.setOnClickListener { onLoopClick() }
        btn_NowPlaying.setOnClickListener { onNowPlayingClick() }
        val btnMore = findViewById<ImageButton>(R.id.btnMore)
        btnMore.setOnClickListener { view -> showMoreMenu(view) }

        iconOpenYT.setOnClickListener {
            onOpenInYoutubeClicked()
        }

        // The activity is passed both as context and as the item click listener.
        nowPlayingAdapter = YTNowPlayingRcvAdapter(this, this)

        rvNowPlaying.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ActivityYoutubePlayer, LinearLayoutManager.VERTICAL, false)
            adapter = nowPlayingAdapter
        }
    }

    /**
     * Sticky, so the latest event is replayed when the subscriber registers. This handler only
     * turns the icon on and never turns it off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onLoveSong(lo: LoveSongEvent) {
        if (youtubeService?.isFavorite == true)
            btnFavorite.setImageResource(R.drawable.icon_favorite_on)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun refreshYoutubeNowPlayingData(mess: RefreshYoutubeNowPlayingDataEvent) {
        // Acts only when the player frame exists in the current layout, then re-attaches the
        // player view and replaces the list with the event's items.
        if (findViewById<View>(R.id.frameYoutubeView) != null) {
            val layoutYTPlayer = findViewById<RelativeLayout>(R.id.frameYoutubeView)
            attachYoutubePlayerView(layoutYTPlayer)
            updateNowPlaying(mess.list)
        }
    }

    /**
     * Points the service's view fields at this screen's widgets and asks the service to refresh
     * them, then re-attaches the player frame and shows the service's playlist when it is
     * non-null.
     */
    override fun updateBottomPlayer() {
        youtubeService?.apply {
            playPauseButton = findViewById(R.id.btnPlayPause)
            favoriteButton = findViewById(R.id.btnFavorite)
            titleView = findViewById(R.id.tvTitle)
            artistView = findViewById(R.id.tvArtist)
            loadingIndicator = findViewById(R.id.loadingIndicator)
            seekBar = findViewById(R.id.seekPlayer)
            currentTimeView = findViewById(R.id.tvDuration)
            durationView = findViewById(R.id.tvMaxDuration)
            animationView = findViewById(R.id.lottieLoadingView)
        }
        youtubeService?.updateNowPlayingUi()

        val layoutYTPlayer = findViewById<RelativeLayout>(R.id.frameYoutubeView)
        attachYoutubePlayerView(layoutYTPlayer)
        youtubeService?.playlist?.apply { updateNowPlaying(this) }
    }

    /**
     * Type 2 with isStop true closes the screen. Posting a sticky (2, false) replaces the stored
     * stop event, so a later registration does not replay the close.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun stopServiceMusic(mess: StopServiceEvent) {
        if (mess.type == 2 && mess.isStop) {
            onBackPressed()
            EventBus.getDefault().postSticky(StopServiceEvent(2, false))
        }
    }

    private fun onSlideFadeClick() {
        onBackPressed()
    }

    private fun onBackClick() {
        onBackPressed()
    }

    /**
     * The icon flips from the service's isFavorite whether or not an item is current. The database
     * change and the refresh event happen only when currentItem is non-null.
     */
    private fun toggleFavorite() {
        youtubeService?.apply {
            if (isFavorite) {
                btnFavorite.setImageResource(R.drawable.icon_favorite)
                if (currentItem != null) {
                    this@ActivityYoutubePlayer.favoriteDatabase.deleteFavorite(currentItem)
                    EventBus.getDefault().postSticky(RefreshYoutbeDatabaseEvent(true, false))
                }
            } else {
                btnFavorite.setImageResource(R.drawable.icon_favorite_on)
                if (currentItem != null) {
                    this@ActivityYoutubePlayer.favoriteDatabase.insertFavorite(currentItem)
                    EventBus.getDefault().postSticky(RefreshYoutbeDatabaseEvent(true, false))
                }
            }
        }
    }

    private fun onPreviousClick() {
        sendYoutubeAction("youtubeAction.PRIVE")
    }

    private fun onNextClick() {
        sendYoutubeAction("youtubeAction.NEXT")
    }

    private fun onPlayPauseClick() {
        sendYoutubeAction("youtubeAction.TONGGLE_PLAY")
    }

    /**
     * Toast and icon describe the new state, the opposite of the stored flag. For example, stored
     * true shows the shuffle-off toast and icon and then stores false.
     */
    private fun onShuffleClick() {
        val flag = preferenceUtils.getBoolean("SHUFFLE_MODE_YOUTUBE")
        showCustomToast(getString(if (flag) R.string.txt_shuffle_off else R.string.txt_shuffle))
        btnShuffle.setImageResource(if (flag) R.drawable.icon_shuffle_off else R.drawable.icon_shuffle_on)
        preferenceUtils.putBoolean("SHUFFLE_MODE_YOUTUBE", !flag)
    }

    /**
     * Cycles 0 to 1 and 1 to 0, updating toast, icon and preference together. Any other stored
     * value does nothing.
     */
    private fun onLoopClick() {
        val currentLoop = preferenceUtils.getInt("LOOP_MODE_YOUTUBE")

        when (currentLoop) {
            0 -> {
                showCustomToast(getString(R.string.txt_loop_one))
                btnLoop.setImageResource(R.drawable.icon_loop_one)
                preferenceUtils.putInt("LOOP_MODE_YOUTUBE", 1)
            }

            1 -> {
                showCustomToast(getString(R.string.txt_loop_off))
                btnLoop.setImageResource(R.drawable.icon_loop_off)
                preferenceUtils.putInt("LOOP_MODE_YOUTUBE", 0)
            }
        }
    }

    private fun onNowPlayingClick() {
        sliding_layout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }

    /**
     * Hides the queue panel before starting the chosen item in the service. The position argument
     * is not used.
     */
    override fun onItemClick(item: YoutubeItem, position: Int) {
        sliding_layout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
        youtubeService?.playItem(item)
    }

    private fun updateNowPlaying(list: ArrayList<YoutubeItem>) {
        nowPlayingAdapter.replaceList(list)
    }

    /**
     * An expanded, dragging or anchored panel is collapsed first, so it takes one Back to close
     * the panel and another to leave the screen.
     */
    override fun onBackPressed() {
        if (sliding_layout != null &&
                (sliding_layout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED
                        || sliding_layout.panelState == SlidingUpPanelLayout.PanelState.DRAGGING
                        || sliding_layout.panelState == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            sliding_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            if (openedFromNotification) {
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front instead of
                // stacking a new one, and this screen then finishes.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * The popup is anchored to the btnMore view found by id rather than to the view argument.
     */
    private fun showMoreMenu(view: View) {
        val btnSelect = findViewById<ImageButton>(R.id.btnMore)
        val popupMenu = PopupMenu(this, btnSelect)
        popupMenu.menuInflater.inflate(R.menu.popup_menu_youtube, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item -> onMoreMenuItemSelected(item) }
        popupMenu.show()
    }

    /**
     * Only the video info item has an action. Every selection returns true, so the click is always
     * reported as handled.
     */
    private fun onMoreMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.yt_video_infor -> {
                val videoItem = youtubeService?.currentItem
                // The dialog opens only when the service has a current item, and the item's fields
                // are read inside this apply block.
                videoItem?.apply {
                    val infoDialog = Dialog(this@ActivityYoutubePlayer)
                    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    infoDialog.setContentView(R.layout.dialog_infomation_video)
                    val window = infoDialog.window
                    val wlp = window!!.attributes

                    wlp.gravity = Gravity.CENTER
                    window.attributes = wlp
                    infoDialog.setCancelable(true)
                    // A transparent window background combined with match-parent width lets the
                    // dialog layout draw its own card across the screen width.
                    infoDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    infoDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val txtVideoTitle = infoDialog.findViewById<TextView>(R.id.txtVideoTitle)
                    val txtVideoAuthor = infoDialog.findViewById<TextView>(R.id.txtVideoAuthor)
                    val txtVideoDuration = infoDialog.findViewById<TextView>(R.id.txtVideoDuration)
                    val txtBitrate = infoDialog.findViewById<TextView>(R.id.txtBitrate)
                    val txtURL = infoDialog.findViewById<TextView>(R.id.txtFileslocation)
                    val txtSize = infoDialog.findViewById<TextView>(R.id.txtSize)
                    val txtDescription = infoDialog.findViewById<TextView>(R.id.txtDescription)
                    val imgVideo = infoDialog.findViewById<CircleImageView>(R.id.imgVideoThumb)
                    txtURL.setOnClickListener { onYoutubeLinkClicked(it) }
                    txtURL.setTextColor(resources.getColor(R.color.green))

                    // Description and size rows are hidden, and the bitrate row is reused for the
                    // video URL caption.
                    txtDescription.visibility = View.GONE
                    txtSize.visibility = View.GONE

                    txtBitrate.text = getString(R.string.txt_video_url)

                    txtVideoTitle.text = title
                    txtVideoAuthor.text = artist
                    // The value is scaled by 1000 before formatting, so a duration of 215 is
                    // passed to formatTime as 215000. A null duration leaves the text null.
                    txtVideoDuration.text = duration?.times(1000)?.let { AppUtils.formatTime(it) }
                    txtURL.text = urlVideo

                    GlideApp.with(this@ActivityYoutubePlayer)
                            .load(urlThumb)
                            .placeholder(R.drawable.thumb_holder_video)
                            .into(imgVideo)

                    val btnOkInfor = infoDialog.findViewById<Button>(R.id.btnOkInfor)

                    btnOkInfor.setOnClickListener { view -> onDialogDismissClick(infoDialog, view) }

                    infoDialog.show()
                }
            }

        }
        return true
    }

    /**
     * Runs from the URL row in the info dialog and asks for confirmation before leaving the app.
     */
    private fun onYoutubeLinkClicked(view: View) {
        val msg = resources.getString(R.string.txt_open_video_in_youtube)
        showConfirmDialog(msg, object : BaseActivity.OnAlertDialogListener {
            override fun onPositive() {
                // Playback is paused (toggled only while playing) before the video is handed to
                // the YouTube app or browser. Nothing is opened when there is no current video id.
                if (youtubeService?.isPlaying == true) sendYoutubeAction("youtubeAction.TONGGLE_PLAY")
                youtubeService?.currentItem?.videoId?.apply { openInYoutubeApp(this) }
            }

            override fun onNegative() {}
        })
    }

    /**
     * Runs from the YouTube icon on the main screen and shows the same confirmation as the dialog
     * link.
     */
    private fun onOpenInYoutubeClicked() {
        val msg = resources.getString(R.string.txt_open_video_in_youtube)
        showConfirmDialog(msg, object : BaseActivity.OnAlertDialogListener {
            override fun onPositive() {
                // Same pause-then-open sequence as the dialog link. Nothing is opened when there
                // is no current video id.
                if (youtubeService?.isPlaying == true) sendYoutubeAction("youtubeAction.TONGGLE_PLAY")
                youtubeService?.currentItem?.videoId?.apply { openInYoutubeApp(this) }
            }

            override fun onNegative() {}
        })
    }

    /**
     * The view argument is ignored, and the dialog is only dismissed.
     */
    private fun onDialogDismissClick(dialog: Dialog, view: View?) {
        dialog.dismiss()
    }

    /**
     * The permission check runs every time the screen becomes visible, not only on creation.
     */
    override fun onStart() {
        super.onStart()
        checkStoragePermission()
    }
}
