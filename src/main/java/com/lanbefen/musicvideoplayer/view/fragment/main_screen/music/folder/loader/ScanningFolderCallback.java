package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.loader;

import com.lanbefen.musicvideoplayer.models.FolderItem;

import java.util.ArrayList;

/**
 * Receives everything a folder scan found, delivered as one list.
 */
public interface ScanningFolderCallback {
    void onFoldersScanned(ArrayList<FolderItem> folderItems);
}
