/*
 * Builds a screen of four lists: favorite videos, recently played videos, the last played songs,
 * and library counts for songs, albums, artists and videos. onViewCreated calls setupViews, which
 * opens the databases, attaches the adapters and snap helpers, and then fills each list through
 * its refresh method. EventBus subscribers run those refresh methods again later. The item lists
 * are created once and reused: each refresh clears one, refills it and hands it to its adapter.
 * Adapter and button callbacks play media through musicService or youtubeService, post a sticky
 * tab event, or open ActivityListPreview with an extra that depends on the button.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.feature

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.FavoriteYoutubeRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.LastPlayingSongRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.LibraryRecordRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.RecentlyPlayYoutubeRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseServiceConnectionFragment
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlayDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlaySqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.OpenTabLibraryRecordEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshLastPlayingMusicDatabaseEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutbeDatabaseEvent
import com.lanbefen.musicvideoplayer.loaderasync.AlbumAsyncLoader
import com.lanbefen.musicvideoplayer.loaderasync.ArtistAsyncLoader
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.LibraryRecordItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.widget.SnapHelperOneByOne

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the four adapter listener interfaces and View.OnClickListener, so each adapter and
 * button is given this fragment as its callback.
 */
class FeatureFragment() : BaseServiceConnectionFragment(), FavoriteYoutubeRcvAdapter.OnClickListenerYoutubeFavoriteItem,
    RecentlyPlayYoutubeRcvAdapter.OnClickListenerRecentlyPlayYoutubeItem,
    LibraryRecordRcvAdapter.OnLibraryRecordOnClickListener,
    LastPlayingSongRcvAdapter.OnLastPlayingSongClickListener, View.OnClickListener {
    /**
     * Cached by refreshLibraryRecords on each run; all four stay 0 until the first run.
     */
    var songCount: Int = 0
    var albumCount: Int = 0
    var artistCount: Int = 0
    var videoCount: Int = 0
    /**
     * Assigned in initDatabases and read by the btnRecentPlayMusic click, so it must be set before
     * that click happens.
     */
    lateinit var favoriteLastPlayMusic: PlaylistItem
    private lateinit var favoriteYoutubeAdapter: FavoriteYoutubeRcvAdapter
    private lateinit var recentlyPlayYoutubeAdapter: RecentlyPlayYoutubeRcvAdapter
    private lateinit var favoriteSqLiteHelper: YTFavoriteSqLiteHelperDatabase
    private lateinit var favoriteDatabase: YTFavoriteDatabase
    private lateinit var recentlyPlaySqLiteHelper: YTRecentlyPlaySqLiteHelperDatabase
    private lateinit var recentlyPlayDatabase: YTRecentlyPlayDatabase
    /**
     * Assigned in initDatabases even though it is nullable; refreshLastPlayingSongs reads it
     * through a safe call.
     */
    private var playlistMusicDatabase: PlaylistMusicDatabase? = null
    lateinit var playlistSongSqLiteHelper: PlaylistSongSqLiteHelperDatabase
    private lateinit var songAdapter: LastPlayingSongRcvAdapter
    private lateinit var libraryRecordAdapter: LibraryRecordRcvAdapter
    /**
     * These lists are the same instances passed to the adapters on every refresh, so each refresh
     * clears one and refills it in place.
     */
    private val favoriteYoutubeItems: ArrayList<YoutubeItem> = arrayListOf()
    private val recentlyPlayYoutubeItems: ArrayList<YoutubeItem> = arrayListOf()
    private val lastPlayingMusicItems: ArrayList<MusicItem> = arrayListOf()
    private val libraryRecordItems: ArrayList<LibraryRecordItem> = arrayListOf()

    /**
     * Plays from lastPlayingMusicItems, the same list the adapter shows, so position indexes into
     * what the user sees. Nothing happens if musicService is null.
     */
    override fun onSongSelected(musicItem: MusicItem, position: Int) {
        musicService?.playFromList(
            requireActivity(),
            lastPlayingMusicItems, position
        )
    }

    /**
     * On API 23 and later, playback starts only if the app may draw overlays; otherwise the
     * permission dialog is shown on the UI thread. Older versions play directly.
     */
    override fun onItemClick(item: YoutubeItem, position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                youtubeService?.playItem(item)
            } else {
                activity?.runOnUiThread {
                    showOverlayPermissionDialog(this)
                }
            }
        } else
            youtubeService?.playItem(item)
    }

    companion object {
        /**
         * The helper ignores the receiver and acts on the fragment passed in.
         */
        private fun FeatureFragment.showOverlayPermissionDialog(fragment: FeatureFragment) {
            fragment.showMaskPermissionDialog()
        }
    }

    /**
     * The order matters: the databases come first because the refresh methods read them, and the
     * adapters are assigned before the refresh calls because those calls use the lateinit
     * adapters. Only rvFavoriteYoutube and rvCountSong get their layout managers here. The two
     * snapping lists get theirs in their refresh methods.
     */
    override fun setupViews() {
        initDatabases()
        favoriteYoutubeAdapter = FavoriteYoutubeRcvAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rvFavoriteYoutube).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvFavoriteYoutube).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvFavoriteYoutube).adapter =
            favoriteYoutubeAdapter
        libraryRecordAdapter = LibraryRecordRcvAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rvCountSong).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvCountSong).layoutManager =
            GridLayoutManager(requireContext(), 2)
        // A 2-column grid, so the four count cards form two rows.
        requireView().findViewById<RecyclerView>(R.id.rvCountSong).adapter = libraryRecordAdapter
        recentlyPlayYoutubeAdapter = RecentlyPlayYoutubeRcvAdapter(requireContext(), this)
        (requireView().findViewById<RecyclerView>(R.id.rvRecentlyPlayYT)).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvRecentlyPlayYT).adapter =
            recentlyPlayYoutubeAdapter
        // Clears any fling listener already on the list before the one-by-one snap helper is
        // attached.
        requireView().findViewById<RecyclerView>(R.id.rvRecentlyPlayYT).onFlingListener = null
        val snapHelper = SnapHelperOneByOne()
        snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvRecentlyPlayYT))
        songAdapter = LastPlayingSongRcvAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rvLastPlayMusic).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvLastPlayMusic).adapter = songAdapter
        requireView().findViewById<RecyclerView>(R.id.rvLastPlayMusic).onFlingListener = null
        val songSnapHelper = SnapHelperOneByOne()
        songSnapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvLastPlayMusic))
        // refreshRecentlyPlayYoutube calls initDatabases again, so every helper and database
        // object is built a second time during setup.
        refreshFavoriteYoutube()
        refreshRecentlyPlayYoutube()
        refreshLastPlayingSongs()
        refreshLibraryRecords()
        // All three buttons share onClick, which tells them apart by view id.
        requireView().findViewById<Button>(R.id.btnRecentlyPlayYT).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnFavoriteVideo).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRecentPlayMusic).setOnClickListener(this)
    }

    /**
     * A null view or an unknown id matches no branch and does nothing. The two video buttons pass
     * only a boolean flag. The music button passes the playlist object itself, which putExtra
     * accepts, so PlaylistItem is Serializable or Parcelable.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnRecentlyPlayYT -> {
                Intent(
                    context,
                    ActivityListPreview::class.java
                ).also {
                    it.putExtra("DATA_RECENT_PLAY_YOUTUBE", true)
                    startActivity(it)
                }
            }
            R.id.btnRecentPlayMusic -> {
                Intent(
                    context,
                    ActivityListPreview::class.java
                ).also {
                    it.putExtra("data_playlist", favoriteLastPlayMusic)
                    startActivity(it)
                }
            }
            R.id.btnFavoriteVideo -> {
                Intent(
                    context,
                    ActivityListPreview::class.java
                ).also {
                    it.putExtra("DATA_FAVORITE_YOUTUBE", true)
                    startActivity(it)
                }
            }
        }
    }

    /**
     * Each call builds new helper and database objects and replaces the earlier ones in the
     * fields.
     */
    private fun initDatabases() {
        favoriteSqLiteHelper = YTFavoriteSqLiteHelperDatabase(requireContext())
        favoriteDatabase = YTFavoriteDatabase(favoriteSqLiteHelper)
        recentlyPlaySqLiteHelper = YTRecentlyPlaySqLiteHelperDatabase(requireContext())
        recentlyPlayDatabase = YTRecentlyPlayDatabase(recentlyPlaySqLiteHelper)
        // The !! makes the playlist named "TABLE_LAST_PLAYING" a precondition: if findPlaylist
        // returns null, this throws.
        favoriteLastPlayMusic =
            favoriteDao.findPlaylist("TABLE_LAST_PLAYING")!!
        // The song helper is built with the playlist's favoriteId, which ties it to that
        // playlist's songs.
        playlistSongSqLiteHelper =
            PlaylistSongSqLiteHelperDatabase(requireContext(), favoriteLastPlayMusic.favoriteId)
        playlistMusicDatabase =
            PlaylistMusicDatabase(playlistSongSqLiteHelper)
        // Most recently played songs first, at most 30
        playlistMusicDatabase!!.query += " ORDER BY HOUR_PLAY DESC limit 30"
    }

    /**
     * Rebuilds the four cards in a fixed order (songs, albums, artists, videos) and computes each
     * count synchronously on the calling thread. The EventBus path also runs on the main thread.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshLibraryRecords() {
        libraryRecordItems.clear()
        songCount = MusicAsyncLoader(requireContext(), null).countSongs()
        libraryRecordItems.add(
            LibraryRecordItem(
                getString(R.string.txt_songs),
                songCount, R.drawable.icon_song_library, R.drawable.shape_card_border
            )
        )
        albumCount = AlbumAsyncLoader(requireContext(), null).countAlbums()
        libraryRecordItems.add(
            LibraryRecordItem(
                getString(R.string.txt_title_album),
                albumCount, R.drawable.icon_album_library, R.drawable.shape_card_border
            )
        )
        artistCount = ArtistAsyncLoader(requireContext(), null).countArtists()
        libraryRecordItems.add(
            LibraryRecordItem(
                getString(R.string.txt_title_artists),
                artistCount, R.drawable.icon_artist_library, R.drawable.shape_card_border
            )
        )
        // Count videos outside the excluded folders and their subfolders
        val excludedFolders = PreferenceUtils().hiddenFolderVideoIds
        // One placeholder per excluded folder, joined with AND. For the folders "/a" and "/b" this
        // builds "_data not like ? AND _data not like ?".
        var videoSelection = ""
        excludedFolders.forEachIndexed { index, _ ->
            videoSelection += if (index < excludedFolders.size - 1) "_data not like ? AND " else "_data not like ?"
        }
        // The arguments come from the same list as the placeholders, so they pair up one to one.
        // "/a" becomes "/a/%", which matches any path under /a at any depth.
        val videoSelectionArgs = excludedFolders.map { "$it/%" }.toTypedArray()
        // The projection is null because only the row count is used. The cursor is closed right
        // after it is counted, and a null resolver or cursor leaves the count at 0.
        val videoCursor = requireContext().applicationContext.contentResolver
            ?.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, videoSelection, videoSelectionArgs, null)
        var count = 0
        if (videoCursor != null) {
            count = videoCursor.count
            videoCursor.close()
        }
        videoCount = count
        libraryRecordItems.add(
            LibraryRecordItem(
                getString(R.string.txt_title_video),
                videoCount, R.drawable.icon_video_library, R.drawable.shape_card_border
            )
        )
        libraryRecordAdapter.setData(libraryRecordItems)
    }

    private fun refreshFavoriteYoutube() {
        favoriteYoutubeItems.clear()
        favoriteYoutubeItems.addAll(favoriteDatabase.getAllFavorites())
        favoriteYoutubeAdapter.setItems(favoriteYoutubeItems)
    }

    /**
     * The layout manager is replaced on every refresh because the number of rows depends on how
     * many songs were loaded.
     */
    private fun refreshLastPlayingSongs() {
        lastPlayingMusicItems.clear()
        playlistMusicDatabase?.getSongs()?.let { lastPlayingMusicItems.addAll(it) }
        requireView().findViewById<RecyclerView>(R.id.rvLastPlayMusic).layoutManager =
            getLayoutManagerCenterHorizontal(lastPlayingMusicItems.size)
        songAdapter.setItems(lastPlayingMusicItems)
    }

    private fun refreshRecentlyPlayYoutube() {
        // Re-running initDatabases here also reloads favoriteLastPlayMusic and rebuilds
        // playlistMusicDatabase, not just the recently-played database.
        initDatabases()
        recentlyPlayYoutubeItems.clear()
        recentlyPlayYoutubeItems.addAll(recentlyPlayDatabase.getRecentlyPlayed())
        // Drops the current child views before the layout manager is swapped for one that may have
        // a different row count.
        requireView().findViewById<RecyclerView>(R.id.rvRecentlyPlayYT).removeAllViewsInLayout()
        requireView().findViewById<RecyclerView>(R.id.rvRecentlyPlayYT).layoutManager =
            getLayoutManagerCenterHorizontal(recentlyPlayYoutubeItems.size)
        recentlyPlayYoutubeAdapter.setItems(recentlyPlayYoutubeItems)
    }

    // Horizontal grid with up to three rows, each item 5/6 of the list width; vertical list when empty
    private fun getLayoutManagerCenterHorizontal(itemCount: Int): RecyclerView.LayoutManager {
        // The row count is min(itemCount, 3), and items fill columns left to right. For example, 5
        // items give 3 rows and 2 columns. RecyclerView calls checkLayoutParams for each child, so
        // the override sets each child's width and then accepts the params. With a width of 1000
        // px, the integer math gives 1000 / 6 = 166, and 166 * 5 = 830 px.
        return when (itemCount) {
            0 -> {
                LinearLayoutManager(requireContext())
            }
            1 -> {
                object : GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false) {
                    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
                        lp.width = width / 6 * 5
                        return true
                    }
                }
            }
            2 -> {
                object : GridLayoutManager(requireContext(), 2, RecyclerView.HORIZONTAL, false) {
                    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
                        lp.width = width / 6 * 5
                        return true
                    }
                }
            }
            else -> {
                object : GridLayoutManager(requireContext(), 3, RecyclerView.HORIZONTAL, false) {
                    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
                        lp.width = width / 6 * 5
                        return true
                    }
                }
            }
        }
    }

    /**
     * Not sticky, so events posted while this fragment is unregistered are lost. isRefresh is
     * checked first: if both flags are true, only the favorites refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun refreshData(event: RefreshYoutbeDatabaseEvent) {
        if (event.isRefresh)
            refreshFavoriteYoutube()
        else if (event.isRefreshRecent)
            refreshRecentlyPlayYoutube()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun refreshDataMusic(event: RefreshLastPlayingMusicDatabaseEvent) {
        // Sticky delivery also reaches this subscriber when it registers (in onCreate, before the
        // view, which setupViews fills anyway). A false isRefresh does nothing, so the
        // RefreshLastPlayingMusicDatabaseEvent(false) handed to the bus afterwards triggers no
        // further refresh here.
        if (event.isRefresh && view != null) {
            refreshLastPlayingSongs()
            EventBus.getDefault().postSticky(RefreshLastPlayingMusicDatabaseEvent(false))
        }
    }

    /**
     * Follows the same overlay-permission rule as onItemClick, here for taps in the favorite-video
     * list.
     */
    override fun onFavoriteItemClick(item: YoutubeItem, position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                youtubeService?.playItem(item)
            } else {
                activity?.runOnUiThread {
                    showOverlayPermissionDialog(this)
                }
            }
        } else
            youtubeService?.playItem(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view id that setupViews looks up must exist in this layout.
        return inflater.inflate(R.layout.top_chart_fragment, container, false)
    }

    /**
     * Posted sticky, so a subscriber that registers later still receives the tab index.
     */
    override fun onRecordClick(tab: Int) {
        EventBus.getDefault().postSticky(OpenTabLibraryRecordEvent(tab))
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN,
        sticky = true
    )
    /**
     * The event's contents are ignored, and all four library counts are recomputed once the view
     * exists (a sticky event delivered at registration in onCreate comes before it).
     */
    fun onDeleteChange(item: RefreshDataEvent) {
        if (view != null) refreshLibraryRecords()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews runs after super, at a point where requireView() returns the view just
        // inflated.
        setupViews()
    }
}
