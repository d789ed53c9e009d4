/*
 * Lists the device's music folders as a browsable tree. setupViews opens the pin and block
 * databases, wires both adapters and starts a full folder scan. onFoldersScanned stores the
 * folders and their paths, rereads the pinned folders, then opens either currentFolder or a root
 * built from the storage path. openFolder cancels the previous listing task and starts a new one
 * rooted at the chosen folder. Breadcrumb clicks, pin changes and RefreshDataEvent all come back
 * through openFolder or the full scan, sharing currentFolder, visiblePaths and scanTask.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder

import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.QueryFolderRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.QuickFolderRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseMusicServiceConnectionFragment
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.view.dialog.PopupMoreMusicItem
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader.ScanningFolderAsync
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader.ScanningFolderCallback
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.block.BlockFolderDatabase
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.block.BlockFolderHelperDatabase
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.pin.PinFolderDatabase
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.pin.PinFolderHelperDatabase
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Folder-tree browser: a breadcrumb row (rvQuickFolder) and the current folder's subfolders that
 * lead to music, followed by its songs (rvFolder). The music folders come from ScanningFolderAsync
 * (hidden ones left out); ScanningMusicDirectoryAsyncLoader lists one folder. A "FOLDER_PATH"
 * argument opens that folder once the root is listed.
 */
class QueryFolderFragment : BaseMusicServiceConnectionFragment(), ScanningDirectoryCallback, ScanningFolderCallback,
    QueryFolderRcvAdapter.OnQueryFolderClickListener, QuickFolderRcvAdapter.OnQuickFolderClick,
    PopupMoreMusicItem.PopUpMoreSongListener {
    lateinit var rvQuickFolder: RecyclerView
    lateinit var rvFolder: RecyclerView
    lateinit var emptyView: TextView
    lateinit var quickFolderAdapter: QuickFolderRcvAdapter
    lateinit var queryFolderAdapter: QueryFolderRcvAdapter
    lateinit var pinFolderDatabase: PinFolderDatabase
    var blockDatabase: BlockFolderDatabase? = null
    /**
     * The listing task started last; openFolder cancels it before starting the next, so only the
     * newest result is wanted.
     */
    var scanTask: AsyncTask<*, *, *>? = null
    /**
     * Set by openFolder as soon as a listing starts, not when it finishes; a rescan or a pin
     * change reopens it instead of the root.
     */
    @JvmField
    var currentFolder: FolderItem? = null
    // Music folders (with their media-store ids as parentId) and their paths
    val folderItems = ArrayList<FolderItem>()
    /**
     * Rebuilt on every folder scan and handed to each listing as its scan paths.
     */
    val visiblePaths = ArrayList<String>()
    // Songs of the current folder
    val songs = ArrayList<MusicItem>()
    // Pinned folders, listed at the root
    val pinnedFolders = ArrayList<FolderItem>()
    var hasPendingPath = false
    var pendingPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingPath = arguments?.getString("FOLDER_PATH")
        // An empty string counts the same as a missing argument.
        hasPendingPath = !pendingPath.isNullOrEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.query_folder_fragment, container, false)

    override fun setupViews() {
        // requireView throws while there is no view yet, so this only works after onCreateView has
        // returned.
        ButterKnife.bind(this, requireView())
        pinFolderDatabase = PinFolderDatabase(PinFolderHelperDatabase(requireContext()))
        blockDatabase = BlockFolderDatabase(BlockFolderHelperDatabase(requireContext()))
        quickFolderAdapter = QuickFolderRcvAdapter(context, this)
        rvQuickFolder.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvQuickFolder.adapter = quickFolderAdapter
        queryFolderAdapter = QueryFolderRcvAdapter(context, this)
        // Keeps the empty text in step with the list: a full reload or a removed row, such as a
        // blocked folder, can leave it empty.
        queryFolderAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = updateEmptyView()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
        })
        rvFolder.layoutManager = LinearLayoutManager(context)
        rvFolder.adapter = queryFolderAdapter
        // The first scan; its result arrives in onFoldersScanned, which then opens the root
        // because currentFolder is still null.
        ScanningFolderAsync(requireContext(), false, this).execute()
    }

    private fun updateEmptyView() {
        emptyView.visibility = if (queryFolderAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /** The first scan opens the root (first segment of the storage path); a rescan reopens the current folder. */
    override fun onFoldersScanned(folderItems: ArrayList<FolderItem>) {
        // The scan can finish after the view is gone; then none of the state or views is touched.
        if (view == null) return
        this.folderItems.clear()
        this.folderItems.addAll(folderItems)
        visiblePaths.clear()
        // The paths keep the same order as folderItems.
        folderItems.mapTo(visiblePaths) { it.folderPath }
        readPinnedFolders()
        val folder = currentFolder
        if (folder != null) {
            openFolder(folder)
            return
        }
        // For a storage path such as "/storage/emulated/0", split gives "", "storage", "emulated"
        // and "0", so the root becomes "/storage/". first throws if the path has no non-empty
        // segment.
        val rootName = Environment.getExternalStorageDirectory().absolutePath.split("/").first { it.isNotEmpty() }
        val root = FolderItem(rootName, 0, "/$rootName/", 0)
        // The breadcrumb starts over with the root alone.
        quickFolderAdapter.setNewList(mutableListOf(root))
        openFolder(root)
    }

    private fun readPinnedFolders() {
        pinnedFolders.clear()
        // Reads every row of PIN_FOLDER. use closes the cursor even when getColumnIndexOrThrow
        // throws on a missing column.
        pinFolderDatabase.helper.readableDatabase.query("PIN_FOLDER", null, null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                pinnedFolders.add(FolderItem(c.getString(c.getColumnIndexOrThrow("FOLDER_NAME")), 0,
                        c.getString(c.getColumnIndexOrThrow("FOLDER_PATH")), c.getInt(c.getColumnIndexOrThrow("FOLDER_ID"))))
            }
        }
        // The helper is closed after each read; the next readableDatabase call opens it again.
        pinFolderDatabase.helper.close()
    }

    /** Lists the folder; a scan still running for another folder is cancelled so its result never shows. */
    fun openFolder(folder: FolderItem) {
        currentFolder = folder
        // cancel(true) may also interrupt the running task's thread; it does nothing when no task
        // was started or the last one already finished.
        scanTask?.cancel(true)
        val task = ScanningMusicDirectoryAsyncLoader(context, this)
        task.rootPath = folder.folderPath
        // Every listing gets the current scan's paths and an empty second list.
        task.setScanPaths(visiblePaths, ArrayList())
        scanTask = task
        task.execute()
    }

    /** Going back to a breadcrumb entry drops the entries after it; the root hides the more buttons. */
    fun onQuickFolderClicked(position: Int, item: FolderItem) {
        val folders = quickFolderAdapter.folders
        // With breadcrumb [root, A, B], a click on A (position 1) clears subList(2, 3), leaving
        // [root, A]. A click on the last entry clears an empty range.
        folders.subList(position + 1, folders.size).clear()
        quickFolderAdapter.notifyDataSetChanged()
        // Position 0 is the root.
        queryFolderAdapter.showMoreButtons = position > 0
        openFolder(item)
    }

    fun onSongItemClick(item: MusicItem) {
        // A copy of songs is handed over, so a later reload of songs does not change the list
        // given to the service. indexOf gives -1 when the item is not in songs.
        musicService?.playFromList(requireActivity(), ArrayList(songs), songs.indexOf(item))
    }

    fun onSongMenuItemClick(item: MusicItem, menuItem: MenuItem): Boolean =
        PopupMoreMusicItem(requireContext(), musicService, this).onMenuItemSelected(item, arrayListOf(item), menuItem)

    fun onFolderMenuItemClick(item: FolderItem, position: Int, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_pin -> {
                // The same menu entry toggles the pin.
                if (pinFolderDatabase.isPinned(item)) pinFolderDatabase.unpinFolder(item) else pinFolderDatabase.pinFolder(item)
                readPinnedFolders()
                // The pins are reread and the current folder is listed again so the change shows
                // at once.
                currentFolder?.let { openFolder(it) }
            }
            R.id.menu_block -> {
                blockDatabase?.blockFolder(item)
                // Only the row goes; the folder stays in folderItems and visiblePaths until the
                // next scan.
                queryFolderAdapter.removeItem(position)
            }
        }
        // Every menu id counts as handled, unknown ones too.
        return true
    }

    // A rename or delete from the song menu posts RefreshDataEvent, which rescans the folder.
    override fun onSongRenamed(musicItem: MusicItem?) {}

    override fun onSongDeleted(musicItem: MusicItem?) {}

    /**
     * Sticky, so an event posted before this subscriber registers is still delivered once it does.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRefreshData(event: RefreshDataEvent) {
        // A full folder scan; since currentFolder is set by then, onFoldersScanned reopens it
        // rather than the root.
        if (view != null) ScanningFolderAsync(requireContext(), false, this).execute()
    }

    /**
     * Nothing to do on connect; musicService is read only when a song is clicked.
     */
    override fun onMusicServiceConnected() {}

    override fun onMusicServiceDisconnected() {}
}
