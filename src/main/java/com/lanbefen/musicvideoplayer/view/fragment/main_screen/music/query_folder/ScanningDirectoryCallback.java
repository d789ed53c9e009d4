/*
 * Declares no methods, so implementers owe it no callbacks.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder;

public interface ScanningDirectoryCallback {
}
