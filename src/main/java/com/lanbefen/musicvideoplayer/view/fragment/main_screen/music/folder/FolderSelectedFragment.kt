/*
 * Lists the music folders found by a background scan and lets the user sort them, open one, or
 * open the hidden-folder screen. setupViews wires the RecyclerView and adapter, then starts
 * ScanningFolderAsync, which reports back through onFoldersScanned. That callback copies the
 * result into folderItems, sorts it by the key and order saved in preferences, and hands it to the
 * adapter. The sort popup writes its choices to the same two preference keys and resorts
 * folderItems in place, so the scan callback and the menu share both the list and the stored
 * settings. A RefreshDataEvent from EventBus starts a new scan.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.FolderAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.FolderOnClickListenerCallback
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.view.activity.hiden_folder.ActivityHideFolder
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader.ScanningFolderAsync
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader.ScanningFolderCallback

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FolderSelectedFragment : BaseFragment(), ScanningFolderCallback, FolderOnClickListenerCallback {
    /**
     * Created in setupViews before the scan starts, because onFoldersScanned and the sort menu
     * both call it and a lateinit read before assignment throws.
     */
    private lateinit var folderAdapter: FolderAdapter

    /**
     * Built on the first tap of the sort button and kept until the view is destroyed, so its check
     * marks carry the current key and order between taps.
     */
    private var sortMenu: PopupMenu? = null

    /**
     * The list the adapter is fed from; scan results replace its contents and every sort reorders
     * it in place.
     */
    private var folderItems = ArrayList<FolderItem>()

    override fun setupViews() {
        folderAdapter = FolderAdapter(context, this@FolderSelectedFragment)
        requireView().findViewById<RecyclerView>(R.id.rv_folder).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_folder).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_folder).adapter = folderAdapter
        // Started only after the adapter is attached, since the scan callback writes straight to
        // folderAdapter.
        startFolderScan()

        requireView().findViewById<ImageButton>(R.id.btnHideFolder).setOnClickListener {
            val intent = Intent(requireContext() , ActivityHideFolder::class.java)
            intent.putExtra("DATA_FOLDER_TYPE", 1)
            startActivity(intent)
            // Swaps the default transition for zoom animations; it has to follow startActivity to
            // affect that launch.
            requireActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
        }

        requireView().findViewById<ImageButton>(R.id.btnSortFolder).setOnClickListener {
            // If the menu is not initialized yet, initialize it
            if (sortMenu == null) {
                sortMenu = PopupMenu(requireContext(), this.requireView().findViewById<ImageButton>(R.id.btnSortFolder))
                sortMenu?.let { popupMenu ->
                    popupMenu.menuInflater.inflate(R.menu.popup_sort_folder, popupMenu.menu)
                }
                // Set the selected sort option based on preferences
                val sortBy = preferenceUtils.getIntOrDefault("FOLDER_SORT_BY", R.id.sort_name)
                val orderBy = preferenceUtils.getIntOrDefault("FOLDER_ORDER_BY", R.id.sort_acc)
                // With nothing saved, name and ascending are checked, the same defaults
                // onFoldersScanned falls back to.
                sortMenu?.menu?.findItem(sortBy)?.isChecked = true
                sortMenu?.menu?.findItem(orderBy)?.isChecked = true
                sortMenu?.setOnMenuItemClickListener { onSortMenuItemClick(it) }
            }
            sortMenu?.show()
        }

    }

    /**
     * Checks the tapped item, saves it, then resorts using the other group's current check mark:
     * picking a key reads whether ascending is checked, and picking an order reads which key is
     * checked. For example, with count checked, tapping descending saves sort_dsc and puts a
     * folder of 10 files above one of 3. Unrecognised items return true without refreshing the
     * list.
     */
    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        item.isChecked = true
        when (item.itemId) {
            R.id.sort_name -> {
                preferenceUtils.putInt("FOLDER_SORT_BY",  R.id.sort_name)
                // Order comes from the menu's own check state, not from preferences; anything
                // other than ascending uses the descending comparator.
                if (sortMenu?.menu?.findItem(R.id.sort_acc)?.isChecked!!) {
                    folderItems.sortWith(Comparator(::compareNameAscendingAlt))
                } else {
                    folderItems.sortWith(Comparator(::compareNameDescendingFallback))
                }
            }

            R.id.sort_count -> {
                preferenceUtils.putInt("FOLDER_SORT_BY",  R.id.sort_count)
                if (sortMenu?.menu?.findItem(R.id.sort_acc)?.isChecked!!) {
                    folderItems.sortWith(Comparator(::compareCountAscendingFallback))
                } else {
                    folderItems.sortWith(Comparator(::compareCountDescendingAlt))
                }
            }

            R.id.sort_acc -> {
                preferenceUtils.putInt("FOLDER_ORDER_BY", R.id.sort_acc)
                // If neither key is checked, the order is saved but the list keeps its current
                // arrangement.
                if (sortMenu?.menu?.findItem(R.id.sort_name)?.isChecked!!) {
                    folderItems.sortWith(Comparator(::compareNameAscending))
                } else if (sortMenu?.menu?.findItem(R.id.sort_count)?.isChecked!!) {
                    folderItems.sortWith(Comparator(::compareCountAscendingAlt))
                }
            }

            R.id.sort_dsc -> {
                preferenceUtils.putInt("FOLDER_ORDER_BY", R.id.sort_dsc)
                if (sortMenu?.menu?.findItem(R.id.sort_name)?.isChecked!!) {
                    folderItems.sortWith(Comparator(::compareNameDescendingAlt))
                } else if (sortMenu?.menu?.findItem(R.id.sort_count)?.isChecked!!) {
                    folderItems.sortWith(Comparator(::compareCountDescendingFallback))
                }
            }

            else -> return true
        }
        // Reached only after one of the four known items, so the adapter always gets the freshly
        // sorted list.
        folderAdapter.updateItems(folderItems, null)
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The popup is anchored to this view's sort button; the next view builds its own.
        sortMenu = null
    }

    @SuppressLint("SetTextI18n")
    override fun onFoldersScanned(folderItemData: ArrayList<FolderItem>) {
        // A scan that ends with no view is dropped; the next view scans again in setupViews.
        if (view == null) return
        // Clearing before adding means repeated scans replace the folders instead of duplicating
        // them.
        folderItems.clear()
        folderItems.addAll(folderItemData)
        val sortBy = preferenceUtils.getIntOrDefault("FOLDER_SORT_BY", R.id.sort_name)
        val orderBy = preferenceUtils.getIntOrDefault("FOLDER_ORDER_BY", R.id.sort_acc)
        // Example: saved sort_count with sort_dsc runs compareCountDescending, so 10 files sorts
        // above 3.
        when (orderBy) {
            R.id.sort_acc -> {
                if (sortBy == R.id.sort_name) {
                    folderItems.sortWith(Comparator(::compareNameAscending))
                } else if (sortBy == R.id.sort_count) {
                    folderItems.sortWith(Comparator(::compareCountAscending))
                }
                folderAdapter.updateItems(folderItems, null)
            }

            R.id.sort_dsc -> {
                if (sortBy == R.id.sort_name) {
                    folderItems.sortWith(Comparator(::compareNameDescending))
                } else if (sortBy == R.id.sort_count) {
                    folderItems.sortWith(Comparator(::compareCountDescending))
                }
                folderAdapter.updateItems(folderItems, null)
            }

            else -> {
            }
        }
        // Counts every scanned folder, e.g. 12 folders gives "12 " followed by the label string.
        requireView().findViewById<TextView>(R.id.tvCountFolder).text = folderItems.size.toString() + " " + getString(R.string.txt_title_folders)
        // Jumps back to the first row, since the order at the top may have changed with the new
        // list.
        requireView().findViewById<RecyclerView>(R.id.rv_folder).scrollToPosition(0)
    }

    override fun clearViewCache() {

    }

    /**
     * attachToRoot is false because the fragment system adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.folder_select_fragment, container, false)

    /**
     * Passed to unbindMusicService in onDestroy; on connection it only casts the binder to the
     * service's binder type.
     */
    private val musicServiceConnection: ServiceConnection = object :
        ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MusicPlayerService.MusicServiceBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Sticky, so the latest RefreshDataEvent posted before subscription is still delivered once
     * the fragment subscribes; delivery on the main thread lets it start the scan directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteListSong(event: RefreshDataEvent) {
        startFolderScan()
    }

    var songDeleted = false

    /**
     * Also sticky and on the main thread; each DeleteSongEvent sets songDeleted to true.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteSong(event: DeleteSongEvent) {
        songDeleted = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tied to the fragment's lifetime rather than the view's, so it runs once even when the
        // view is rebuilt several times.
        unbindMusicService(
            musicServiceConnection
        )
    }

    override fun onSongClick(musicItem: MusicItem, position: Int) {

    }

    fun startFolderScan() {
        // Does nothing while the fragment has no context; results come back through
        // onFoldersScanned.
        context?.let { ScanningFolderAsync(it, false, this@FolderSelectedFragment).execute() }
    }

    override fun onFolderClick(folderItem: FolderItem, position: Int) {
        // The chosen FolderItem travels to the preview screen under the key "data_folder".
        val intent = Intent(context, ActivityListPreview::class.java)
        intent.putExtra("data_folder", folderItem)
        startActivity(intent)
    }

    /**
     * Comparator functions wrapped by Comparator(...) in the sorts above. Name comparisons ignore
     * case, so "audio" sorts before "Music" ascending; both folder names must be non-null or the
     * !! throws. Descending versions swap which item is the receiver instead of negating the
     * result. Functions with the same key and direction give the same result.
     */
    companion object {

        private fun compareNameAscending(x: FolderItem, y: FolderItem): Int {
            // Compares x's name to y's, so a negative result places x first.
            return y.folderName?.let { x.folderName?.compareTo(it, true) }!!
        }

        private fun compareNameAscendingAlt(o1: FolderItem, o2: FolderItem): Int {
            return o2.folderName?.let { o1.folderName?.compareTo(it, true) }!!
        }

        private fun compareNameDescending(x: FolderItem, y: FolderItem): Int {
            // Receivers swapped: y is compared to x, reversing the name order.
            return x.folderName?.let { y.folderName?.compareTo(it, true) }!!
        }

        private fun compareNameDescendingAlt(o1: FolderItem, o2: FolderItem): Int {
            return o1.folderName?.let { o2.folderName?.compareTo(it, true) }!!
        }

        private fun compareNameDescendingFallback(x: FolderItem, y: FolderItem): Int {
            return x.folderName?.let { y.folderName?.compareTo(it, true) }!!
        }

        private fun compareCountAscending(x: FolderItem, y: FolderItem): Int {
            // Plain numeric comparison of file counts, e.g. 3 against 10 gives a negative result
            // and 3 comes first.
            return x.fileCount.compareTo(y.fileCount)
        }

        private fun compareCountAscendingAlt(o1: FolderItem, o2: FolderItem): Int {
            return o1.fileCount.compareTo(o2.fileCount)
        }

        private fun compareCountAscendingFallback(x: FolderItem, y: FolderItem): Int {
            return x.fileCount.compareTo(y.fileCount)
        }

        private fun compareCountDescending(x: FolderItem, y: FolderItem): Int {
            // Swapped operands put the folder with more files first.
            return y.fileCount.compareTo(x.fileCount)
        }

        private fun compareCountDescendingAlt(o1: FolderItem, o2: FolderItem): Int {
            return o2.fileCount.compareTo(o1.fileCount)
        }

        private fun compareCountDescendingFallback(x: FolderItem, y: FolderItem): Int {
            return y.fileCount.compareTo(x.fileCount)
        }
    }
}
