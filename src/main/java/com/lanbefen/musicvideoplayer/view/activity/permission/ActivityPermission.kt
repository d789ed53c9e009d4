/*
 * Decides at startup whether write access to external storage is already held. If it is, it opens
 * MainActivity with the "ADS" extra set to false and finishes. If it is not, it shows one
 * FragmentPermission page in a pager that cannot be swiped. Views are looked up through a cache
 * keyed by id. The BaseActivity service and player hooks do nothing here.
 */
package com.lanbefen.musicvideoplayer.view.activity.permission

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.activity.permission.child.FragmentPermission
import com.lanbefen.musicvideoplayer.widget.SwipeViewPager

class ActivityPermission : BaseActivity() {


    val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached view for an id, or calls findViewById and caches only a non-null result,
     * so an id that is not found gives null and is looked up again next time.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
    /**
     * Set here in onCreate; FragmentPermission assigns a new adapter to this field after the
     * permission is granted.
     */
    var viewPagerAdapter: ViewPagerAdapter? = null
    override fun attachMusicService() {

    }


    override fun attachVideoService() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permission_activity)
        // The !! throws if the layout has no blackTspView.
        applyThemeOverlay(findCachedView(R.id.imgTheme) as ImageView, findCachedView(R.id.blackTspView)!!)
        val fragmentManager = supportFragmentManager
        viewPagerAdapter = ViewPagerAdapter(fragmentManager)
        val storagePermission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
        // finish() does not end onCreate, so the pager below is still set up; in this branch the
        // adapter has no pages.
        if (storagePermission != PERMISSION_DENIED) {
            startActivity(Intent(this, MainActivity::class.java).putExtra("ADS", false))
            finish()
        }
        if (storagePermission == PERMISSION_DENIED) {
            // With this single page the count is 1, so the offscreen page limit set below is 0.
            viewPagerAdapter?.addFragment(FragmentPermission(), "")
        }
        (findCachedView(R.id.view_pager) as SwipeViewPager).let { it.adapter = viewPagerAdapter }
        (findCachedView(R.id.view_pager) as SwipeViewPager).let { it.offscreenPageLimit = viewPagerAdapter!!.count - 1 }
        (findCachedView(R.id.view_pager) as SwipeViewPager).let { it.setSwipeEnable(false) }


    }



    override fun updateBottomPlayer() {

    }

    override fun onMusicServiceDisconnected() {

    }

    override fun onVideoServiceDisconnected() {

    }

    override fun onYoutubeServiceDisconnected() { }

}
