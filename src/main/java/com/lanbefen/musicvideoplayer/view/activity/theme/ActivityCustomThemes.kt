/*
 * The three attach hooks and updateBottomPlayer point the shared bottom players at this screen's
 * views. A grid tap either opens the gallery or feeds a bundled image into saveTheme, and a
 * gallery result feeds the picked image into it too. saveTheme overwrites the single theme file,
 * stores its path and calls applyTheme. applyTheme saves the position, reloads the app background,
 * notifies other screens and redraws this screen and the grid. The path has to be stored before
 * the reload, since the reload is what reads it.
 */
package com.lanbefen.musicvideoplayer.view.activity.theme

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ThemesAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.eventbus.UpdateBackgroundEvent
import com.lanbefen.musicvideoplayer.utils.AppUtils
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.InputStream

/**
 * Theme picker: a grid of the built-in backgrounds of AppConstants.getThemeIds(); position 0
 * picks an image from the gallery. The chosen image is copied to THEME_FILE in filesDir, its path
 * stored under AppUtils.PREF_THEME_IMAGE_PATH, and the app background reloaded; theme_default
 * (position 1) clears the path, back to the app's default background. The chosen position is
 * kept under PREF_THEME_POSITION to mark it in the grid.
 */
class ActivityCustomThemes : BaseActivity(), ThemesAdapter.OnItemThemesClickListener {
    private lateinit var themesAdapter: ThemesAdapter

    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    /**
     * The YouTube bottom player is shown only while the YouTube service is in the background, and
     * its video frame then receives the player view; otherwise it is hidden.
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

    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_themes)
        applyThemeOverlay(findViewById(R.id.imgTheme), findViewById(R.id.blackTspView))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        themesAdapter = ThemesAdapter(this, this)
        // With nothing stored, the grid marks position 1, theme_default.
        themesAdapter.selectedPosition = preferenceUtils.getIntOrDefault(PREF_THEME_POSITION, 1)
        val rvThemes = findViewById<RecyclerView>(R.id.rvThemes)
        rvThemes.layoutManager = GridLayoutManager(this, 3)
        rvThemes.adapter = themesAdapter
    }

    /**
     * Positions 2 and above read a raw resource id from themesAdapter.items, cast to Int; the
     * entries at positions 0 and 1 are never read as resources.
     */
    override fun onItemClick(position: Int) {
        when (position) {
            // The pick returns through onActivityResult under REQUEST_PICK_IMAGE.
            0 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
            1 -> {
                // Only the path preference is removed; the theme file is left in place, and
                // applyTheme reloads the background with no path set.
                preferenceUtils.getEditor().remove(AppUtils.PREF_THEME_IMAGE_PATH).apply()
                applyTheme(1)
            }
            else -> resources.openRawResource(themesAdapter.items[position] as Int).use { saveTheme(it, position) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a different request or a result without a URI changes nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && uri != null) {
            // openInputStream can return null, and then nothing is saved; a gallery image is
            // recorded as position 0.
            contentResolver.openInputStream(uri)?.use { saveTheme(it, 0) }
        }
    }

    private fun saveTheme(input: InputStream, position: Int) {
        // Every theme writes to the same file, so only one custom image exists at a time and the
        // stored path never changes.
        val file = File(filesDir, THEME_FILE)
        // The copy completes before the path is stored and the background reloaded, so the reload
        // never sees a partly written file.
        file.outputStream().use { input.copyTo(it) }
        preferenceUtils.putString(AppUtils.PREF_THEME_IMAGE_PATH, file.absolutePath)
        applyTheme(position)
    }

    private fun applyTheme(position: Int) {
        preferenceUtils.putInt(PREF_THEME_POSITION, position)
        BaseApplication.getInstance().loadBackgroundBitmap()
        // The event is sticky, so screens that register later still receive the background change.
        EventBus.getDefault().postSticky(UpdateBackgroundEvent(true))
        applyThemeOverlay(findViewById(R.id.imgTheme), findViewById(R.id.blackTspView))
        themesAdapter.selectedPosition = position
        // A full refresh moves the check mark from the old position to the new one.
        themesAdapter.notifyDataSetChanged()
    }

    companion object {
        const val PREF_THEME_POSITION = "PREF_THEME_POSITION"
        const val THEME_FILE = "theme_background"
        private const val REQUEST_PICK_IMAGE = 2001
    }
}
