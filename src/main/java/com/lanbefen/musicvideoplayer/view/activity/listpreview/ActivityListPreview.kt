/*
 * Shows one list, chosen by the launching intent's extras, and plays from it. openFromExtras takes
 * the first extra present, sets the title, installs the matching adapter and stores a reload
 * lambda; onCreate runs reload, and later refresh events and the YouTube default sort run it
 * again. Songs and videos load on a new thread and come back through onSongsLoaded or
 * onVideoListLoaded, which switch to the UI thread before touching the lists and adapters; YouTube
 * rows are read on the calling thread. At most one adapter is ever set, and which one is non-null
 * tells every other method what kind of list is on screen.
 */
package com.lanbefen.musicvideoplayer.view.activity.listpreview

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.listpreview.comparators.MusicByAlbumAscComparator
import app.listpreview.comparators.MusicByAlbumDescComparator
import app.listpreview.comparators.MusicByAlbumReversedComparator
import app.listpreview.comparators.MusicByArtistReversedComparator
import app.listpreview.comparators.MusicByTrackAscComparator
import app.listpreview.comparators.MusicByTrackReversedComparator
import app.listpreview.comparators.MusicSortMenuItemClickListener
import app.listpreview.comparators.VideoByDateTakenAscComparator
import app.listpreview.comparators.VideoByDateTakenComparator
import app.listpreview.comparators.VideoByDateTakenReversedComparator
import app.listpreview.comparators.VideoByDurationDescComparator
import app.listpreview.comparators.VideoByDurationReversedComparator
import app.listpreview.comparators.VideoBySizeAscComparator
import app.listpreview.comparators.VideoBySizeComparator
import app.listpreview.comparators.VideoSortMenuItemClickListener
import app.listpreview.comparators.YoutubeByTitleComparator
import app.listpreview.comparators.YoutubeSortMenuItemClickListener
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.MusicRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.RecentlyPlayYoutubeRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlayDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlaySqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.DeleteVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutbeDatabaseEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteFileRequestListener
import com.lanbefen.musicvideoplayer.listenercallback.OnMusicItemClickListenerCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.VideoLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.FolderTrackLoaderAsync
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.loaderasync.VideoAsyncLoader
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityVideoPlayer
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreSong
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreVideo
import com.lanbefen.musicvideoplayer.view.dialog.moresong.DialogMoreSongCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * One list opened from elsewhere: the songs of an album, an artist, a folder or a playlist (also
 * from a pinned playlist shortcut), the videos of a folder, or the recently played or favorite
 * YouTube items. Play all, shuffle, tap to play, the item sheets and a sort popup for each kind.
 */
class ActivityListPreview : BaseActivity(), SongLoaderCallback, VideoLoaderCallback,
    OnMusicItemClickListenerCallback, VideoRcvAdapter.OnVideoItemClickListener,
    RecentlyPlayYoutubeRcvAdapter.OnClickListenerRecentlyPlayYoutubeItem,
    DialogMoreSongCallback, OnDeleteFileRequestListener {

    /** The video whose system delete request (API 30+) is out. */
    var deletingVideoItem: VideoItem? = null
    /**
     * Request code checked in onActivityResult to complete a delete of deletingVideoItem.
     */
    val deleteVideoRequestCode = 999

    /**
     * Backing lists shared with the adapters: sorting reorders them in place and hands them back
     * through setItems or setVideos, and adapter positions index into them.
     */
    private val songs = ArrayList<MusicItem>()
    private val videos = ArrayList<VideoItem>()
    private val youtubeVideos = ArrayList<YoutubeItem>()
    private var musicAdapter: MusicRcvAdapter? = null
    private var videoAdapter: VideoRcvAdapter? = null
    private var youtubeAdapter: RecentlyPlayYoutubeRcvAdapter? = null
    /**
     * Built on the first sort tap and then kept; the sort handlers read its checked items.
     */
    private var sortMenu: PopupMenu? = null

    /** Loads the list as it was opened; null until the extras are read. */
    private var reload: (() -> Unit)? = null
    /**
     * Set only when a playlist or playlist shortcut is shown; null for albums, artists, folders,
     * videos and YouTube.
     */
    private var playlistItem: PlaylistItem? = null
    private var videoFolder: String? = null
    /**
     * The song sheet opened last and its song; the sheet callbacks below act on sheetSong.
     */
    private var songSheet: BottomSheetMoreSong? = null
    private var sheetSong: MusicItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_preview)
        applyThemeOverlay(findViewById(R.id.imgTheme), findViewById(R.id.blackTspView))
        findViewById<RecyclerView>(R.id.rvListPreview).layoutManager = LinearLayoutManager(this)
        // Has to run before reload and before any sort tap, because it creates the adapter the
        // other methods test.
        openFromExtras()
        findViewById<View>(R.id.btnBack).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.btnPlayAll).setOnClickListener { playAll(false) }
        findViewById<View>(R.id.btnShuffleAll).setOnClickListener { playAll(true) }
        findViewById<View>(R.id.btnSortPreview).setOnClickListener { showSortMenu(it) }
        // Does nothing when no known extra was passed, which leaves the list empty.
        reload?.invoke()
    }

    private fun openFromExtras() {
        val album = intent.getParcelableExtra<AlbumItem>("data_album")
        val artist = intent.getParcelableExtra<ArtistItem>("data_artist")
        val folder = intent.getParcelableExtra<FolderItem>("data_folder")
        val songPath = intent.getStringExtra("data_goto_folder")
        val playlist = intent.getParcelableExtra<PlaylistItem>("data_playlist")
        val shortcutPlaylistId = intent.getStringExtra("SHORTCUT_PLAYLIST_FAVORITE_ID")
        val videoFolderItem = intent.getParcelableExtra<FolderItem>("DATA_FOLDER_VIDEO")
        // The first extra that is present wins, in this order; the two YouTube flags are checked
        // last.
        when {
            // The clause is handed to appendSelection with its leading AND; the songs are sorted
            // by the media store's title key.
            album != null -> showSongs(album.albumName) { loadLibrarySongs("AND album_id = ${album.albumId}") }
            artist != null -> showSongs(artist.artistName) { loadLibrarySongs("AND artist_id = ${artist.artistId}") }
            folder != null -> showSongs(folder.folderName) { loadFolderSongs(folder.folderPath) }
            // Opens the folder that holds the given song file; a path with no parent leaves the
            // title empty and passes a null folder.
            songPath != null -> File(songPath).parentFile.let { showSongs(it?.name) { loadFolderSongs(it?.path) } }
            playlist != null -> openPlaylist(playlist)
            // Rebuilt from the shortcut's own extras and then shown like any other playlist.
            shortcutPlaylistId != null -> openPlaylist(
                PlaylistItem(
                    intent.getIntExtra("SHORTCUT_PLAYLIST_ID", 0), shortcutPlaylistId,
                    intent.getStringExtra("SHORTCUT_PLAYLIST_NAME"), 0, null
                )
            )
            videoFolderItem != null -> showVideos(videoFolderItem)
            intent.getBooleanExtra("DATA_RECENT_PLAY_YOUTUBE", false) -> showYoutube(getString(R.string.preview_recent_youtube)) {
                YTRecentlyPlayDatabase(YTRecentlyPlaySqLiteHelperDatabase(this)).getRecentlyPlayed()
            }
            intent.getBooleanExtra("DATA_FAVORITE_YOUTUBE", false) -> showYoutube(getString(R.string.preview_favorite_youtube)) {
                YTFavoriteDatabase(YTFavoriteSqLiteHelperDatabase(this)).getAllFavorites()
            }
        }
    }

    /** Songs are loaded off the main thread and come back through onSongsLoaded. */
    private fun showSongs(title: String?, load: () -> Unit) {
        findViewById<TextView>(R.id.tvPreviewTitle).text = title
        musicAdapter = MusicRcvAdapter(this, this, ListPreviewIntCallback)
        findViewById<RecyclerView>(R.id.rvListPreview).adapter = musicAdapter
        // Every reload starts a new thread and none is cancelled, so the onSongsLoaded that
        // arrives last decides the list.
        reload = { Thread(load).start() }
    }

    private fun loadLibrarySongs(selection: String) = MusicAsyncLoader(this, this).apply {
        sortOrder = MediaStore.Audio.Media.TITLE_KEY
        appendSelection(selection)
    }.loadInBackground()

    private fun loadFolderSongs(folderPath: String?) = FolderTrackLoaderAsync(this, folderPath, this).loadInBackground()

    /**
     * Recently added songs come from the media store (this week), most played are the table's 30
     * most counted, last played its 30 latest; other playlists are read as stored.
     */
    private fun openPlaylist(playlist: PlaylistItem) {
        playlistItem = playlist
        val name = playlist.playlistName
        // The titles match the built-in names exactly, while the loading choice below tests with
        // contains.
        val title = when (name) {
            "DEFAULT_FAVORITE" -> getString(R.string.txt_favorite_song)
            "TABLE_RECENT_ADDED" -> getString(R.string.txt_favorite_recent_added)
            "TABLE_LAST_PLAYING" -> getString(R.string.txt_favorite_last_playing)
            "TABLE_MOST_PLAYING" -> getString(R.string.txt_favorite_most_playing)
            else -> name
        }
        showSongs(title) {
            if (name.contains("TABLE_RECENT_ADDED")) {
                MusicAsyncLoader(this, this).apply {
                    // Recently added bypasses the playlist tables; its results come back through
                    // onSongsLoaded like the library lists.
                    setAddedWithinWeek()
                    sortOrder = MediaStore.Audio.Media.DEFAULT_SORT_ORDER
                }.loadInBackground()
            } else {
                // Each playlist has its own table, chosen by favoriteId.
                val playlistDb = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(this, playlist.favoriteId))
                if (name.contains("TABLE_MOST_PLAYING")) playlistDb.sortByMostPlayed()
                // A new database object is built on every reload, so this suffix is added to the
                // query only once before songs is read.
                if (name.contains("TABLE_LAST_PLAYING")) playlistDb.query += " ORDER BY HOUR_PLAY DESC limit 30"
                // Called on the worker thread; onSongsLoaded moves to the UI thread itself.
                onSongsLoaded(playlistDb.songs)
            }
        }
    }

    /** The videos right in the folder (not in its subfolders). */
    private fun showVideos(folder: FolderItem) {
        videoFolder = folder.folderPath
        findViewById<TextView>(R.id.tvPreviewTitle).text = folder.folderName
        // Rows are shown as a list, not a grid.
        videoAdapter = VideoRcvAdapter(this, this, ListPreviewIntCallback).apply { gridLayout = false }
        findViewById<RecyclerView>(R.id.rvListPreview).adapter = videoAdapter
        // VideoAsyncLoader returns all videos, and onVideoListLoaded keeps only those in
        // videoFolder.
        reload = { Thread { VideoAsyncLoader(this, this).loadInBackground() }.start() }
    }

    private fun showYoutube(title: String, load: () -> ArrayList<YoutubeItem>) {
        findViewById<TextView>(R.id.tvPreviewTitle).text = title
        youtubeAdapter = RecentlyPlayYoutubeRcvAdapter(this, this)
        findViewById<RecyclerView>(R.id.rvListPreview).adapter = youtubeAdapter
        // Runs on the calling thread, which is the main thread for onCreate, the YouTube refresh
        // event and the sort popup.
        reload = {
            youtubeVideos.clear()
            youtubeVideos.addAll(load())
            youtubeAdapter?.setItems(youtubeVideos)
            showCount()
        }
    }

    /**
     * Replaces whatever an earlier load put in songs, on the UI thread; the adapter is given that
     * same list.
     */
    override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
        runOnUiThread {
            songs.clear()
            songs.addAll(musicItemList)
            musicAdapter?.setItems(songs)
            showCount()
        }
    }

    override fun onVideoListLoaded(videoItems: ArrayList<VideoItem>) {
        // Filtered on the loader's thread; a video matches only when its parent path equals the
        // folder path exactly.
        val inFolder = videoItems.filter { File(it.path).parent == videoFolder }
        runOnUiThread {
            videos.clear()
            videos.addAll(inFolder)
            videoAdapter?.setVideos(videos)
            showCount()
        }
    }

    private fun showCount() {
        // musicAdapter marks song mode; in the other modes only one of videos and youtubeVideos is
        // ever filled, so their sum is the size of the list shown.
        findViewById<TextView>(R.id.tvPreviewCount).text = if (musicAdapter != null) {
            "${songs.size} ${getString(R.string.txt_songs)}"
        } else {
            "${videos.size + youtubeVideos.size} ${getString(R.string.txt_title_video)}"
        }
    }

    private fun playAll(shuffle: Boolean) {
        when {
            musicAdapter != null -> when {
                songs.isEmpty() -> showToastResource(R.string.txt_empty_song)
                // Shuffle goes through the service's own shuffle; plain play starts at the first
                // song.
                shuffle -> musicService?.playShuffled(songs)
                else -> musicService?.playFromList(this, songs, 0)
            }
            // An empty video list does nothing, where songs show a toast; shuffling works on a
            // copy, so videos keeps its order.
            videoAdapter != null -> if (videos.isNotEmpty()) playVideos(if (shuffle) ArrayList(videos.shuffled()) else videos, 0)
            // YouTube plays a single item, the first or a random one, and only when neither a song
            // nor a video adapter exists.
            youtubeVideos.isNotEmpty() -> playYoutube(if (shuffle) youtubeVideos.random() else youtubeVideos[0])
        }
    }

    private fun playVideos(list: ArrayList<VideoItem>, position: Int) {
        // The floating window closes before the list reaches the service and the full-screen
        // player opens.
        videoService?.removeFloatingWindow()
        videoService?.playVideoList(list, position)
        startActivity(Intent(this, ActivityVideoPlayer::class.java))
    }

    /** The YouTube player floats over other apps, so it needs the overlay permission first. */
    private fun playYoutube(item: YoutubeItem) {
        // Below Android 6.0 the overlay permission comes with the install, so no check is made
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // Without the permission only the dialog appears and the item is not played.
            showPermissionDialog(null)
        } else {
            youtubeService?.playItem(item)
        }
    }

    override fun onItemClick(musicItem: MusicItem, position: Int) {
        // The adapter shows songs itself, so its position indexes the same list.
        musicService?.playFromList(this, songs, position)
    }

    override fun onItemClick(item: VideoItem, position: Int) = playVideos(videos, position)

    override fun onItemClick(item: YoutubeItem, position: Int) = playYoutube(item)

    override fun onMoreClick(musicItem: MusicItem, position: Int, view: View) {
        sheetSong = musicItem
        // "Recently added" is read from the media store: it has no table to remove songs from.
        val inPlaylist = playlistItem?.playlistName?.contains("TABLE_RECENT_ADDED") == false
        // With no playlist open, playlistItem is null and null == false is false, so inPlaylist is
        // false here too.
        songSheet = BottomSheetMoreSong(this, musicItem, this, inPlaylist, true, musicService?.getCurrentItem(), this)
        songSheet?.show(supportFragmentManager, "BTSMoreSong")
    }

    override fun onMoreClick(item: VideoItem, position: Int) {
        BottomSheetMoreVideo(item, false, BottomSheetVideoDeleteCallback(this))
            .show(supportFragmentManager, "BottomSheetMoreVideo")
    }

    override fun onPlayNext() {
        sheetSong?.let { musicService?.addNextItem(it) }
        songSheet?.dismiss()
    }

    override fun onDeleteFromPlaylist() {
        // Both are needed: without an open playlist there is no table to remove the song from.
        val song = sheetSong ?: return
        val playlist = playlistItem ?: return
        // Removes the song from the playlist's table first, then from the list on screen.
        PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(this, playlist.favoriteId)).removeSong(song)
        removeSong(song)
        songSheet?.dismiss()
    }

    override fun onShare() {
        // A song without a path is not shared, but the sheet still closes.
        sheetSong?.path?.let { FileProvider().shareFile(this, it) }
        songSheet?.dismiss()
    }

    override fun onShowDetail() {}

    /** Cutting a ringtone needs the write-settings permission; without it its settings page opens. */
    override fun onSetRingtone() {
        val song = sheetSong ?: return
        if (Settings.System.canWrite(this)) {
            openAudioEditor(song)
        } else {
            showToastResource(R.string.content_need_permission)
            // The package: URI opens the write-settings page for this app directly.
            startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    override fun onAddToPlaylist() {}

    override fun onDeleted() {
        sheetSong?.let { removeSong(it) }
    }

    private fun removeSong(song: MusicItem) {
        // remove returns false for a song that is no longer in the list, so the adapter and the
        // count change only once.
        if (songs.remove(song)) {
            musicAdapter?.removeItem(song)
            showCount()
        }
    }

    /**
     * API 30+: the system asks the user; the result comes to onActivityResult under
     * deleteFileRequestCode, and only a confirmed delete takes the song out of every playlist.
     */
    override fun onDeleteFileRequest(musicItem: MusicItem) {
        // The external audio collection's content URI with the song's id appended.
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external"), musicItem.id)
        startIntentSenderForResult(
            MediaStore.createDeleteRequest(contentResolver, listOf(uri)).intentSender,
            deleteFileRequestCode, null, 0, 0, 0, null
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sheet's song (the one onDeleteFileRequest asked for) leaves the playlists before
        // BaseActivity has the lists reloaded.
        if (requestCode == deleteFileRequestCode && resultCode == Activity.RESULT_OK) sheetSong?.let { song ->
            FavoriteMusicDatabase(this, FavoriteSqliteHelperDatabase(this)).getPlaylists().forEach {
                PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(this, it.favoriteId)).removeSong(song)
            }
        }
        // Runs after the playlist cleanup and before the video handling, whatever the request
        // code.
        super.onActivityResult(requestCode, resultCode, data)
        // Copied to a local so the null check holds for the whole block.
        val video = deletingVideoItem
        if (requestCode == deleteVideoRequestCode && resultCode == Activity.RESULT_OK && video != null) {
            // The deleted video also leaves the favorite video table, matched by its id.
            FavoriteVideoSqLiteHelperDatabase(this).writableDatabase.delete(
                "FAVORITE_VIDEO", "VIDEO_ID = ?", arrayOf(video.videoId.toString())
            )
            videos.remove(video)
            videoAdapter?.removeVideo(video)
            showCount()
            showToastResource(R.string.txt_delete_success)
            // Sticky, so screens that subscribe later still get the delete.
            EventBus.getDefault().postSticky(DeleteVideoEvent(video))
            // Cleared so a repeated result under the same code does nothing.
            deletingVideoItem = null
        }
    }

    private fun showSortMenu(anchor: View) {
        // Built once for the kind of list on screen and anchored to the sort button; the kind
        // stays the same for the activity's lifetime.
        if (sortMenu == null) {
            sortMenu = PopupMenu(this, anchor).apply {
                when {
                    musicAdapter != null -> {
                        menuInflater.inflate(R.menu.popup_sort_preview_song, menu)
                        setOnMenuItemClickListener(MusicSortMenuItemClickListener(this@ActivityListPreview))
                    }
                    videoAdapter != null -> {
                        menuInflater.inflate(R.menu.popup_sort_video, menu)
                        setOnMenuItemClickListener(VideoSortMenuItemClickListener(this@ActivityListPreview))
                    }
                    else -> {
                        menuInflater.inflate(R.menu.popup_sort_preview_youtube, menu)
                        setOnMenuItemClickListener(YoutubeSortMenuItemClickListener(this@ActivityListPreview))
                    }
                }
            }
        }
        sortMenu?.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onNowPlaying(event: NowPlayingEvent) {
        // Sticky, so the latest event also arrives when the activity registers and highlights the
        // current item at once.
        musicAdapter?.setSelectedItem(event.musicItem)
        videoAdapter?.selectVideo(event.videoItem)
    }

    /** Songs were deleted, renamed or rescanned elsewhere. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRefreshData(event: RefreshDataEvent) {
        // Video and YouTube lists ignore this event.
        if (musicAdapter != null) reload?.invoke()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshYoutube(event: RefreshYoutbeDatabaseEvent) {
        // Not sticky: refreshes posted while the activity is not registered are lost.
        if (youtubeAdapter != null) reload?.invoke()
    }

    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
        // Highlights the service's current song as soon as the service connects.
        musicAdapter?.setSelectedItem(musicService?.getCurrentItem())
    }

    /**
     * Same for the video service and the video now playing.
     */
    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
        videoAdapter?.selectVideo(videoService?.getCurrentVideo())
    }

    override fun updateBottomPlayer() {
        initYoutubeBottomPlayer()
        // The YouTube mini player is shown and attached only while its service plays in the
        // background; otherwise it is hidden.
        if (youtubeService?.isInBackground == true) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.let { youtubeService?.setBottomPlayerView(it) }
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
        } else {
            youtubeBottomPlayer?.visibility = View.GONE
        }
    }

    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    companion object {
        /**
         * null compares as the empty string and case is ignored, so ascending order is null,
         * "apple", "Banana".
         */
        private fun compareText(a: String?, b: String?) = (a ?: "").compareTo(b ?: "", true)
        /**
         * Comparators used only inside this class; the ones visible to Java are the functions
         * below.
         */
        private val musicByTitleAsc = Comparator<MusicItem> { a, b -> compareText(a.title, b.title) }
        private val musicByTitleDesc = Comparator<MusicItem> { a, b -> compareText(b.title, a.title) }
        private val musicByArtistAsc = Comparator<MusicItem> { a, b -> compareText(a.artist, b.artist) }
        private val videoByTitleAsc = Comparator<VideoItem> { a, b -> compareText(a.title, b.title) }
        private val videoByTitleDesc = Comparator<VideoItem> { a, b -> compareText(b.title, a.title) }
        private val videoByDurationAsc = Comparator<VideoItem> { a, b -> a.duration.compareTo(b.duration) }

        @JvmStatic fun compareMusicByAlbumAsc(a: MusicItem, b: MusicItem) = compareText(a.album, b.album)
        @JvmStatic fun compareMusicByAlbumDesc(a: MusicItem, b: MusicItem) = compareText(b.album, a.album)
        @JvmStatic fun compareMusicByAlbumReversed(a: MusicItem, b: MusicItem) = compareMusicByAlbumAsc(b, a)
        @JvmStatic fun compareMusicByArtistReversed(a: MusicItem, b: MusicItem) = musicByArtistAsc.compare(b, a)
        @JvmStatic fun compareMusicByTrackAsc(a: MusicItem, b: MusicItem) = a.trackNumber.compareTo(b.trackNumber)
        @JvmStatic fun compareMusicByTrackReversed(a: MusicItem, b: MusicItem) = compareMusicByTrackAsc(b, a)

        /** Newest first. */
        @JvmStatic fun compareVideoByDateTaken(a: VideoItem, b: VideoItem) = b.dateAdded.compareTo(a.dateAdded)
        @JvmStatic fun compareVideoByDateTakenAsc(a: VideoItem, b: VideoItem) = a.dateAdded.compareTo(b.dateAdded)
        @JvmStatic fun compareVideoByDateTakenReversed(a: VideoItem, b: VideoItem) = compareVideoByDateTakenAsc(b, a)
        @JvmStatic fun compareVideoByDurationDesc(a: VideoItem, b: VideoItem) = b.duration.compareTo(a.duration)
        @JvmStatic fun compareVideoByDurationReversed(a: VideoItem, b: VideoItem) = videoByDurationAsc.compare(b, a)

        /** Biggest first. */
        @JvmStatic fun compareVideoBySize(a: VideoItem, b: VideoItem) = b.size.compareTo(a.size)
        @JvmStatic fun compareVideoBySizeAsc(a: VideoItem, b: VideoItem) = a.size.compareTo(b.size)
        @JvmStatic fun compareYoutubeByTitle(a: YoutubeItem, b: YoutubeItem) = compareText(a.title, b.title)

        /**
         * A field item sorts by that field in the checked direction (ascending when none is
         * checked); a direction item sorts the checked field (title when none is checked). Where a
         * field has a "reversed" comparator, the direction item uses it.
         */
        @JvmStatic
        fun onMusicSortMenuItemClick(activity: ActivityListPreview, item: MenuItem) {
            // The tapped item is checked first, so the flags read below already include it.
            item.isChecked = true
            val menu = activity.sortMenu?.menu ?: return
            // Ascending unless the descending item is checked.
            val ascending = !menu.findItem(R.id.order_desc).isChecked
            val byDirection = item.itemId == R.id.order_asc || item.itemId == R.id.order_desc
            val album = menu.findItem(R.id.sort_album).isChecked
            val artist = menu.findItem(R.id.sort_artist).isChecked
            val track = menu.findItem(R.id.sort_track).isChecked
            // Fields take precedence as album, artist, track, then title. Example: with album
            // checked, tapping order_desc gives MusicByAlbumReversedComparator; tapping album
            // again while descending is still checked gives MusicByAlbumDescComparator.
            val comparator: Comparator<in MusicItem> = when {
                album && ascending -> MusicByAlbumAscComparator.INSTANCE
                album && byDirection -> MusicByAlbumReversedComparator.INSTANCE
                album -> MusicByAlbumDescComparator.INSTANCE
                artist && ascending -> musicByArtistAsc
                artist -> MusicByArtistReversedComparator.INSTANCE
                track && ascending -> MusicByTrackAscComparator.INSTANCE
                track -> MusicByTrackReversedComparator.INSTANCE
                ascending -> musicByTitleAsc
                else -> musicByTitleDesc
            }
            // Sorts in place and gives the adapter the same list.
            activity.songs.sortWith(comparator)
            activity.musicAdapter?.setItems(activity.songs)
        }

        /** As the song popup, on popup_sort_video: title, duration, size and date taken. */
        @JvmStatic
        fun onVideoSortMenuItemClick(activity: ActivityListPreview, item: MenuItem) {
            // Same pattern as the song handler: the tapped item is checked first, then the menu
            // state picks the comparator.
            item.isChecked = true
            val menu = activity.sortMenu?.menu ?: return
            val ascending = !menu.findItem(R.id.menuSortByDesA).isChecked
            val byDirection = item.itemId == R.id.menuSortByAscA || item.itemId == R.id.menuSortByDesA
            val date = menu.findItem(R.id.menuSortByDate).isChecked
            val duration = menu.findItem(R.id.menuSortByDuration).isChecked
            val size = menu.findItem(R.id.menuSortBySize).isChecked
            // Precedence is date, duration, size, then title; size has no comparator used only for
            // direction taps.
            val comparator: Comparator<in VideoItem> = when {
                date && ascending -> VideoByDateTakenAscComparator.INSTANCE
                date && byDirection -> VideoByDateTakenReversedComparator.INSTANCE
                date -> VideoByDateTakenComparator.INSTANCE
                duration && ascending -> videoByDurationAsc
                duration && byDirection -> VideoByDurationReversedComparator.INSTANCE
                duration -> VideoByDurationDescComparator.INSTANCE
                size && ascending -> VideoBySizeAscComparator.INSTANCE
                size -> VideoBySizeComparator.INSTANCE
                ascending -> videoByTitleAsc
                else -> videoByTitleDesc
            }
            // Sorts in place and gives the adapter the same list.
            activity.videos.sortWith(comparator)
            activity.videoAdapter?.setVideos(activity.videos)
        }

        /** By title, or back to the table's own order (latest first). */
        @JvmStatic
        fun onYoutubeSortMenuItemClick(activity: ActivityListPreview, item: MenuItem) {
            item.isChecked = true
            // Only the title item sorts here; any other item rereads the table.
            if (item.itemId == R.id.sort_title) {
                activity.youtubeVideos.sortWith(YoutubeByTitleComparator.INSTANCE)
                activity.youtubeAdapter?.setItems(activity.youtubeVideos)
            } else {
                // reload replaces youtubeVideos with a fresh read, which undoes the title sort.
                activity.reload?.invoke()
            }
        }
    }
}
