/*
 * Keeps the app's settings in one private SharedPreferences store and gives typed access to it.
 * Getters fall back to false, 0, 0L or null when a key is missing. Each setter opens an editor,
 * writes one value and calls apply(). Two properties turn a stored string of ids joined by
 * separator back into a list of trimmed, non-empty entries. The store is fetched from
 * BaseApplication.getInstance() when an instance is built, so the application instance must exist
 * first.
 */
package com.lanbefen.musicvideoplayer.utils

import android.content.Context
import android.content.SharedPreferences

import com.lanbefen.musicvideoplayer.baseapp.BaseApplication

class PreferenceUtils {
    /**
     * Delimiter between stored ids, so an id containing this exact sequence reads back as two
     * entries.
     */
    val separator = " ::: "

    val playlistId: Int
        get() = sharedPref.getInt(PREF_ID_PLAYLIST, 0)

    val hiddenFolderMusicIds: ArrayList<String>
        get() {
            // A fresh list is built on each read, so changing the returned list does not write
            // back to the store.
            val list = arrayListOf<String>()
            // A missing key gives an empty list. For example, "a ::: b ::: " splits into "a", "b"
            // and "", and the blank entry is dropped, giving [a, b].
            getString(PREF_HIDDEN_FOLDER_MUSIC_ID)?.let { ids ->
                if (ids.isNotEmpty()) {
                    ids.split(separator).forEach {
                        if (it.trim().isNotEmpty()) {
                            list.add(it.trim())
                        }
                    }
                }
            }
            return list
        }

    val hiddenFolderVideoIds: ArrayList<String>
        get() {
            val list = arrayListOf<String>()
            // Same parsing as the music list, read from the video key.
            getString(PREF_HIDDEN_FOLDER_VIDEO_ID)?.let { ids ->
                if (ids.isNotEmpty()) {
                    ids.split(separator).forEach {
                        if (it.trim().isNotEmpty()) {
                            list.add(it.trim())
                        }
                    }
                }
            }
            return list
        }

    val videoRatio: Int
        get() {
            return sharedPref.getInt(PREF_RATIO_VIDEO, 0)
        }

    companion object {
        private const val PREF_NAME = "NekoMusicVideo"

        const val PREF_ID_PLAYLIST = "pref_id_playlist"
        const val PREF_HIDDEN_FOLDER_MUSIC_ID = "PREF_HIDDEN_FOLDER_MUSIC_ID"
        const val PREF_HIDDEN_FOLDER_VIDEO_ID = "PREF_HIDDEN_FOLDER_VIDEO_ID"
        const val PREF_RATIO_VIDEO = "PREF_RATIO_VIDEO"
        const val FONT_SIZE_PREFERENCE = "PREF_FONT_SIZE"
    }

    fun getBoolean(keyName: String): Boolean {
        return sharedPref.getBoolean(keyName, false)
    }

    fun getInt(keyName: String): Int {
        return sharedPref.getInt(keyName, 0)
    }

    fun getIntOrDefault(keyName: String, defaultValue: Int): Int {
        return sharedPref.getInt(keyName, defaultValue)
    }

    fun getLong(keyName: String): Long {
        return sharedPref.getLong(keyName, 0L)
    }

    /**
     * Returns null for an absent key, which the id-list getters handle through ?.let.
     */
    fun getString(keyName: String): String? {
        return sharedPref.getString(keyName, null)
    }

    fun putInt(keyName: String, value: Int) {
        // apply() updates the in-memory values at once and writes to disk in the background,
        // reporting no success or failure.
        val editor = sharedPref.edit()
        editor.putInt(keyName, value)
        editor.apply()
    }

    fun putLong(keyName: String, value: Long) {
        val editor = sharedPref.edit()
        editor.putLong(keyName, value)
        editor.apply()
    }

    fun putString(keyName: String, value: String) {
        val editor = sharedPref.edit()
        editor.putString(keyName, value)
        editor.apply()
    }

    fun putBoolean(keyName: String, value: Boolean) {
        val editor = sharedPref.edit()
        editor.putBoolean(keyName, value)
        editor.apply()
    }

    /**
     * Initialized at construction even though it is declared below the getters, because those
     * getters only read it inside their bodies.
     */
    val sharedPref: SharedPreferences =
        BaseApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)


    /**
     * Each call returns a new editor, and its changes persist only once the caller calls apply()
     * or commit().
     */
    fun getEditor(): SharedPreferences.Editor = sharedPref.edit()

    fun saveFontSize(fontSize: Float) {
        val editor = sharedPref.edit()
        // Stored as a float, so it must be read back with getFloat, since the int getters here
        // would not match its type.
        editor.putFloat(FONT_SIZE_PREFERENCE, fontSize)
        editor.apply()
    }
}
