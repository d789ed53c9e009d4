package com.lanbefen.musicvideoplayer.eventbus

/** A player service stopped (isStop); type 0 is video, 1 music, 2 YouTube. */
data class StopServiceEvent(val type: Int, val isStop: Boolean)
