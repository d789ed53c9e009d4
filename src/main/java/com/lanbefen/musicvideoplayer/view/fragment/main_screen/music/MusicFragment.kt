/*
 * Hosts the music library as a tabbed five-page pager with songs, albums, artists, folders and
 * playlists, in that order. The adapter and child fragments are built on the first onViewCreated
 * and kept when the view is recreated. A non-empty folder path argument opens the folders page
 * first. When the album, artist or folder page becomes current, on resume or on page selection, it
 * reloads only if its songDeleted flag is set. A sticky event can also jump to one of the first
 * three pages.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.eventbus.OpenTabLibraryRecordEvent
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.AlbumsFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.artist.ArtistFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.FolderSelectedFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.music.SongFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.playlist.PlaylistFragment

import kotlinx.android.synthetic.main.base_music_video_fragment.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MusicFragment : BaseFragment() {
    /**
     * Page indices used in the when blocks below depend on the addFragment order in onViewCreated:
     * 0 songs, 1 albums, 2 artists, 3 folders, 4 playlists.
     */
    private var adapter: ViewPagerAdapter? = null
    /**
     * These lateinit fields are assigned only in onViewCreated. onResume and the page listener
     * read them, so those must not run before the first onViewCreated.
     */
    lateinit var fragmentFolder: FolderSelectedFragment
    lateinit var fragmentSong: SongFragment
    lateinit var fragmentAlbum: AlbumsFragment
    lateinit var fragmentArtist: ArtistFragment
    lateinit var fragmentPlaylist: PlaylistFragment
    /**
     * Read from the FOLDER_PATH argument in onCreate. Only whether it is empty is used, and that
     * choice picks the start page.
     */
    var folderPath: String? = null
    /**
     * Set once the adapter and child fragments are built. Once true, later calls skip building
     * them and only hand the same adapter to the new view's pager and tabs.
     */
    private var initialized = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This is a sticky subscription, so the last posted event is also delivered on registration,
     * before the view exists; then there is no pager to move. It runs on the main thread because it
     * moves viewPager. Only tabs 0, 1 and 2 are handled, and other values are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onOpenTabLibraryRecord(item: OpenTabLibraryRecordEvent) {
        when (item.tab) {
            0 -> {
                viewPager?.setCurrentItem(0, false)
            }
            1 -> {
                viewPager?.setCurrentItem(1, false)
            }
            2 -> {
                viewPager?.setCurrentItem(2, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload the current tab if a song was deleted meanwhile
        when (viewPager.currentItem) {
            // Page 0 (songs) drops a deleted song itself. The flag is cleared before reloading so
            // each deletion causes one reload.
            1 -> {
                if (fragmentAlbum.songDeleted) {
                    fragmentAlbum.songDeleted = false
                    fragmentAlbum.reloadAlbums()
                }
            }
            2 -> {
                if (fragmentArtist.songDeleted) {
                    fragmentArtist.songDeleted = false
                    fragmentArtist.loadData()
                }
            }
            3 -> {
                if (fragmentFolder.songDeleted) {
                    fragmentFolder.songDeleted = false
                    fragmentFolder.startFolderScan()
                }
            }

        }
    }

    
    override fun setupViews() {
    }

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment was created without arguments, folderPath stays null and the pager
        // starts on page 0.
        val bundle = this.arguments
        if (bundle != null) {
            folderPath = bundle.getString("FOLDER_PATH")
        }
    }

    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This layout supplies viewPager and roundedTabLayout through the synthetic import.
        return inflater.inflate(R.layout.base_music_video_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!initialized) {
            adapter = ViewPagerAdapter(
                childFragmentManager
            )
            fragmentFolder =
                if (TextUtils.isEmpty(folderPath)) FolderSelectedFragment() else FolderSelectedFragment()
            fragmentSong = SongFragment()
            fragmentAlbum = AlbumsFragment()
            fragmentArtist = ArtistFragment()
            fragmentPlaylist = PlaylistFragment()
            adapter?.addFragment(fragmentSong, getString(R.string.txt_songs))
            adapter?.addFragment(fragmentAlbum, getString(R.string.txt_title_album))
            adapter?.addFragment(fragmentArtist, getString(R.string.txt_title_artists))
            adapter?.addFragment(fragmentFolder, getString(R.string.txt_title_folders))
            adapter?.addFragment(fragmentPlaylist, getString(R.string.txt_title_playlist))
            initialized = true
        }
        // This runs on every view creation, not only the first, because a recreated view has a new
        // pager that must be given the kept adapter.
        viewPager.adapter = adapter
        // With five pages the limit is 5 - 1 = 4, so every page stays within reach of the current
        // one and keeps its view. If the adapter were null the limit would be 0.
        viewPager.offscreenPageLimit = adapter?.count?.minus(1) ?: 0
        // Page 3 is the folders page, given the add order above.
        if (!TextUtils.isEmpty(folderPath)) {
            viewPager.setCurrentItem(3)
        } else {
            viewPager.setCurrentItem(0)
        }
        // A fresh listener is attached to each new pager. It repeats onResume's reload checks for
        // pages reached by swiping or by tapping a tab. Pages 0 and 4 are not handled.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                when(position){
                    1 -> {
                        if (fragmentAlbum.songDeleted) {
                            fragmentAlbum.songDeleted = false
                            fragmentAlbum.reloadAlbums()
                        }
                    }
                    2 -> {
                        if (fragmentArtist.songDeleted) {
                            fragmentArtist.songDeleted = false
                            fragmentArtist.loadData()
                        }
                    }
                    3 -> {
                        if (fragmentFolder.songDeleted) {
                            fragmentFolder.songDeleted = false
                            fragmentFolder.startFolderScan()
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // This is linked after the adapter is set, so the tabs are built from the adapter just
        // attached.
        roundedTabLayout.setupWithViewPager(viewPager)
    }
}
