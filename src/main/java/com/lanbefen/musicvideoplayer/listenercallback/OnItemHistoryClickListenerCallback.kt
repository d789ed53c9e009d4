/*
 * Clicks on a search-history row: open its keyword, or remove the row at its list position.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import com.lanbefen.musicvideoplayer.models.KeywordHistoryItem

interface OnItemHistoryClickListenerCallback {
    fun onHistoryItemClick(keywordHistoryItem: KeywordHistoryItem)
    fun onRemoveHistoryItem(position: Int, keywordHistoryItem: KeywordHistoryItem)
}
