/*
 * Holds a search keyword; the type argument is not stored.
 */
package com.lanbefen.musicvideoplayer.eventbus

class KeywordSearchEvent(val keyword: String, type: Int)
