/*
 * Scans rootPath in the background and shows the folder and song listing in a QueryFolderFragment.
 * doInBackground keeps only the direct subdirectories of rootPath that lie on the way to a
 * selected scan path, and sorts them by name. onPostExecute drops folders listed in the
 * BLOCK_FOLDER table. If the current folder is visible, it adds that folder's MediaStore songs,
 * then refreshes the adapters and opens any pending path. rootPath and setScanPaths must be set
 * before execute, because the background thread reads them.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.block.BlockFolderDatabase

import java.io.File
import java.io.FileFilter
import java.util.ArrayList

/**
 * Create an async loader to scan the file system
 */
class ScanningMusicDirectoryAsyncLoader(context: Context?, var callback: ScanningDirectoryCallback?) : AsyncTask<Void, Void, ArrayList<FolderItem>>() {
    /**
     * Must be non-null before execute, since doInBackground passes it straight to File.
     */
    var rootPath: String? = null

    var selectedPaths = ArrayList<String>()
    var excludedPaths = ArrayList<String>()
    /**
     * Holds the folder paths already added during one run so that no folder appears twice; it is
     * cleared at the start of every run.
     */
    val matchesStrings = ArrayList<String>()
    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ArrayList<FolderItem> {
        val extPrimarySDCardRoot: File
        // This is the primary external storage root, for example /storage/emulated/0; it stands in
        // for its parent folder in the listing.
        extPrimarySDCardRoot = Environment.getExternalStorageDirectory()
        val emulatedPath: String = extPrimarySDCardRoot.getPath()
        matchesStrings.clear()
        val mBuildPathslist = ArrayList<FolderItem>()
        mBuildPathslist.clear()
        val mCurDir = File(rootPath)
        // If rootPath is not a readable directory, the method returns an empty list.
        if (mCurDir.isDirectory() && mCurDir.canRead()) {
            val mAllFiles: Array<File> = mCurDir.listFiles(FileFilter { pathname ->
                pathname!!.isDirectory
            })
            val files: Array<File> = mAllFiles
            var i = 0
            val j = files.size
            while (i < j) {
                val file: File = files[i]
                val folderName: String = file.getName()
                val folderPath: String = file.getAbsolutePath()
                for (k in selectedPaths.indices) {
                    // A "/" is appended to both sides so that only whole path segments match. For
                    // example, "/storage/emulated/0/Music/" contains "/storage/emulated/", so the
                    // folder /storage/emulated matches, but a folder /storage/emu does not. This
                    // is a contains check, not a prefix check.
                    if ((selectedPaths[k] + "/").contains("$folderPath/")) {
                        //add to list
                        if (!matchesStrings.contains(folderPath)) {
                            matchesStrings.add(folderPath)
                            // With rootPath /storage, the folder /storage/emulated is contained in
                            // /storage/emulated/0, so the entry added is named "0" and points at
                            // /storage/emulated/0 instead of the intermediate folder.
                            if (emulatedPath.contains(folderPath)) {
                                //add emulated/0
                                val emulatedFolder = File(emulatedPath)
                                mBuildPathslist.add(
                                    FolderItem(
                                        emulatedFolder.name,
                                        0,
                                        emulatedPath,
                                        0
                                    )
                                )
                            } else {
                                //another folder (external Sdcard)
                                mBuildPathslist.add(FolderItem(folderName, 0, folderPath, 0))
                            }
                            break
                        }
                    }
                }
                i++
            }
        }
        // The sort uses String.compareTo on folderName, so it is case-sensitive: "Zed" sorts
        // before "abc".
        mBuildPathslist.sortWith(FolderNameComparator())
        return mBuildPathslist
    }

    override fun onPostExecute(result: ArrayList<FolderItem>?) {
        super.onPostExecute(result)
        // The callback must be a QueryFolderFragment. A null callback throws NullPointerException,
        // and any other type fails the cast.
        val _callback = callback as QueryFolderFragment?
            ?: throw NullPointerException()
        val filteredList = ArrayList<Any>()

        val task: AsyncTask<*, *, *>? = _callback.scanTask
        // cancel(false) marks the fragment's stored scan task as cancelled without interrupting
        // its thread.
        task?.cancel(false)
        /**
         * Remove folder that: filtered
         */
        val scanList = result!!
        if (scanList.size > 0) {
            for (f in scanList) {
                // For each scanned folder, this opens a readable database and looks for a
                // BLOCK_FOLDER row whose FOLDER_PATH equals the folder path. The folder goes into
                // filteredList only if no such row exists. The helper is closed after each folder
                // and opened again for the next one.
                val blockDatabase: BlockFolderDatabase = _callback.blockDatabase ?: throw NullPointerException()
                val selection: String = "FOLDER_PATH = ?"
                // Specify arguments in placeholder order.
                val selectionArgs = arrayOf<String?>(f.folderPath)

                val db: SQLiteDatabase = blockDatabase.helper.readableDatabase
                blockDatabase.database = db

                val cursor: Cursor = db.query(
                    "BLOCK_FOLDER",  // The table to query
                    null,  // The array of columns to return (pass null to get all)
                    selection,  // The columns for the WHERE clause
                    selectionArgs,  // The values for the WHERE clause
                    null,  // don't group the rows
                    null,  // don't filter by row groups
                    null // The sort order
                )
                var isAdded = false
                try {
                    while (cursor.moveToNext()) {
                        val check =
                            cursor.getString(cursor.getColumnIndex("FOLDER_PATH"))
                        if (check == f.folderPath) {
                            isAdded = true
                        }
                    }
                    cursor.close()
                    blockDatabase.helper.close()
                } finally {
                    cursor.close()
                }
                if (!isAdded) {
                    filteredList.add(f)
                }
            }
        }
        // Passing the path through File removes a trailing slash, such as the one added by the
        // pending-path breadcrumbs: "/storage/emulated/0/" becomes "/storage/emulated/0". Without
        // this, the comparisons against visiblePaths and folderItems would fail.
        _callback.currentFolder!!.folderPath =
            File(_callback.currentFolder!!.folderPath).absolutePath
        if (_callback.visiblePaths.contains(_callback.currentFolder!!.folderPath)) {
            for (item in _callback.folderItems) {
                if (item.folderPath == _callback.currentFolder!!.folderPath) {
                    // songs is emptied first so that the songs of an earlier folder are replaced,
                    // not added to.
                    _callback.songs.clear()
                    val songFolder = GetSongFolder(_callback.context!!)
                    songFolder.sortOrder = "title_key ASC"
                    val parentId = item.parentId
                    // ids of all files whose parent is this folder
                    val fileIds = ArrayList<Int>()
                    // Collects the MediaStore Files ids whose parent column equals this folder's
                    // parentId. A null cursor leaves the list empty.
                    songFolder.context.contentResolver?.query(
                        MediaStore.Files.getContentUri("external"),
                        arrayOf("_id"),
                        "parent = $parentId",
                        null,
                        null
                    ).use { idCursor ->
                        if (idCursor != null) {
                            while (idCursor.moveToNext()) {
                                fileIds.add(idCursor.getInt(0))
                            }
                        }
                    }
                    val folderSongs: ArrayList<MusicItem>
                    // With no child ids, the song query is skipped, which avoids building an empty
                    // "_id in ()".
                    if (fileIds.size == 0) {
                        folderSongs = ArrayList()
                    } else {
                        // For example, the ids [5, 9, 12] produce "_id in (5,9,12) ", and then "
                        // AND is_music != 0 " is appended so that only music rows are kept.
                        val builder = StringBuilder(127)
                        builder.append("_id in (")
                        for (i in 0 until fileIds.size) {
                            builder.append(fileIds[i])
                            builder.append(if (i == fileIds.size - 1) ") " else ",")
                        }
                        val songSelection = builder.toString() + " AND is_music != 0 "
                        val sortOrder = songFolder.sortOrder
                        folderSongs = ArrayList()
                        try {
                            // A SecurityException from the resolver gives a null cursor, which
                            // means no songs.
                            val songCursor: Cursor? = try {
                                songFolder.context.contentResolver?.query(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    null,
                                    songSelection,
                                    null,
                                    sortOrder
                                )
                            } catch (e: SecurityException) {
                                null
                            }
                            songCursor.use {
                                if (songCursor != null && songCursor.count > 0) {
                                    while (songCursor.moveToNext()) {
                                        folderSongs.add(songFolder.readMusicItem(songCursor))
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // on failure keep the songs read so far
                        }
                    }
                    _callback.songs.addAll(folderSongs)
                    // Songs are added after the folders, so the adapter list holds FolderItems
                    // first and then MusicItems; this is why filteredList is typed ArrayList<Any>.
                    filteredList.addAll(_callback.songs)
                    // Only the first item whose path matches is used.
                    break
                }
            }
        }
        // Pinned folders are added only when the quick folder bar holds exactly one item.
        if (_callback.quickFolderAdapter.itemCount == 1) {
            if (_callback.pinnedFolders.size > 0) {
                //add pinned folders
                filteredList.addAll(_callback.pinnedFolders)
            }
        }

        // The layout animation is loaded and scheduled before the new list is set, so the rows
        // that arrive next are animated.
        val layoutAnimationController: LayoutAnimationController =
            AnimationUtils.loadLayoutAnimation(
                _callback.requireContext(),
                R.anim.layout_animation_album
            )
        _callback.rvFolder.setLayoutAnimation(layoutAnimationController)
        _callback.rvFolder.scheduleLayoutAnimation()
        /**
         * Update adapter
         */
        _callback.queryFolderAdapter.setNewList(filteredList)
        _callback.rvFolder.scrollToPosition(0)


        /**
         * Update quick folder
         */
        _callback.rvQuickFolder.smoothScrollToPosition(_callback.quickFolderAdapter.itemCount - 1)


        // Opens a pending path once. The path is split on "/", index 0 (the empty text before the
        // leading slash) is skipped, and segments containing "emulated" are left out of the
        // breadcrumbs. Each crumb is the text before the first "<segment>/" plus the segment and
        // "/". For example, with "/storage/emulated/0/Music" and the segment "0", splitting on
        // "0/" gives "/storage/emulated/", which yields "/storage/emulated/0/".
        if (_callback.hasPendingPath && !TextUtils.isEmpty(_callback.pendingPath)) {
            /**
             * if pending path, open that folder now
             */
            val quickFolderItems: MutableList<FolderItem> = ArrayList()
            val folderItem = FolderItem(null, 0, _callback.pendingPath, 0)
            val totalPath: String = folderItem.folderPath
            val paths: Array<String?> =
                totalPath.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in 1 until paths.size) {
                val subPath: String? = paths[i]
                if (!subPath!!.contains("emulated")) {
                    val builder = StringBuilder()
                    builder.append(totalPath.split("$subPath/").toTypedArray()[0])
                    builder.append(subPath) //absolute folder path
                    builder.append("/") //absolute folder path
                    val path: String = builder.toString()
                    val quickFolderItem = FolderItem(subPath, 0, path, 0)
                    quickFolderItems.add(quickFolderItem)
                }
            }
            _callback.quickFolderAdapter.setNewList(quickFolderItems)
            // currentFolder is set before openFolder is called, and hasPendingPath is cleared
            // after it, so the pending path is handled only once.
            _callback.currentFolder = folderItem

            _callback.queryFolderAdapter.showMoreButtons = true
            _callback.openFolder(folderItem)

            //reset true state
            _callback.hasPendingPath = false
        }
    }

    override fun onCancelled() {
        super.onCancelled()
    }

    /**
     * Replaces both lists with copies of the given elements, so later changes to the caller's
     * lists have no effect. It must be called before execute, because doInBackground reads
     * selectedPaths on the background thread.
     */
    fun setScanPaths(
        scanPaths: ArrayList<String>,
        excludedPaths: ArrayList<String>
    ) {
        selectedPaths.clear()
        this.excludedPaths.clear()
        this.excludedPaths.addAll(excludedPaths)
        selectedPaths.addAll(scanPaths)
    }

    /**
     * Orders folders by folderName. For scanned folders this name comes from File.name, or is "0"
     * for the emulated storage entry.
     */
    inner class FolderNameComparator : Comparator<FolderItem> {
        override fun compare(lhs: FolderItem, rhs: FolderItem): Int {
            return lhs.folderName.compareTo(rhs.folderName)
        }
    }
}
