/*
 * onPreExecute reports the start on the main thread. doInBackground makes one pass over the music
 * rows of the external files table, grouping them by parent directory id, and then drops hidden
 * folders. onPostExecute delivers the list before reporting the end, so onFoldersScanned always
 * comes before onScanFinished.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader

import android.content.Context
import android.os.AsyncTask
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

/**
 * Lists the folders that hold music, one FolderItem per directory with its song count and the
 * directory's media-store id as parentId. Hidden music folders (and the folders below them) are
 * left out unless includeHidden is true. The result reaches the callback on the main thread.
 */
@Suppress("DEPRECATION")
class ScanningFolderAsync(
    context: Context,
    private val includeHidden: Boolean,
    private val callback: ScanningFolderCallback
) : AsyncTask<Void, Void, ArrayList<FolderItem>>() {
    /**
     * Only the application's resolver is kept, not the context that was passed in.
     */
    private val resolver = context.applicationContext.contentResolver

    override fun onPreExecute() {
        callback.onScanStarted()
    }

    override fun doInBackground(vararg params: Void?): ArrayList<FolderItem> {
        // The entries are compared with folder paths below; with includeHidden there is nothing to
        // compare.
        val hidden = if (includeHidden) emptyList() else PreferenceUtils().hiddenFolderMusicIds
        // Directories in the order their first song appears: parent id to path and song count.
        val folders = LinkedHashMap<Int, Pair<String, Int>>()
        resolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(FileColumns.DATA, FileColumns.PARENT),
            MediaStore.Audio.Media.IS_MUSIC + " != 0",
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a path are skipped and are not counted.
                val path = cursor.getString(0) ?: continue
                val parentId = cursor.getInt(1)
                val folder = folders[parentId]
                // The path is taken from the first song seen, and later songs only add to the
                // count. For example, /sdcard/Music/a.mp3 and then /sdcard/Music/b.mp3 under
                // parent 7 give ("/sdcard/Music", 2).
                folders[parentId] = Pair(folder?.first ?: path.substringBeforeLast('/'), (folder?.second ?: 0) + 1)
            }
        }
        val result = ArrayList<FolderItem>()
        for ((parentId, folder) in folders) {
            val path = folder.first
            // An exact match or a prefix ending in a slash counts, so a hidden /sdcard/Music hides
            // /sdcard/Music/Rock but not /sdcard/Music2.
            if (hidden.any { path == it || path.startsWith("$it/") }) continue
            // The display name is the last path segment.
            result.add(FolderItem(path.substringAfterLast('/'), folder.second, path, parentId))
        }
        return result
    }

    override fun onPostExecute(result: ArrayList<FolderItem>) {
        callback.onFoldersScanned(result)
        callback.onScanFinished()
    }
}
