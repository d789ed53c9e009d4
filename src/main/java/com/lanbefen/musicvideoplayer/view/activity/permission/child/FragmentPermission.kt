/*
 * Shows the storage-permission page. Once its view exists, it fills in the explanation text and
 * makes the button start a TedPermission request. On a grant, the listener acts on the host
 * ActivityPermission captured in onCreateView: it moves the pager and checks the permission again.
 * If the permission is held, it sends stop actions to the music and video services, opens
 * MainActivity and finishes the host. Views are cached by id, and that cache is cleared when the
 * view is destroyed.
 */
package com.lanbefen.musicvideoplayer.view.activity.permission.child

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.gun0912.tedpermission.PermissionBuilder
import com.gun0912.tedpermission.PermissionListener
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.activity.permission.ActivityPermission
import com.lanbefen.musicvideoplayer.widget.SwipeViewPager

class FragmentPermission : Fragment() {

    val viewCache = mutableMapOf<Int, View>()

    /**
     * Searches the fragment's current view, which is null before onCreateView returns and after
     * the view is destroyed; in that case it returns null and caches nothing.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = this.view?.findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
    /**
     * Replaced by a new listener on each button tap.
     */
    var permissionListener: PermissionListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views belong to the destroyed layout; if the cache were kept, a recreated
        // view would get these old instances.
        viewCache.clear()
    }


    companion object {
        /**
         * Builds the listener on the given fragment and then starts the check with it.
         */
        fun requestStoragePermission(fragment: FragmentPermission, mView: View) {
            fragment.apply {
                permissionListener = object : PermissionListener {
                    override fun onPermissionGranted() {
                        // If the fragment has no host activity captured, the grant does nothing.
                        activityPermission?.apply {
                            (findCachedView(R.id.view_pager) as SwipeViewPager).currentItem = 1
                            // The new adapter is stored on the activity but is not set on the
                            // pager.
                            viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
                            // The permission is checked again, so the services are stopped and
                            // MainActivity opens only when the permission is actually held.
                            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PERMISSION_DENIED) {
                                val intent = Intent(this, MusicPlayerService::class.java)
                                intent.action = "const.action_stop"
                                startService(intent)
                                val videoIntent = Intent(this, VideoPlayerService::class.java)
                                videoIntent.action = "ACTION_STOP_SERVICE_VIDEO"
                                startService(videoIntent)
                                startActivity(Intent(this, MainActivity::class.java).putExtra("ADS", false));
                                finish()
                            }
                        }
                    }
                    // Nothing happens on denial, so the page stays open and the button can be
                    // tapped again.
                    override fun onPermissionDenied(deniedPermissions: List<String>) {
                    }
                }
                // TedPermission's request screen asks for storage and reports back to the listener;
                // before API 23 the listener is told at once.
                StoragePermissionRequest().setPermissionListener(permissionListener)
                    .setDeniedMessage(R.string.txt_need_permission)
                    .setPermissions(WRITE_EXTERNAL_STORAGE)
                    .check()
            }
        }
    }

    /** TedPermission's builder, whose check() opens its request screen. */
    class StoragePermissionRequest : PermissionBuilder<StoragePermissionRequest>() {
        /**
         * Runs the builder's checkPermissions with the listener, denied message and permission set
         * above.
         */
        fun check() = checkPermissions()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.tv_content) as TextView).text = getString(R.string.txt_permision_storage)
        (findCachedView(R.id.btn_checkPermision) as Button).setOnClickListener {
            // it is the tapped button, passed as mView.
            requestStoragePermission(this,it)
        }
    }
    var activityPermission: ActivityPermission? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.permission_fragment, container, false)
        // The nullable cast gives null when there is no activity and throws if the host is some
        // other activity type.
        activityPermission = getActivity() as ActivityPermission?
        return view
    }

}
