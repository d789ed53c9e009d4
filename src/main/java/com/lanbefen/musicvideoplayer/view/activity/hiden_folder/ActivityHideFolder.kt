/*
 * Shows every video or music folder so the user can mark which ones to hide, choosing the kind
 * from the "DATA_FOLDER_TYPE" intent extra. onCreate wires the views and adapter, then starts a
 * worker thread that runs either FolderVideoAsyncLoader (type 0) or ScanningFolderAsync (any other
 * value). Each loader's callback hops to the UI thread, reloads the saved hidden paths from
 * preferences and hands both lists to the adapter. Done joins the adapter's blocked paths into one
 * string, stores it under the key for the current type, posts a refresh event on EventBus and
 * closes the screen.
 */
package com.lanbefen.musicvideoplayer.view.activity.hiden_folder

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.HiddenFolderVideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataFolderVideoEvent
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.VideoFolderScanningCallback
import com.lanbefen.musicvideoplayer.loaderasync.FolderVideoAsyncLoader
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader.ScanningFolderAsync
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader.ScanningFolderCallback
import org.greenrobot.eventbus.EventBus

class ActivityHideFolder : BaseActivity(),
    HiddenFolderVideoRcvAdapter.OnVideoHiddenFolderClickListener,
    VideoFolderScanningCallback, ScanningFolderCallback {
    /**
     * Worker started in onCreate that runs startFolderLoading, so the loaders are never started on
     * the main thread.
     */
    var thread: Thread? = null
    /**
     * At most one of these two loaders is set, depending on folderType.
     */
    var folderVideoLoader: FolderVideoAsyncLoader? = null
    var scanningFolderTask: ScanningFolderAsync? = null

    /**
     * The activity passes this same list object to the adapter each time, clearing and refilling
     * it with every loader result.
     */
    val folderItems: ArrayList<FolderItem> = arrayListOf()
    /**
     * Paths already saved as hidden, read from the preference that matches folderType, so the
     * adapter can show them as marked.
     */
    val hiddenFolderPaths: ArrayList<String> = arrayListOf()

    // 0 selects video folders, any other value music folders
    var folderType: Int = 1
    /**
     * Assigned in onCreate before the worker thread starts, so the loader callbacks always find it
     * set.
     */
    lateinit var hiddenFolderVideoAdapter: HiddenFolderVideoRcvAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.hidden_folder_activity)

        val imgTheme = this.findViewById<ImageView>(R.id.imgTheme)
        val blackTspView = this.findViewById<View>(R.id.blackTspView)

        applyThemeOverlay(imgTheme, blackTspView)

        val ibtnBack: ImageButton = this.findViewById(R.id.btnBack)
        ibtnBack.setOnClickListener({ it -> this.onBackClicked(it) })

        val btnDone: TextView = this.findViewById(R.id.btnDone)
        btnDone.setOnClickListener({ it -> this.saveHiddenFoldersAndClose(it) })

        // A missing extra falls back to 1, which means music. This must be read before the adapter
        // is built, because the adapter takes folderType.
        this.folderType = this.intent.getIntExtra("DATA_FOLDER_TYPE", 1)

        this.hiddenFolderVideoAdapter = HiddenFolderVideoRcvAdapter(this, folderType, this)
        this.findViewById<RecyclerView>(R.id.rvHiddenFolder).setHasFixedSize(true)
        this.findViewById<RecyclerView>(R.id.rvHiddenFolder).setLayoutManager(
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        )
        this.findViewById<RecyclerView>(R.id.rvHiddenFolder).setAdapter(this.hiddenFolderVideoAdapter)

        // Results come back through the callbacks below, which post to the UI thread.
        this.thread = Thread({ this.startFolderLoading() })
        this.thread!!.start()
    }

    fun startFolderLoading() {
        // For type 0, loadInBackground runs synchronously on the worker thread, and its result
        // arrives through onVideoFoldersLoaded. Otherwise ScanningFolderAsync reports through
        // onFoldersScanned.
        if (this.folderType == 0) {
            val localMemoryVideoFolderLoaderTask: FolderVideoAsyncLoader = FolderVideoAsyncLoader(this, false, this)
            this.folderVideoLoader = localMemoryVideoFolderLoaderTask
            localMemoryVideoFolderLoaderTask.loadInBackground()
        } else {
            this.scanningFolderTask = ScanningFolderAsync(this, true, this)
            this.scanningFolderTask!!.execute()
        }
    }

    fun onBackClicked(view: View) {
        this.onBackPressed()
    }

    /**
     * Must run on the UI thread because it updates the adapter. The hidden video paths are re-read
     * on each call, so the marks match what was last saved.
     */
    fun refreshVideoFolders(lst: ArrayList<FolderItem>) {
        this.hiddenFolderPaths.clear()
        this.hiddenFolderPaths.addAll(this.preferenceUtils.hiddenFolderVideoIds)
        this.folderItems.clear()
        this.folderItems.addAll(lst)

        this.hiddenFolderVideoAdapter.setData(this.folderItems, this.hiddenFolderPaths)
    }

    /**
     * Music counterpart of refreshVideoFolders, using the hidden music paths instead.
     */
    fun refreshMusicFolders(result: ArrayList<FolderItem>) {
        this.hiddenFolderPaths.clear()
        this.hiddenFolderPaths.addAll(this.preferenceUtils.hiddenFolderMusicIds)
        this.folderItems.clear()
        this.folderItems.addAll(result)

        this.hiddenFolderVideoAdapter.setData(this.folderItems, this.hiddenFolderPaths)
    }

    /**
     * The service and player hooks from the base class do nothing on this screen.
     */
    override fun attachMusicService() {

    }

    override fun onVideoFoldersLoaded(lst: ArrayList<FolderItem>) {
        // Called from the loader's thread, so the adapter update is posted to the main thread.
        this.runOnUiThread(Runnable {
            this.refreshVideoFolders(lst)
        })
    }

    override fun onScanStarted() {

    }

    override fun onFoldersScanned(result: ArrayList<FolderItem>) {
        this.runOnUiThread(Runnable {
            this.refreshMusicFolders(result)
        })
    }

    /**
     * Both the back button and Done finish through here, so every exit plays the zoom animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
    }

    override fun onScanFinished() {

    }

    override fun attachVideoService() {

    }

    override fun updateBottomPlayer() {

    }

    override fun onMusicServiceDisconnected() {

    }

    override fun onVideoServiceDisconnected() {}

    override fun onYoutubeServiceDisconnected() {}

    /**
     * For each non-blank blocked path it appends the path, a space, the separator and another
     * space. For example, paths ["/a", " ", "/b"] give "/a S /b S ", where S is
     * preferenceUtils.separator. If every path is blank, an empty string is stored, which clears
     * the list.
     */
    fun saveHiddenFoldersAndClose(view: View?) {
        var strFolders: String = ""
        if (this.folderType == 0) {
            var paths: ArrayList<String> = this.hiddenFolderVideoAdapter.blockedPaths
            for (path: String in paths) {
                if (path.trim().isNotEmpty()) {
                    strFolders += path + " " + this.preferenceUtils.separator + " "
                }
            }
            // The key and the event type both follow folderType, so only the matching video or
            // music screens are told to reload.
            this.preferenceUtils.putString("PREF_HIDDEN_FOLDER_VIDEO_ID", strFolders)
            EventBus.getDefault().post(RefreshDataFolderVideoEvent( true))
        } else {
            var paths: ArrayList<String> = this.hiddenFolderVideoAdapter.blockedPaths
            for (path: String in paths) {
                if (path.trim().isNotEmpty()) {
                    strFolders += path + " " + this.preferenceUtils.separator + " "
                }
            }
            this.preferenceUtils.putString("PREF_HIDDEN_FOLDER_MUSIC_ID", strFolders)
            EventBus.getDefault().post(RefreshDataEvent( true))
        }

        this.onBackPressed()
    }
}
