/*
 * Shows an options sheet for one video and turns each tapped option into a single action: remove
 * from playlist, delete, share, show details or add to favorites. `inPlaylist` picks the mode: the
 * primary button either removes the video from the favorites table or deletes the file, and the
 * add button shows only outside a playlist. The sheet binds to `VideoPlayerService` in
 * `onCreateView` and fills its views twice. The first fill happens before the service is known.
 * The second happens in `onServiceConnected`, and only then can the delete button be hidden for
 * the video that is currently playing. Every action ends by dismissing the sheet.
 */
package com.lanbefen.musicvideoplayer.view.bottomsheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseBottomSheetDialog
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.ChangeStatusPlayVideoEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteVideoCallback
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.FileProvider

import de.hdodenhof.circleimageview.CircleImageView

import es.dmoral.toasty.Toasty

import java.io.File

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BottomSheetMoreVideo(
    private val videoItem: VideoItem,
    private val inPlaylist: Boolean,
    private val deleteListener: OnDeleteVideoCallback
) : BaseBottomSheetDialog() {

    /**
     * Created in `setupViews` before any click listener is attached, so every handler that uses
     * the DAO finds it initialized.
     */
    lateinit var favoriteVideoSqLiteHelper: FavoriteVideoSqLiteHelperDatabase
    lateinit var favoriteVideoDao: FavoriteVideoDatabase
    /**
     * Set by the connection callbacks and passed to `unbindVideoService` in `onDestroy`, so that
     * the unbind step knows whether the connection completed.
     */
    private var isServiceBound = false
    private var playerService: VideoPlayerService? = null

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Binding is asynchronous. The service arrives later in `onServiceConnected`, which reruns
        // `setupViews`.
        bindVideoService(serviceConnection)
        return inflater.inflate(R.layout.bts_video_option, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindVideoService(serviceConnection, isServiceBound)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        favoriteVideoSqLiteHelper = FavoriteVideoSqLiteHelperDatabase(requireContext())
        favoriteVideoDao = FavoriteVideoDatabase(favoriteVideoSqLiteHelper)
        val view = requireView()
        context?.let {
            GlideApp.with(requireContext()).load(Uri.fromFile(File(videoItem.path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view.findViewById<ShapeableImageView>(R.id.imgThumb))
        }
        view.findViewById<TextView>(R.id.tvTitle).text = videoItem.title
        view.findViewById<TextView>(R.id.tvSize).text = videoItem.size.toString()
        view.findViewById<TextView>(R.id.tvDuration).text = AppUtils.formatTime(videoItem.duration)
        // Overwrites the plain number set two lines above with the value plus an " MB" suffix, for
        // example 12 becomes "12 MB".
        view.findViewById<TextView>(R.id.tvSize).text = "${videoItem.size} MB"

        if (inPlaylist) {
            view.findViewById<Button>(R.id.btnDelete).text =
                getString(R.string.txt_remove_from_playlist)
            view.findViewById<Button>(R.id.btnAddSongToPlaylist).visibility = View.GONE
            view.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                onRemoveFromPlaylistClick(it)
            }

        } else {
            view.findViewById<Button>(R.id.btnAddSongToPlaylist).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.btnDelete).text = getString(R.string.txt_delete)
            view.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                onDeleteClick(it)
            }
        }

        // On the first pass `playerService` is still null, so this is false and the delete button
        // stays visible. After the service connects, a matching `videoId` makes it true.
        val currentVideoPlaying = playerService?.getCurrentVideo()?.let { it.videoId == videoItem.videoId } ?: false
        // The delete button is hidden only in delete mode. In playlist mode the same button
        // removes an entry, so it stays even for the playing video.
        if (currentVideoPlaying && !inPlaylist) {
            view.findViewById<Button>(R.id.btnDelete).visibility = View.GONE
        }

        view.findViewById<Button>(R.id.btnShare).setOnClickListener {
            onShareClick(it)
        }

        view.findViewById<Button>(R.id.btnDetail).setOnClickListener {
            onDetailClick(it)
        }

        view.findViewById<Button>(R.id.btnAddSongToPlaylist).setOnClickListener {
            onAddToFavoriteClick(it)
        }
    }

    /**
     * Removes the row from the favorites table first, then tells the caller so it can update its
     * list, then closes the sheet.
     */
    private fun onRemoveFromPlaylistClick(view: View) {
        favoriteVideoDao.deleteFavoriteVideo(videoItem)
        deleteListener.onVideoRemoved(videoItem)
        dismiss()
    }

    private fun onDeleteClick(view: View) {
        // From API 30 up, the caller performs the deletion through `onRequestDelete`. Below that,
        // this sheet asks for confirmation itself and calls `AppUtils.deleteVideo`.
        if (Build.VERSION.SDK_INT >= 30) {
            deleteListener.onRequestDelete(videoItem)
        } else {
            val context = context
            if (context != null) {
                val video = videoItem

                // The confirmation dialog is built on the captured context rather than on the
                // sheet's view, so it is shown even though the sheet is dismissed at the end of
                // this method.
                val dialogDelete = Dialog(context)
                dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialogDelete.setContentView(R.layout.dialog_ask_delete_music)
                val window: Window = dialogDelete.window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, // Chiều rộng
                    ViewGroup.LayoutParams.WRAP_CONTENT // Chiều cao
                )

                val btnCancel: Button = dialogDelete.findViewById(R.id.btnCancel)
                val btnOk: Button = dialogDelete.findViewById(R.id.btnOk)

                btnOk.setOnClickListener {
                    onConfirmDeleteClick(context, video, dialogDelete, it)
                }

                btnCancel.setOnClickListener {
                    onCancelDeleteClick(dialogDelete, it)
                }

                dialogDelete.show()
            }
        }
        // Runs on both branches, so the sheet closes whether the deletion was handed off or a
        // confirmation dialog was opened.
        dismiss()
    }

    private fun onConfirmDeleteClick(
        context: Context,
        video: VideoItem,
        dialogDelete: Dialog,
        view: View
    ) {
        AppUtils.deleteVideo(context, video)
        dialogDelete.dismiss()
    }

    private fun onCancelDeleteClick(dialogDelete: Dialog, view: View) {
        dialogDelete.dismiss()
    }

    private fun onShareClick(view: View) {
        val provider = FileProvider()
        // `TextUtils.isEmpty` is true for both null and "", so an empty path shows the "file not
        // found" toast. The `let` only narrows the nullable path for the call.
        if (!TextUtils.isEmpty(videoItem.path)) videoItem.path?.let {
            provider.shareFile(
                requireContext(),
                it
            )
        } else showToast(getString(R.string.txt_file_not_found))
        dismiss()
    }

    private fun onDetailClick(view: View) {
        // The detail dialog is built on the activity, not the sheet, because the sheet is
        // dismissed right after `show()`.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_infomation_video)
        val window: Window = dialog.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER
        window.attributes = wlp
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tvTitleVideo: TextView = dialog.findViewById(R.id.txtVideoTitle)
        val tvThumb: TextView = dialog.findViewById(R.id.txtVideoAuthor)
        val tvDuration: TextView = dialog.findViewById(R.id.txtVideoDuration)
        val tvSize: TextView = dialog.findViewById(R.id.txtSize)
        val tvLocation: TextView = dialog.findViewById(R.id.txtFileslocation)
        val imgThumb: CircleImageView = dialog.findViewById(R.id.imgVideoThumb)
        val btnClose: Button = dialog.findViewById(R.id.btnOkInfor)
        GlideApp.with(requireActivity()).load(Uri.fromFile(File(videoItem.path)))
            .placeholder(R.drawable.thumb_holder_video).into(imgThumb)
        tvTitleVideo.text = videoItem.title
        tvThumb.text = videoItem.thumbnail
        tvSize.text = videoItem.size.toString()
        tvDuration.text = AppUtils.formatTime(videoItem.duration)
        // As in `setupViews`, this replaces the bare size with the suffixed form, for example 12
        // becomes "12 MB".
        tvSize.text = "${videoItem.size} MB"
        tvLocation.text = videoItem.path

        btnClose.setOnClickListener {
            onCloseDialogClick(dialog, it)
        }

        dialog.show()
        dismiss()
    }

    private fun onCloseDialogClick(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun onAddToFavoriteClick(view: View) {

        // The insert returns the new row id. A result of -1 means no row was added, and the code
        // reports that as "already in favorites".
        if (favoriteVideoDao.insertFavoriteVideo(videoItem).toInt() != -1) {
            Toasty.success(requireContext(), getString(R.string.txt_success).toString(), Toast.LENGTH_SHORT).show()
        } else {
            showToast(getString(R.string.txt_video_has_added_favorite))
        }

        dismiss()
    }

    /**
     * Once registered with EventBus, any change in play status closes the sheet on the main
     * thread. Because the subscription is sticky, an event posted earlier may also be delivered at
     * registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStatusPlayingChange(event: ChangeStatusPlayVideoEvent) {
        dismiss()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the bound service hands back a `VideoServiceBinder`.
            val binder = service as VideoPlayerService.VideoServiceBinder
            playerService = binder.service
            isServiceBound = true
            // This second pass re-checks whether this video is the one playing.
            setupViews()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceBound = false
        }

    }
}
