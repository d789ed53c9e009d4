/*
 * Shows a vertical list of nine settings entries and runs an action when one is tapped. setupViews
 * fills the adapter in a fixed order, and onItemClick picks an action by list position, so the two
 * must be edited together. Most entries first show an interstitial ad through AdsInterestialUtils
 * and open their screen only from its onFinished callback. The timer entry checks the music, video
 * and youtube services held by the base fragment at tap time to choose a dialog or a message,
 * while privacy, share and rate start external intents.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.user

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.SettingRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseServiceConnectionFragment
import com.lanbefen.musicvideoplayer.listenercallback.OnSettingClickListenerCallback
import com.lanbefen.musicvideoplayer.models.SettingItem
import com.lanbefen.musicvideoplayer.utils.AdsInterestialUtils
import com.lanbefen.musicvideoplayer.view.activity.equalizer.ActivityEqualizer
import com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.ActivityRingtoneMaker
import com.lanbefen.musicvideoplayer.view.activity.scanmusic.ActivityScanMusic
import com.lanbefen.musicvideoplayer.view.activity.settings.ActivitySettings
import com.lanbefen.musicvideoplayer.view.activity.theme.ActivityCustomThemes
import com.lanbefen.musicvideoplayer.view.dialog.timer.DialogTimePickerListener
import com.lanbefen.musicvideoplayer.widget.TimePickerView
import es.dmoral.toasty.Toasty

/**
 * Passes itself to the adapter as the click callback, so every row tap arrives in onItemClick with
 * the row's index.
 */
class SettingsFragment : BaseServiceConnectionFragment(), OnSettingClickListenerCallback {
    /**
     * Assigned only in setupViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var settingAdapter: SettingRcvAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews must run here rather than in onCreateView, because it calls requireView(),
        // which throws until onCreateView has returned the inflated layout.
        setupViews()
    }

    override fun setupViews() {
        settingAdapter = SettingRcvAdapter(requireContext(), this)

        with(settingAdapter) {
            // The order of these adds fixes the indices that onItemClick matches, 0 for settings
            // through 8 for rate us; inserting an item shifts every later case.
            this.items.apply {
                add(SettingItem(context?.getString(R.string.txt_setting), R.drawable.icon_menu_setting))

                add(SettingItem(context?.getString(R.string.txt_theme), R.drawable.icon_menu_theme))

                add(SettingItem(context?.getString(R.string.txt_ringtone_manager), R.drawable.icon_menu_ringtone))

                add(SettingItem(context?.getString(R.string.txt_scan_media), R.drawable.icon_scan_media))

                add(SettingItem(context?.getString(R.string.txt_timer_stop_music), R.drawable.icon_menu_timmer))

                add(SettingItem(context?.getString(R.string.txt_title_equalizer), R.drawable.icon_menu_equalizer))

                add(SettingItem(context?.getString(R.string.txt_privacy), R.drawable.icon_menu_privacy))

                add(SettingItem(context?.getString(R.string.txt_share), R.drawable.icon_menu_share))

                add(SettingItem(context?.getString(R.string.txt_rate_us), R.drawable.icon_menu_rate))
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvMenu).apply {
            // The list never changes size once set, so the RecyclerView can skip re-measuring
            // itself when items change.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = settingAdapter
        }
    }

    override fun onItemClick(position: Int) {
        // each action for item menu, re-neew when edit more item setting
        when (position) {
            0 -> {
                // The settings screen opens only after the ad helper calls onFinished; the same
                // pattern guards themes, ringtone, scan and equalizer.
                AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                    override fun onFinished() {
                        openSettings()
                    }
                })
            }

            1 -> {
                AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                    override fun onFinished() {
                        openCustomThemes()
                    }
                })
            }

            2 -> {
                AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                    override fun onFinished() {
                        openRingtoneMaker()
                    }
                })

            }

            3 -> {
                AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                    override fun onFinished() {
                        openScanMusic()
                    }
                })
            }

            4 -> {
                // Checks run in order of priority: if a music session is active and the video
                // service is also in the foreground, the music timer wins. A null service makes
                // the safe call give null, which is not true, so it counts as inactive.
                if(musicService?.isSessionActive == true && musicService?.exoPlayer != null){
                    AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                        override fun onFinished() {
                            showMusicTimerDialog()
                        }
                    })
                }else if(videoService?.isForeground == true && videoService?.player != null){
                    AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                        override fun onFinished() {
                            showVideoTimerDialog()
                        }
                    })
                }else if(youtubeService?.isInBackground == true && youtubeService?.youTubePlayerView != null){
                    // A YouTube player in the background gets only an error toast, with no ad and
                    // no dialog.
                    Toasty.error(
                        requireContext(),
                        getString(R.string.txt_un_support_youtube_timer),
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {
                    // Reached when no service meets its condition, including when none is bound;
                    // no ad is shown.
                    showDeleteSuccessToast(getString(R.string.txt_no_media_now_playing))
                }
            }
            5 -> {
                AdsInterestialUtils.getInstance().showAd(requireActivity(), object : AdsInterestialUtils.AdmobListener {
                    override fun onFinished() {
                        openEqualizer()
                    }
                })

            }

            6 -> {
                // Catching every exception covers a device with no app able to open the link,
                // which throws ActivityNotFoundException.
                try {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/"))
                    startActivity(browserIntent)
                } catch (e: java.lang.Exception) {
                    Toasty.error(requireContext(), getString(R.string.txt_error).toString(), Toast.LENGTH_SHORT).show()
                }
            }

            7 -> {
                val subject = getString(R.string.subject_share)

                // The link ends with the runtime package name, so for a package com.example.app
                // the shared text ends with "details?id=com.example.app".
                val content = getString(R.string.content_share) + " https://play.google.com/store/apps/details?id=" + requireContext().packageName
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, content)
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                // The chooser makes the user pick a target app; there is no catch here, unlike the
                // privacy and rate cases.
                requireContext().startActivity(Intent.createChooser(sendIntent, requireContext().getString(R.string.txt_share)))
            }

            8 -> {
                // Tries the store app's market scheme first and falls back to the web page below
                // when no app handles it.
                val uri = Uri.parse("market://details?id=" + requireContext().packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireContext().packageName)))
                }
                // Set once either launch returns, whether or not the user rates; if the fallback
                // launch also throws, this line is not reached.
                preferenceUtils.putBoolean("const.dont_show_rate", true)
            }
        }
    }

    /**
     * Builds a centered, full-width dialog for the music timer; being non-cancelable, back presses
     * and outside taps do not close it.
     */
    private fun showMusicTimerDialog(){
        val dialogPickTimer = Dialog(requireContext())
        dialogPickTimer.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogPickTimer.setContentView(R.layout.dialog_pick_timer)

        // A Dialog builds its window in its constructor, so the non-null assertion holds here.
        val window = dialogPickTimer.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER
        dialogPickTimer.setCancelable(false)
        // The attributes are assigned back to the window so the gravity change takes effect.
        window.attributes = wlp
        dialogPickTimer.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // Width is set after setContentView so the dialog spans the screen instead of wrapping its
        // content.
        dialogPickTimer.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val timePicker = dialogPickTimer.findViewById<TimePickerView>(R.id.timePicker)
        // timer type 0 stops the music player
        timePicker.setTimePickerListener(DialogTimePickerListener(0, requireContext(), dialogPickTimer))
        dialogPickTimer.show()
    }

    /**
     * Matches showMusicTimerDialog line for line except the timer type passed to the listener, so
     * layout changes belong in both.
     */
    private fun showVideoTimerDialog(){
        val dialogPickTimer = Dialog(requireContext())
        dialogPickTimer.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogPickTimer.setContentView(R.layout.dialog_pick_timer)

        val window = dialogPickTimer.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER
        dialogPickTimer.setCancelable(false)
        window.attributes = wlp
        dialogPickTimer.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogPickTimer.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val timePicker = dialogPickTimer.findViewById<TimePickerView>(R.id.timePicker)
        // timer type 1 stops the video player
        timePicker.setTimePickerListener(DialogTimePickerListener(1, requireContext(), dialogPickTimer))
        dialogPickTimer.show()
    }

    /**
     * Each open helper starts an explicit intent for one activity of this app; requireActivity and
     * requireContext both throw if the fragment is detached.
     */
    private fun openSettings(){
        startActivity(Intent(requireActivity(), ActivitySettings::class.java))
    }

    private fun openCustomThemes(){
        startActivity(Intent(requireContext(), ActivityCustomThemes::class.java))
    }

    private fun openRingtoneMaker(){
        startActivity(Intent(requireActivity(), ActivityRingtoneMaker::class.java))
    }

    private fun openScanMusic(){
        startActivity(Intent(requireActivity(), ActivityScanMusic::class.java))
    }

    private fun openEqualizer(){
        startActivity(Intent(requireContext(), ActivityEqualizer::class.java))
    }

    /**
     * These service callbacks do nothing because onItemClick reads the service fields directly
     * when a row is tapped.
     */
    override fun onMusicServiceConnected() {

    }

    override fun onMusicServiceDisconnected() {

    }

    override fun onVideoServiceConnected() {

    }

    override fun onVideoServiceDisconnected() {

    }
}
