/*
 * Lists the device's video folders in a vertical RecyclerView. setupViews builds the loader and
 * the list, then starts a scan on a new thread. The loader reports the result through
 * onVideoFoldersLoaded, which moves it to the UI thread. There it is copied into folderItems, the
 * empty view is shown or hidden, and the adapter is given the list. Delete and refresh events each
 * start a new scan. Tapping a folder opens ActivityListPreview with that folder.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.folder

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.FolderVideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.eventbus.DeleteVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataFolderVideoEvent
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.VideoFolderScanningCallback
import com.lanbefen.musicvideoplayer.loaderasync.FolderVideoAsyncLoader
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview

class FolderVideoFragment : BaseFragment(), VideoFolderScanningCallback, FolderVideoRcvAdapter.OnVideoDirectoryClickListener {
    /**
     * This stays null until setupViews runs. A scan started before that does nothing, because of
     * the safe call.
     */
    var loader: FolderVideoAsyncLoader? = null
    lateinit var videoDirectoryAdapter: FolderVideoRcvAdapter
    /**
     * This holds only the most recently started thread, and each startLoading overwrites it.
     */
    var loadingThread: Thread? = null
    var folderItems: ArrayList<FolderItem> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.folder_video_fragment, container, false)
    }

    private fun updateFolderList(data: ArrayList<FolderItem>) {
        // The list is refilled in place rather than replaced, so the adapter always receives the
        // same list object.
        folderItems.clear()
        folderItems.addAll(data)
        requireView().findViewById<View>(R.id.emptyView).visibility = if (folderItems.isEmpty()) View.VISIBLE else View.GONE
        videoDirectoryAdapter.setData(folderItems)
    }

    override fun setupViews() {
        // This fragment is passed as the callback, so scan results arrive in onVideoFoldersLoaded.
        loader = FolderVideoAsyncLoader(requireContext(), true, this)
        videoDirectoryAdapter = FolderVideoRcvAdapter(context, this)
        requireView().findViewById<RecyclerView>(R.id.rvFolderDirectory).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvFolderDirectory).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvFolderDirectory).adapter = videoDirectoryAdapter
        // The scan starts only after the adapter exists, because updateFolderList writes into it.
        startLoading()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun startLoading() {
        // The scan runs off the main thread, and its return value is ignored. Results reach the
        // fragment only through the callback.
        loadingThread = Thread {
            loader?.loadInBackground()
        }
        loadingThread?.start()
    }

    override fun onDirectoryClick(file: FolderItem) {
        // The folder goes under the key "DATA_FOLDER_VIDEO", which the preview activity must read
        // with the same key.
        startActivity(
            Intent(activity, ActivityListPreview::class.java).putExtra(
                "DATA_FOLDER_VIDEO",
                file
            )
        )
    }

    /**
     * Called from the loading thread. If the fragment is detached (activity is null) or its view is
     * gone, the result is dropped; a new view loads again in setupViews.
     */
    override fun onVideoFoldersLoaded(folders: ArrayList<FolderItem>) {
        activity?.runOnUiThread { if (view != null) updateFolderList(folders) }
    }

    @org.greenrobot.eventbus.Subscribe(
        sticky = true,
        threadMode = org.greenrobot.eventbus.ThreadMode.MAIN
    )
    /**
     * Because the event is sticky, a deletion posted before this subscriber registered still
     * triggers a new scan once it does.
     */
    fun deleteVideo(event: DeleteVideoEvent) {
        startLoading()
    }

    @org.greenrobot.eventbus.Subscribe(
        sticky = true,
        threadMode = org.greenrobot.eventbus.ThreadMode.MAIN
    )
    /**
     * A refresh request is handled the same way as a deletion: the whole folder list is scanned
     * again.
     */
    fun refreshBlockVideo(event: RefreshDataFolderVideoEvent) {
        startLoading()
    }
}
