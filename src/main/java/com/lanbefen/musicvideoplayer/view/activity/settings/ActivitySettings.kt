/*
 * The settings screen loads saved preferences into its switches and summary labels when it is
 * created. It then wires each row either to write back through preferenceUtils or to open a
 * dialog, a bottom sheet or an outside app. The inherited bottom-player hooks pass the video and
 * music player views to their services. They show the youtube player only while that service runs
 * in the background. Switching language restarts the screen with finish followed by
 * startActivity(intent), so the new screen inflates under the new locale.
 */
package com.lanbefen.musicvideoplayer.view.activity.settings

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.utils.ContextUtils
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetSelectLanguage

import es.dmoral.toasty.Toasty

import java.util.Locale

/**
 * Settings screen built on BaseActivity, whose preferenceUtils, service references, bottom-player
 * views and helpers (loadBannerAd, rateApp, showToast, sendMusicAction) are used here without
 * being declared.
 */
class ActivitySettings : BaseActivity() {

    /**
     * Gives the bound video service the inherited bottom player view, then has it refresh that
     * view. Both calls are skipped when videoService is null.
     */
    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    /**
     * The youtube player is shown only when isInBackground is exactly true; a null service makes
     * the check false, so the player is hidden. initYoutubeBottomPlayer runs first, before any of
     * the null-safe accesses below. When shown, the service receives the view and the player view
     * is attached into its frameVideo.
     */
    override fun updateBottomPlayer() {
        initYoutubeBottomPlayer()
        if (youtubeService?.isInBackground == true) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.let { youtubeService?.setBottomPlayerView(it) }
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
        } else {
            youtubeBottomPlayer?.visibility = View.GONE
        }
    }

    /**
     * No action on disconnect: the bottom player views keep whatever they last showed.
     */
    override fun onVideoServiceDisconnected() {

    }

    override fun onMusicServiceDisconnected() {

    }

    override fun onYoutubeServiceDisconnected() {

    }

    /**
     * Runs the default back handling, then finishes the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * View lookups keyed by resource id. getOrPut treats a stored null as absent, so an id that
     * found nothing is searched again on the next call.
     */
    val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * The first call for an id goes to findViewById, and later calls return the stored view. The
     * cache is never cleared, so it relies on the content view set in onCreate staying for the
     * activity's life.
     */
    fun findCachedView(resId: Int): View? {
        return viewCache.getOrPut(resId) {
            findViewById(resId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        val imgTheme = findCachedView(R.id.imgTheme) as ImageView
        val blackTspView = findCachedView(R.id.blackTspView)
        // The !! throws if the layout has no blackTspView.
        applyThemeOverlay(imgTheme, blackTspView!!)
        val adViewContainer = findCachedView(R.id.ad_view_container) as FrameLayout
        loadBannerAd(adViewContainer)

        val toolbar = findCachedView(R.id.toolbar) as androidx.appcompat.widget.Toolbar
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTheme)
        val settingToolbar = findCachedView(R.id.toolbar) as androidx.appcompat.widget.Toolbar
        // The toolbar's navigation arrow behaves like back: default handling, then finish.
        settingToolbar.setNavigationOnClickListener {
            super.onBackPressed()
            finish()
        }

        val swHeadphone = findCachedView(R.id.swHeadphone) as Switch
        // The switches get their stored values before their listeners are attached further down.
        // Setting isChecked here therefore does not write anything back.
        swHeadphone.isChecked = preferenceUtils.getBoolean("PREF_HEADPHONE")

        val swEndCall = findCachedView(R.id.swEndCall) as Switch
        swEndCall.isChecked = preferenceUtils.getBoolean("PREF_END_CALL")

        val swLockScreen = findCachedView(R.id.swLockScreen) as Switch
        swLockScreen.isChecked = preferenceUtils.getBoolean("PREF_LOCK_SCREEN")

        (findCachedView(R.id.shakeView) as ConstraintLayout).setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_shake_option)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val btnClose = dialog.findViewById<Button>(R.id.btnClose)
            val radioGroup = dialog.findViewById<RadioGroup>(R.id.radio_group)
            btnClose.setOnClickListener { dialog.dismiss() }

            // A key that was never written reads as -1, which checks the disable option. Any
            // stored value other than -1, 1 or 2 leaves no button checked.
            val shake = preferenceUtils.sharedPref.getInt("PREF_SHAKE_COUNT", -1)
            when (shake) {
                -1 -> radioGroup.check(R.id.disable_option)
                1 -> radioGroup.check(R.id.shake_once_option)
                2 -> radioGroup.check(R.id.shake_twice_option)
            }

            // This listener is attached after the initial check, so it fires only for the user's
            // choice. Each option writes PREF_SHAKE and PREF_SHAKE_COUNT together: for example,
            // "twice" gives true and 2, and "disable" gives false and -1. ACTION_SHAKE then goes
            // to sendMusicAction, and the dialog closes.
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.disable_option -> {
                        preferenceUtils.putBoolean("PREF_SHAKE", false)
                        preferenceUtils.putInt("PREF_SHAKE_COUNT", -1)
                    }
                    R.id.shake_once_option -> {
                        preferenceUtils.putBoolean("PREF_SHAKE", true)
                        preferenceUtils.putInt("PREF_SHAKE_COUNT", 1)
                    }
                    R.id.shake_twice_option -> {
                        preferenceUtils.putBoolean("PREF_SHAKE", true)
                        preferenceUtils.putInt("PREF_SHAKE_COUNT", 2)
                    }
                }
                sendMusicAction("ACTION_SHAKE")
                dialog.dismiss()
            }
            dialog.show()
        }

        (findCachedView(R.id.headphoneView) as ConstraintLayout).setOnClickListener {
            // Tapping the row flips the switch. That fires the switch listener, which writes the
            // same key, so this putBoolean repeats that write with the same value.
            swHeadphone.isChecked = !swHeadphone.isChecked
            preferenceUtils.putBoolean("PREF_HEADPHONE", swHeadphone.isChecked)
        }

        // Covers taps directly on the switch, as well as flips made by the row above.
        swHeadphone.setOnCheckedChangeListener { _, isChecked ->
            preferenceUtils.putBoolean("PREF_HEADPHONE", isChecked)
        }

        (findCachedView(R.id.callEndView) as ConstraintLayout).setOnClickListener {
            swEndCall.isChecked = !swEndCall.isChecked
            preferenceUtils.putBoolean("PREF_END_CALL", swEndCall.isChecked)
        }

        swEndCall.setOnCheckedChangeListener { _, isChecked ->
            preferenceUtils.putBoolean("PREF_END_CALL", isChecked)
        }

        (findCachedView(R.id.lookScreenView) as ConstraintLayout).setOnClickListener {
            swLockScreen.isChecked = !swLockScreen.isChecked
            preferenceUtils.putBoolean("PREF_LOCK_SCREEN", swLockScreen.isChecked)
        }

        swLockScreen.setOnCheckedChangeListener { _, isChecked ->
            preferenceUtils.putBoolean("PREF_LOCK_SCREEN", isChecked)
        }

        (findCachedView(R.id.fontSizeView) as ConstraintLayout).setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_change_font_size)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val btnClose = dialog.findViewById<Button>(R.id.btnClose)
            val radioGroup = dialog.findViewById<RadioGroup>(R.id.radio_group)
            btnClose.setOnClickListener { dialog.dismiss() }

            // The stored float is compared exactly against 0.85, 1.0 and 1.3. For example, 1.3f
            // checks "large", and any other value leaves no button checked. An absent key reads as
            // 1.0, which checks "normal".
            val fontSize: Float = preferenceUtils.sharedPref.getFloat("PREF_FONT_SIZE", 1.0f)
            when (fontSize) {
                0.85f -> radioGroup.check(R.id.radio_button_small)
                1.0f -> radioGroup.check(R.id.radio_button_normal)
                1.3f -> radioGroup.check(R.id.radio_button_large)
            }

            // Each choice goes to saveFontSize with its factor, then the dialog closes.
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.radio_button_small -> preferenceUtils.saveFontSize(0.85f)
                    R.id.radio_button_normal -> preferenceUtils.saveFontSize(1.0f)
                    R.id.radio_button_large -> preferenceUtils.saveFontSize(1.3f)
                }
                dialog.dismiss()
            }
            dialog.show()
        }

        // The summary label is picked from the same three values. An unmatched value leaves
        // whatever text the layout has.
        val fontSize: Float = preferenceUtils.sharedPref.getFloat("PREF_FONT_SIZE", 1.0f)
        when (fontSize) {
            0.85f -> (findCachedView(R.id.tvFontSizeContent) as TextView).text = getString(R.string.txt_small_font)
            1.0f -> (findCachedView(R.id.tvFontSizeContent) as TextView).text = getString(R.string.txt_normal_font)
            1.3f -> (findCachedView(R.id.tvFontSizeContent) as TextView).text = getString(R.string.txt_large_font)
        }

        (findCachedView(R.id.languageSetting) as LinearLayout).setOnClickListener {
            // After a pick, the locale is applied to the application context. The screen is then
            // finished and restarted with its own intent, so it inflates again with the new
            // language.
            val chooseLanguage = BottomSheetSelectLanguage(object : BottomSheetSelectLanguage.OnChangeLanguageListener {
                override fun onLanguageChanged(locate: Locale) {
                    ContextUtils.updateLocale(applicationContext)
                    finish()
                    startActivity(intent)
                }
            })
            chooseLanguage.show(supportFragmentManager, "ChoseLanguageBottomSheet")
        }

        (findCachedView(R.id.btnDefaultLanguage) as TextView).setOnClickListener {
            // Resets the stored codes to en and US, confirms with a toast, then restarts the
            // screen the same way as a language pick.
            preferenceUtils.putString("PREF_LANGUAGE_CODE", "en")
            preferenceUtils.putString("PREF_COUNTRY_CODE", "US")
            showToastResource(R.string.txt_success)
            finish()
            startActivity(intent)
        }

        // The stored language code becomes an index into getLocales(). The lookup below relies on
        // getLanguagePosition returning an index inside that list.
        val position = ContextUtils.getLanguagePosition(preferenceUtils.getString("PREF_LANGUAGE_CODE"))
        val tvLanguageContent = findCachedView(R.id.tvLanguageContent) as TextView
        // The saved language as its row in the language sheet reads, e.g. "français (France)"
        val locale = ContextUtils.getLocales()[position]
        tvLanguageContent.text = locale.getDisplayName(locale)

        (findCachedView(R.id.tvShare) as TextView).setOnClickListener {
            val subject = getString(R.string.subject_share)
            // The store link is built from packageName, so it always points at this app's own
            // listing whatever the package is.
            val content = getString(R.string.content_share) + " https://play.google.com/store/apps/details?id=" + packageName

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, content)
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            // A chooser is used, so the user picks the target app every time.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_share)))
        }

        (findCachedView(R.id.tvPolicy) as TextView).setOnClickListener {
            // startActivity throws when no app can open the link. Any exception here is caught and
            // shown as an error toast.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://policy.example/")
                    )
                )
            } catch (e: Exception) {
                Toasty.error(this, getString(R.string.txt_error), Toast.LENGTH_SHORT).show()
            }
        }

        (findCachedView(R.id.tvRate) as TextView).setOnClickListener {
            rateApp()
        }

        (findCachedView(R.id.tvFeedback) as TextView).setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_send_feedback)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val btnClose: Button = dialog.findViewById(R.id.btnClose)
            val btnSend: Button = dialog.findViewById(R.id.btnSend)
            val edtContent: EditText = dialog.findViewById(R.id.edtContent)
            btnSend.setOnClickListener {
                // Empty feedback only shows a hint toast; the dialog stays open so the user can
                // type.
                if (edtContent.text.isEmpty()){
                    showToast(getString(R.string.txt_enter_feedback))
                }else {
                    val content = edtContent.text.toString()
                    val addresses = arrayOf("feedback@app.example")
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.data = Uri.parse("mailto:")
                    // The message/rfc822 type together with EXTRA_EMAIL limits the chooser to apps
                    // that take mail-style messages.
                    intent.type = "message/rfc822"
                    intent.putExtra(Intent.EXTRA_EMAIL, addresses)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Tunebox Feedback")
                    intent.putExtra(Intent.EXTRA_TEXT, content)

                    try {
                        // ActivityNotFoundException, thrown when nothing can handle the intent,
                        // becomes a toast. The dialog is dismissed in both cases.
                        startActivity(Intent.createChooser(intent, "Tunebox Feedback"))
                    } catch (ex: android.content.ActivityNotFoundException) {
                        Toast.makeText(this, getString(R.string.txt_no_client_email), Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                }
            }
            btnClose.setOnClickListener { dialog.dismiss() }
            dialog.show()
        }
    }

}
