package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader;

import com.lanbefen.musicvideoplayer.models.FolderItem;

import java.util.ArrayList;

/**
 * Receives everything a folder scan found, delivered as one list, between the start and finish
 * notices of the scan.
 */
public interface ScanningFolderCallback {
    default void onScanStarted() {
    }

    void onFoldersScanned(ArrayList<FolderItem> folderItems);

    default void onScanFinished() {
    }
}
