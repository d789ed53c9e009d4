/*
 * Turns the current row of a MediaStore audio cursor into a MusicItem. The constructor keeps the
 * context and a default sort order; callers query MediaStore themselves, may replace sortOrder,
 * and pass each positioned cursor row to readMusicItem.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.lanbefen.musicvideoplayer.models.MusicItem

class GetSongFolder {
    var context: Context
    var sortOrder = MediaStore.Audio.Media.TITLE_KEY

    constructor(context: Context) {
        this.context = context
        this.sortOrder = MediaStore.Audio.Media.TITLE_KEY
    }

    /**
     * Looks up every column index by name on each call, so any projection that holds these columns
     * works. The cursor must already sit on a row. A missing column gives index -1, so the
     * projection must include all ten columns read here.
     */
    fun readMusicItem(musicCursor:Cursor):MusicItem{
        val idIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)
        val titleIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
        val durationIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
        val artIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
        val albumIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
        val albumIdIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
        val trackIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)
        val pathIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)
        val yearIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)
        val artistIdIndex: Int =
            musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)
        //build a song from the current row
        return MusicItem(
            musicCursor.getLong(idIndex),
            musicCursor.getString(titleIndex),
            musicCursor.getString(artIndex),
            musicCursor.getString(albumIndex),
            musicCursor.getInt(trackIndex),
            musicCursor.getLong(albumIdIndex),
            "",
            musicCursor.getString(pathIndex),
            false,
            musicCursor.getString(yearIndex),
            "",
            musicCursor.getLong(artistIdIndex),
            musicCursor.getString(durationIndex),
            0L,
            0
        )
    }

}
