/*
 * Shows a bottom sheet of actions for one VideoItem while it plays. Creating the view binds to
 * VideoPlayerService and fills the header: thumbnail, title, size, duration and the stored loop
 * mode. bindVideoInfo runs in onViewCreated and again when the service connects, so the header and
 * click listeners are set twice and the later set replaces the earlier one. The buttons finish the
 * activity, open a loop-mode dialog, open a sleep-timer dialog, share the file or show a details
 * dialog. The service is unbound in onDestroy, and a ChangeStatusPlayVideoEvent closes the sheet.
 */
package com.lanbefen.musicvideoplayer.view.bottomsheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.imageview.ShapeableImageView
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseBottomSheetDialog
import com.lanbefen.musicvideoplayer.eventbus.ChangeStatusPlayVideoEvent
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.view.dialog.timer.DialogTimePickerListener
import com.lanbefen.musicvideoplayer.widget.TimePickerView
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("DEPRECATION")
class BottomSheetVideoPlayerOption(private val videoItem: VideoItem) :
    BaseBottomSheetDialog() {
    /**
     * True only between onServiceConnected and onServiceDisconnected; passed to unbindVideoService
     * so it can tell whether a connection was made.
     */
    private var serviceBound = false;
    /**
     * Null until the service connects; the sleep-timer button checks it before use.
     */
    private var playerService: VideoPlayerService? = null
    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Binding starts before the layout is inflated; the view is filled once in onViewCreated
        // and filled again when the connection arrives.
        bindVideoService(serviceConnection)
        return inflater.inflate(R.layout.bts_more_video_play, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds with the same connection object passed to bindVideoService, along with whether
        // it ever connected.
        unbindVideoService(serviceConnection, serviceBound)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindVideoInfo()
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Casts the binder to the service's own binder type; a binder of any other type makes
            // this cast throw.
            val myBinder = service as VideoPlayerService.VideoServiceBinder
            playerService = myBinder.service
            serviceBound = true
            // Re-runs the view binding now that playerService is set.
            bindVideoInfo()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false
        }
    }

    /**
     * Sticky, so once this sheet is registered, the last posted ChangeStatusPlayVideoEvent is
     * delivered right away and closes the sheet, as later ones do.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onStatusPlayingChange(event: ChangeStatusPlayVideoEvent) {
        dismiss()
    }

    /**
     * Every field is set from videoItem and the loop-mode preference, and each button gets a fresh
     * listener, so calling this again gives the same result.
     */
    @SuppressLint("SetTextI18n")
    private fun bindVideoInfo() {
        // Only the thumbnail load checks for an attached context; the lines below call requireView
        // directly.
        if (context != null) {
            GlideApp.with(requireContext()).load(Uri.fromFile(File(videoItem.path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(requireView().findViewById<ShapeableImageView>(R.id.imgThumb))
        }
        requireView().findViewById<TextView>(R.id.tvTitle).text = videoItem.title
        requireView().findViewById<TextView>(R.id.tvSize).text =
            videoItem.size.toString()
        requireView().findViewById<TextView>(R.id.tvDuration).text =
            AppUtils.formatTime(videoItem.duration)
        // Overwrites the size text set above with a unit suffix: a size of 12 shows as "12 MB".
        requireView().findViewById<TextView>(R.id.tvSize).text = videoItem.size.toString() + " MB"
        // Loop mode values: 0 = off, 999 = loop all, 1 = loop one
        when (pref.getInt("const.LOOP_MODE_VIDEO_OFFLINE")) {
            // A stored value other than 0, 999 or 1 matches no branch and leaves tvStatusLoop as
            // the layout set it.
            0 -> {
                requireView().findViewById<TextView>(R.id.tvStatusLoop).text =
                    getString(R.string.txt_off)
            }
            999 -> {
                requireView().findViewById<TextView>(R.id.tvStatusLoop).text =
                    getString(R.string.txt_loop_all)
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvStatusLoop).text =
                    getString(R.string.txt_loop_one)
            }
        }
        requireView().findViewById<TextView>(R.id.btnHidePlayer).setOnClickListener {
            requireActivity().finish()
        }
        requireView().findViewById<TextView>(R.id.btnPlayMode).setOnClickListener {
            // Closes the sheet first; the loop dialog is built on the activity, so it appears on
            // its own after the sheet goes away.
            dismiss()
            val dialog = Dialog(requireActivity())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_loop_mode)
            val window: Window? = dialog.window
            val wlp: WindowManager.LayoutParams = window!!.attributes
            wlp.gravity = Gravity.CENTER
            window.attributes = wlp
            dialog.setCancelable(true)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

            dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // These ids must exist in dialog_loop_mode, or findViewById returns null and the cast
            // throws.
            val groupLoop = dialog.findViewById<View>(R.id.rb) as RadioGroup
            val loop_off = dialog.findViewById<View>(R.id.rb_off_loop) as RadioButton
            val loop_one = dialog.findViewById<View>(R.id.rb_one_loop) as RadioButton
            val loop_all = dialog.findViewById<View>(R.id.rb_all_loop) as RadioButton


            // A missing key reads as 0, so the "off" button is checked. The check happens before
            // the listener is attached, so preselecting writes nothing and does not close the
            // dialog.
            when (pref.getIntOrDefault("const.LOOP_MODE_VIDEO_OFFLINE", 0)
            ) {
                0 -> {
                    groupLoop.check(R.id.rb_off_loop)
                }
                999 -> {
                    groupLoop.check(R.id.rb_all_loop)
                }
                1 -> {
                    groupLoop.check(R.id.rb_one_loop)
                }
            }
            // Picking an option stores 0, 999 or 1 and closes the dialog at once; the sheet's
            // status text is not updated, because the sheet is already dismissed.
            groupLoop.setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_off_loop -> {
                        pref.putInt(
                            "const.LOOP_MODE_VIDEO_OFFLINE",
                            0
                        )
                    }
                    R.id.rb_all_loop -> {
                        pref.putInt(
                            "const.LOOP_MODE_VIDEO_OFFLINE",
                            999
                        )
                    }
                    R.id.rb_one_loop -> {
                        pref.putInt(
                            "const.LOOP_MODE_VIDEO_OFFLINE",
                            1
                        )
                    }
                }
                dialog.dismiss()
            }
            dialog.show()
        }
        requireView().findViewById<TextView>(R.id.btnSleepTimer).setOnClickListener {
            dismiss()
            // The timer dialog opens only if the service is connected, running in the foreground
            // and holding a player; otherwise the click just closes the sheet.
            if (playerService != null && playerService!!.isForeground && playerService!!.player != null) {
                // Captured once and used both for the dialog and for DialogTimePickerListener.
                val context: Context = requireContext()
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_pick_timer)
                val window = dialog.window
                val wlp = window!!.attributes
                wlp.gravity = Gravity.CENTER
                // Back press and outside taps do not close this dialog; the dialog itself is
                // handed to DialogTimePickerListener.
                dialog.setCancelable(false)
                window.attributes = wlp
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.window!!.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                val tp_timer = dialog.findViewById<TimePickerView>(R.id.timePicker)
                tp_timer.setTimePickerListener(DialogTimePickerListener(1, context, dialog))
                dialog.show()
            }
        }
        requireView().findViewById<TextView>(R.id.btnShare).setOnClickListener {
            val fileProvider = FileProvider()
            // Shares only when the path is non-empty; the let call also skips a null path. Either
            // way the sheet is dismissed afterwards.
            if (!TextUtils.isEmpty(videoItem.path)) {
                videoItem.path?.let { it1 ->
                    fileProvider.shareFile(
                        requireContext(),
                        it1
                    )
                }
            } else {
                showToast(getString(R.string.txt_file_not_found))
            }
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.btnDetail).setOnClickListener {
            // The details dialog belongs to the activity, not to this fragment, so dismissing the
            // sheet at the end leaves the dialog on screen.
            val dialog = Dialog(requireActivity())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_infomation_video)
            val window: Window? = dialog.window
            val wlp: WindowManager.LayoutParams = window!!.attributes
            wlp.gravity = Gravity.CENTER
            window.attributes = wlp
            dialog.setCancelable(true)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            val video_name = dialog.findViewById<View>(R.id.txtVideoTitle) as TextView
            val video_resolution = dialog.findViewById<View>(R.id.txtVideoAuthor) as TextView
            val video_duration = dialog.findViewById<View>(R.id.txtVideoDuration) as TextView
            val video_size = dialog.findViewById<View>(R.id.txtSize) as TextView
            val video_path = dialog.findViewById<View>(R.id.txtFileslocation) as TextView
            val imgVideoThumbnail = dialog.findViewById<View>(R.id.imgVideoThumb) as CircleImageView
            // Shows a placeholder while the thumbnail is decoded from the video file's path.
            GlideApp.with(requireContext()).load(
                Uri.fromFile(File(videoItem.path)))
                .placeholder(R.drawable.thumb_holder_video)
                .into(imgVideoThumbnail)
            video_name.text = videoItem.title
            video_resolution.text = videoItem.thumbnail
            video_size.text = videoItem.size.toString()
            video_duration.text = AppUtils.formatTime(videoItem.duration)
            // As in the header, the plain size is replaced with the "<size> MB" form.
            video_size.text = videoItem.size.toString() + " MB"
            video_path.text = videoItem.path
            val buttonOk = dialog.findViewById<View>(R.id.btnOkInfor) as Button
            buttonOk.setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
            dismiss()
        }
    }
}
